/*
 * Reads track tags for TrackInfoTask from an asset's file descriptor. The retriever is released
 * and the descriptor closed whether or not reading succeeds.
 */
package com.mivorio.dev717264.app887919;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The task takes over the descriptor and closes it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    TrackMetadata read(AssetFileDescriptor afd) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset's descriptor can point into a larger
            // file, so only the asset's own byte range is read.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } finally {
            retriever.release();
            afd.close();
        }
    }
}
