/*
 * Reads one asset's tags by handing readTags a retriever and a step that points it at the asset,
 * then closes the asset's descriptor.
 */
package com.calmenix.clearmind.nature;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the descriptor from getAssets().openFd(...). The
 * task closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is used.
        final AssetFileDescriptor afd = afds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's own bytes within the file behind
            // the descriptor.
            return readTags(retriever, () -> retriever.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()));
        } finally {
            // In finally, so the descriptor is closed whether readTags returns or throws.
            try {
                afd.close();
            } catch (IOException ignored) {
                // the tags are read already
            }
        }
    }
}
