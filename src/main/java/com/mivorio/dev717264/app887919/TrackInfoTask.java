/*
 * A subclass supplies read for its source type. doInBackground calls read with the first execute
 * argument and turns every IOException or RuntimeException into TrackMetadata.empty().
 * onPostExecute then hands the result to the listener given at construction. readTags is the
 * shared way to turn a prepared MediaMetadataRetriever into metadata.
 */
package com.mivorio.dev717264.app887919;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's info off the main thread. The result reaches the
 * listener on the main thread; a cancelled task reports nothing. Any failure is reported as
 * TrackMetadata.empty().
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    /** The one listener type every info task takes. */
    public interface Listener {
        void onTrackInfo(TrackMetadata metadata);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** Reads the info of one source on the worker thread. */
    abstract TrackMetadata read(P source) throws IOException;

    @SafeVarargs
    @Override
    protected final TrackMetadata doInBackground(P... sources) {
        try {
            // Only the first source is read; executing with no argument throws
            // ArrayIndexOutOfBoundsException, which is caught and reported as empty.
            return read(sources[0]);
        } catch (IOException | RuntimeException e) {
            // MediaMetadataRetriever reports unreadable sources with runtime exceptions.
            e.printStackTrace();
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread, once per task that was not cancelled.
        listener.onTrackInfo(metadata);
    }

    /** The tags of the retriever's data source; missing tags are "". */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE));
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        metadata.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // 128000 becomes 128. A non-numeric bitrate makes parseInt throw NumberFormatException,
        // which doInBackground catches, so the whole result becomes empty.
        if (bitrate != null) {
            // bit/s, shown in kbit/s like a stream's
            metadata.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
