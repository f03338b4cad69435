/*
 * Reads the tags of a track at a web URL on the info task's worker thread. It opens the URL with
 * MediaMetadataRetriever and hands the retriever to the shared readTags.
 */
package com.mivorio.dev717264.app887919;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file by its URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    TrackMetadata read(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the overload with headers opens web URLs; the plain one takes file paths.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            // Released in finally, so the retriever's native resources are freed whether reading
            // succeeds or throws.
            retriever.release();
        }
    }
}
