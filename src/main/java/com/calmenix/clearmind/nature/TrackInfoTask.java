/*
 * Subclasses implement doInBackground and usually build their result with readTags, which sets the
 * data source, reads four tag keys and releases the retriever in every case. onPostExecute then
 * passes the result, on the UI thread, to the one listener given at construction.
 */
package com.calmenix.clearmind.nature;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup that runs off the UI thread and hands its result to the listener on the UI
 * thread. A task cancelled with cancel(true) calls no listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    /**
     * Holds the listener strongly until the task is discarded, so a screen used as the listener
     * stays reachable at least until the result is delivered.
     */
    private final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // info may be TrackInfo.empty(); the listener is called without a null check, so it must
        // not be null.
        listener.onTrackInfo(info);
    }

    /**
     * The tags of the file that the retriever was set to, then releases it. A file that the
     * retriever can't read (setDataSource throws) gives {@link TrackInfo#empty()}.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever, Runnable setDataSource) {
        try {
            // Because the data-source step runs inside the try, a RuntimeException from it becomes
            // the empty result instead of ending the background thread with an error.
            setDataSource.run();
            // extractMetadata returns null for a key the file lacks, and that null becomes the
            // matching field.
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                // release runs after success and failure alike. Its IOException is ignored because
                // the result has already been decided.
                retriever.release();
            } catch (IOException ignored) {
                // nothing is left to free
            }
        }
    }
}
