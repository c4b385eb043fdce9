/*
 * Serves build-time constants from static methods that callers on any thread can read without a
 * Context; all three switches return true.
 */
package com.calmenix.clearmind.nature;

/**
 * The download cache's switches, fixed when the app is built. They take no Context, since the
 * screens read them on background threads.
 */
final class CacheSettings {

    /**
     * Private, so the class is never instantiated.
     */
    private CacheSettings() {
    }

    /** New downloads and deletes are allowed. Files already in the cache are served either way. */
    static boolean canCache() {
        return true;
    }

    /**
     * A record keeps its downloaded flag only while its file is verified on disk; with this off no
     * file is verified and every flag is cleared.
     */
    static boolean verifyCachedFiles() {
        return true;
    }

    /** Records left QUEUED are handed to the downloader again. */
    static boolean autoDownloadQueued() {
        return true;
    }
}
