/*
 * Reads a remote file's tags on the AsyncTask background thread, with the URL as the single
 * parameter; readTags does the reading, and TrackInfoTask hands the result to the listener.
 */
package com.calmenix.clearmind.nature;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on a web server, given by its URL. Live streams go to
 * {@link MediaResolver} instead.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        final String url = urls[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The empty header map selects the remote overload of setDataSource. Wrapping the call in
        // a lambda lets readTags turn its failure into the empty result and still release the
        // retriever.
        return readTags(retriever, () -> retriever.setDataSource(url, new HashMap<String, String>()));
    }
}
