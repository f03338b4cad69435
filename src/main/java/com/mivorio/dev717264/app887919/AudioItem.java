/*
 * Describes one playlist track and carries it between components as a Parcelable. The type decides
 * where uri points and what the player may do with it, and isAsset, isRemote and isDownloadable
 * each test one grouping of TrackType. isSameAs and areSame compare the fields that identify a
 * track. writeToParcel and CREATOR must keep one field order.
 */
package com.mivorio.dev717264.app887919;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Assets keep a file name relative to the playlist folder in uri; the
 * other types keep a web URL there.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named by the words of a screen's track_types array: "asset", "remote",
     * "stream" and "feed".
     */
    public enum TrackType {
        /** A file bundled under the playlist's asset folder. */
        ASSET,
        /** A file on a web server; it can be downloaded to the cache. */
        REMOTE,
        /** A live stream (SHOUTcast); it has a status page but no file to download. */
        STREAM,
        /** A podcast feed (RSS); expanding the playlist replaces it by the feed's enclosures. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Empty strings and type ASSET; this is the single instance that empty() returns.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    /**
     * The optional tags default to "" rather than null, and isSameAs leaves them out.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public TrackType type;

    AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The shared "no track" item; callers may compare it by reference.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True when uri is a web URL, which is appended when the item is described or shared.
     */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /**
     * True for remote files, which can be downloaded to the cache.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * Same track: same type, uri, title and description.
     */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so items with null titles can still match.
        // Artist, album and year are ignored.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls or the same reference count as the same. A null a with a non-null b gives
        // false, and a non-null a with a null b fails inside isSameAs.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is title, description, artist, album, year, uri, then the type name.
        // createFromParcel reads in exactly this order.
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Java evaluates arguments left to right, so uri is read before the type name,
            // matching the write order. The type comes back through valueOf.
            AudioItem item = new AudioItem(title, description, in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
