/*
 * Describes the per-URL record store that downloads report to: setters change one field of a URL's
 * record, getters read it back, and path methods place files in the cache directory.
 */
package com.calmenix.clearmind.nature;

import com.calmenix.clearmind.nature.CacheItem.CacheStatus;

/**
 * The download cache: a record per track, kept under the track's URL. Setting a value for a URL
 * the cache does not hold adds a record for it.
 */
public interface AudioCache {

    /** The record of the URL, or CacheItem.empty() when there is none. */
    CacheItem getItem(String url);

    /** The directory that downloaded files go into. */
    String getCacheDirPath();

    /** Sets the listener of status changes; null removes it. */
    void setListener(CacheListener listener);

    /**
     * Changes only the URL's progress.
     */
    void setProgress(String url, int progress);

    /**
     * Sets progress and status in one call.
     */
    void setProgressWithStatus(String url, int progress, CacheStatus status);

    void setStatus(String url, CacheStatus status);

    /**
     * Records where the URL's finished file lives; getTempPath derives its path from this one.
     */
    void setFilePath(String url, String filePath);

    void setDownloaded(String url, boolean downloaded);

    /**
     * True when a record exists for the URL, whatever its status.
     */
    boolean contains(String url);

    /** True when the URL's file has been downloaded and not deleted since. */
    boolean isCompleted(String url);

    /** The status of the URL, NONE when there is no record. */
    CacheStatus getStatus(String url);

    /** The stored file path of the URL, "" when none is set. */
    String getFilePath(String url);

    /** Where the URL's file is written while it downloads, "" when no file path is set. */
    String getTempPath(String url);

    /** A new path for the URL's file in the cache directory; the same URL gets the same path. */
    String createFilePath(String url);
}
