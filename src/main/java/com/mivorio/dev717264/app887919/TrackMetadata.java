/*
 * A mutable holder filled by the info tasks. Numeric fields start at 0 and tag strings at "",
 * while the song title is fixed at construction.
 */
package com.mivorio.dev717264.app887919;

/**
 * What the info tasks found out about a track. For a live stream these are the seven values of
 * its SHOUTcast status page (7.html); for a file they are its tags, with the title as song title.
 * Failures are reported as the shared empty() instance, which callers recognise by identity.
 */
public class TrackMetadata {

    /**
     * Every failure result is this one object, so its fields must never be written, or every later
     * empty() result would carry the change.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int currentListeners;
    /** Nonzero while the stream has a source (the page's stream status). */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    private final String songTitle;

    TrackMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** Never null; "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
