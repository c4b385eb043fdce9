/*
 * Bundles a cache status, a file path, a downloaded flag and a stored position into an immutable
 * record kept per track URL. The status enum covers both download steps and player steps, so one
 * field follows a track through queueing, downloading and playback.
 */
package com.calmenix.clearmind.nature;

/**
 * What the download cache knows of one track, as kept under the track's URL. An item never
 * changes: the cache replaces it when a value is set.
 */
public class CacheItem {

    /** Where a track is with the cache and, once the screens mark it, with the player. */
    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        /** Idle: the downloaded flag tells whether the file is in the cache. */
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * The shared record for tracks the cache does not hold: NONE, no path, not downloaded,
     * position 0.
     */
    private static final CacheItem EMPTY = new CacheItem(CacheStatus.NONE, "", false, 0);

    public final CacheStatus status;
    /** Where the track's file is, or goes once downloaded; "" when none is set. */
    public final String filePath;
    /** True while the downloaded file is in the cache. */
    public final boolean downloaded;
    /** The stored position of the track. */
    public final int progress;

    CacheItem(CacheStatus status, String filePath, boolean downloaded, int progress) {
        this.status = status;
        this.filePath = filePath;
        this.downloaded = downloaded;
        this.progress = progress;
    }

    /** The item of a track that the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
