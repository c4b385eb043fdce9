package com.calmenix.clearmind.nature;

import com.calmenix.clearmind.nature.CacheItem.CacheStatus;

/**
 * Hears the status changes of the download cache.
 */
public interface CacheListener {

    /** The track under the URL key filename has the new status. */
    void onStatusChanged(String filename, CacheStatus status);
}
