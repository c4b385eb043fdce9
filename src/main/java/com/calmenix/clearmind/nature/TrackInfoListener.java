package com.calmenix.clearmind.nature;

/**
 * Receives the result of a track-info lookup on the UI thread.
 */
public interface TrackInfoListener {

    /** The result, or {@link TrackInfo#empty()} when the lookup found nothing. */
    void onTrackInfo(TrackInfo info);
}
