/*
 * Models a list of audio tracks with a current track, repeat and shuffle modes, and many source
 * settings carried along as strings. PlaylistExpander collects items, either from resource arrays
 * or by reading RSS feeds over HTTP with cooperative cancellation, and build() turns them into a
 * Playlist. A Playlist's items never change: shuffle() only rewrites the order array, and next()
 * and previous() walk play positions that trackAt() maps to item indices. matches() compares
 * cached keys that prepare() invalidates for every instance at once. PlaylistLoader writes part of
 * a playlist as JSON to app-private storage and reads it back.
 */
package com.mivorio.dev717264.app887919;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import com.mivorio.dev717264.app887919.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its current index and play modes. The items are fixed once
 * built; shuffling changes only the play order that next() and previous() follow.
 */
public class Playlist {

    /**
     * next() and previous() treat ONE_TRACK like ALL_TRACKS: both wrap at the ends, and only OFF
     * stops there.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: built from the screen's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user asked for the track, so ONE_TRACK moves on like ALL_TRACKS. */
    public enum AdvanceReason { MANUAL }

    /**
     * One generator shared by the shuffle() of every playlist.
     */
    private static final Random RANDOM = new Random();

    /** Bumped by prepare(), which makes every playlist rebuild its cached comparison key. */
    private static int compareGeneration;

    /** The owner screen's class name; playlistId holds the same value. */
    public String id;
    public String playlistId;
    /** The asset folder, like "Audio460555/playlist_1"; folder holds the same value. */
    public String name;
    public String folder;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String album;
    public String genre;
    /** The arrays the playlist was built or expanded from (feeds not replaced). */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    /** Playback position in the current track, in ms. */
    public int position;
    /** The order the source lists its tracks in, as the source names it. */
    public String sortOrder;
    /** Play on into the next track when one ends. */
    public boolean continuous;
    /** The window of tracks the source was read with; only Audio460754's manager carries these. */
    public int offset;
    public int limit;
    /** Always AUTOMATIC; the expander carries it over. */
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** Further settings of the source (web page, folders, URLs, dates, options), copied on as they are. */
    public String link, sourceFolder, cacheDir, storageDir, destFolder, baseUrl, sourceUrl, backupUrl, listenUrl,
            listenName, chartTitlesUrl, chartUrlsUrl, tagsUrl, streamDownloadServer, streamDownloadScript, mainFolder,
            extraFolder, rootPath, indexPath, metaPath, fileName, prefix, pattern, linkRegex, trackRegex, durationRegex;
    public String year, timestamp, copyright, subtitle, version, bundleVersionCode, options, extras, settings,
            attributes, properties, metadata, details, flags, mode, format, mediaType, extension, trackType, destType,
            autoPlay, showImages, showDescriptions, expand, volume, ownerId, parentId, sourceId, sourceTag, audioSource,
            color, layout, platform, playerType, filter, rootName, transitionType, trackDefaults, defaultTrackName,
            defaultDescriptionUri;
    /**
     * Read by next(), previous() and trackAt(). Changing shuffleMode switches at once between the
     * identity order and the order array.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Set once in the constructor. The expander passes its own copy, so tracks it adds later do
     * not reach a built playlist.
     */
    private final List<AudioItem> items;
    /** order[k] is the index of the k-th track played in SHUFFLE mode. */
    private final int[] order;
    /**
     * Starts at 0, or at -1 for an empty list. setCurrentIndex stores any value without a range
     * check, and getCurrentItem() then falls back to AudioItem.empty().
     */
    private int currentIndex;
    private String compareKey;
    /**
     * Starts at -1 while compareGeneration starts at 0, so the first getCompareKey() call always
     * builds the key.
     */
    private int compareKeyGeneration = -1;

    /**
     * order starts as the identity, 0 to size-1, so a playlist that was never shuffled plays in
     * list order even in SHUFFLE mode.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getItem(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size-1; check isValidIndex
        // first.
        return items.get(index);
    }

    /** AudioItem.empty() when there is no current track. */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : AudioItem.empty();
    }

    /** The index of the first item that isSameAs item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Linear search; when an item appears more than once, the first match is returned.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null uri finds the first item whose
            // uri is null.
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /** The item's uri, which is also its cache key. */
    public String getUri(int index) {
        return items.get(index).uri;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** Same logical playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // A playlist with a null id is never the same as any other, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same object, or a copy with the same id, tracks in the same play order and the same
     * current index. Call prepare() first so the cached keys reflect the current contents.
     */
    public boolean matches(Object o) {
        // The keys are cached per generation, so a change to currentIndex or order made after a
        // key was built goes unseen until prepare() is called. Example: the key is built at index
        // 2, then setCurrentIndex(3) runs, and matches() still compares with index 2.
        return this == o || (o instanceof Playlist && getCompareKey().equals(((Playlist) o).getCompareKey()));
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Each side maps positions through its own trackAt(). A shuffled and a sequential playlist
        // therefore match when their play sequences agree; id and currentIndex are ignored.
        if (other == null || other.size() != size())
            return false;
        for (int k = 0; k < size(); k++) {
            if (!TextUtils.equals(items.get(trackAt(k)).uri, other.items.get(other.trackAt(k)).uri))
                return false;
        }
        return true;
    }

    /** Clears the comparison cache that matches() uses. */
    public static void prepare() {
        // The counter is static, so one call invalidates the keys of every playlist, and each
        // playlist's next getCompareKey() rebuilds its key.
        compareGeneration++;
    }

    private String getCompareKey() {
        if (compareKeyGeneration != compareGeneration) {
            // The key holds the id, the current index, then each uri in play order, one per line.
            // Example: id A, index 1 and uris u0 and u1 give A, 1, u0 and u1 on four lines; a null
            // id or uri appears as the word null.
            StringBuilder key = new StringBuilder().append(id).append('\n').append(currentIndex);
            for (int k = 0; k < size(); k++)
                key.append('\n').append(items.get(trackAt(k)).uri);
            compareKey = key.toString();
            compareKeyGeneration = compareGeneration;
        }
        return compareKey;
    }

    /**
     * True if any track of the arrays has a type that expanding replaces (a feed).
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Walks files.length entries, so types must be at least as long as files. An unknown type
        // word throws from parseType.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (parseType(types[i]) == TrackType.FEED)
                return true;
        }
        return false;
    }

    private static TrackType parseType(String word) {
        // Case and surrounding spaces are ignored, so " feed " gives FEED. A word that names no
        // TrackType constant makes valueOf throw IllegalArgumentException.
        return TrackType.valueOf(word.trim().toUpperCase(Locale.US));
    }

    /**
     * New random play order, starting with the current track.
     */
    public void shuffle() {
        // Fisher-Yates shuffle over all positions: each pass swaps position i with a random j from
        // 0 to i.
        for (int i = order.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // The current track is then swapped to position 0. Example: order [2,0,1] with current 0
        // finds k=1 and becomes [0,2,1]. With no current track, k is -1 and the random order stays
        // as it is.
        int k = positionOf(currentIndex);
        if (k > 0) {
            order[k] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Moves to the previous track in play order. At the first track it wraps to the last unless
     * repeat is OFF.
     */
    public void previous() {
        if (items.isEmpty())
            return;
        // Example with three tracks in sequence at track 0: k is -1. It becomes 2 when repeat is
        // on; under OFF, Math.max turns it into 0 and the track stays. With no current track,
        // positionOf gives -1, k is -2, and the first track is chosen.
        int k = positionOf(currentIndex) - 1;
        if (k == -1 && repeatMode != RepeatMode.OFF)
            k = size() - 1;
        currentIndex = trackAt(Math.max(k, 0));
    }

    /**
     * Moves to the next track in play order. At the last track it wraps to the first unless
     * repeat is OFF, where it stays.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty())
            return;
        // Example with three tracks at play position 2: k is 3. It becomes 2 under OFF, so nothing
        // moves, or 0 otherwise. From no current track, k is 0 and play starts at the first
        // position.
        int k = positionOf(currentIndex) + 1;
        if (k == size())
            k = (repeatMode == RepeatMode.OFF) ? k - 1 : 0;
        currentIndex = trackAt(k);
    }

    private int trackAt(int position) {
        // Maps a play position to an item index; only SHUFFLE reads the order array.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** The play position of a track index, or -1. */
    private int positionOf(int index) {
        // In sequence a valid index is its own position; in SHUFFLE the order array is searched
        // linearly.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return isValidIndex(index) ? index : -1;
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index)
                return k;
        }
        return -1;
    }

    /**
     * Builds playlists: on the main thread from a screen's resource arrays, or in a
     * PlaylistManager from the same arrays, fetching feed entries over the network.
     */
    public static class PlaylistExpander {
        /**
         * The first run of four digits between word boundaries in a pubDate text becomes the
         * track's year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        /** The asset folder, like "Audio460555/playlist_1". */
        public String name;
        /** The owner screen's class name; it becomes the playlist id. */
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String album;
        public String genre;
        /** The source arrays; addTracks() and expand() set them from theirs. */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        /** The track the built playlist starts at, if it is a valid index. */
        public int currentIndex = -1;
        /** Settings the built playlist carries over (see Playlist); build() copies them as they are. */
        public int position;
        public String sortOrder;
        public boolean continuous;
        public int offset;
        public int limit;
        public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
        /** Further settings of the source (web page, folders, URLs, dates, options), copied on as they are. */
        public String link, sourceFolder, cacheDir, storageDir, destFolder, baseUrl, sourceUrl, backupUrl, listenUrl,
                listenName, chartTitlesUrl, chartUrlsUrl, tagsUrl, streamDownloadServer, streamDownloadScript, mainFolder,
                extraFolder, rootPath, indexPath, metaPath, fileName, prefix, pattern, linkRegex, trackRegex, durationRegex;
        public String year, timestamp, copyright, subtitle, version, bundleVersionCode, options, extras, settings,
                attributes, properties, metadata, details, flags, mode, format, mediaType, extension, trackType, destType,
                autoPlay, showImages, showDescriptions, expand, volume, ownerId, parentId, sourceId, sourceTag, audioSource,
                color, layout, platform, playerType, filter, rootName, transitionType, trackDefaults, defaultTrackName,
                defaultDescriptionUri;

        /**
         * The items collected so far. addTracks() and expand() both append, so calling them again
         * adds to the earlier tracks.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Written by expand() and by cancel() from another thread; volatile, so each sees the
         * other's writes.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The feed connection in flight, kept here so cancel() can disconnect it and end a blocked
         * read.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves ownerClassName and name null, so the built playlist has a null id.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four parallel string arrays as they are.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // The four arrays run in parallel: titles, descriptions and types must each have at
            // least as many entries as files, which sets the track count.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(titles[i], descriptions[i], files[i], parseType(types[i])));
            return this;
        }

        /**
         * Adds the tracks of the arrays, replacing each feed by the enclosures it lists. Runs on a
         * worker thread; cancel() stops it. A failed fetch makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are stored even when the expander is already cancelled, so build() still
            // carries them.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            // When cancelled before starting, no tracks are added, and build() then gives an empty
            // playlist, since only FAILED makes it return null.
            if (isCancelled())
                return this;
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // Cancellation is checked between tracks here, and inside addFeed between parser
                // events.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    TrackType type = parseType(types[i]);
                    if (type == TrackType.FEED)
                        addFeed(files[i]);
                    else
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
                // A cancel during the loop leaves the state at CANCELLED rather than DONE.
                if (!isCancelled())
                    state = PlaylistLoader.LoaderState.DONE;
            } catch (IOException | XmlPullParserException ex) {
                // A cancel disconnects the connection, which makes the read fail. That exception
                // is dropped and the state stays CANCELLED instead of FAILED.
                if (!isCancelled()) {
                    ex.printStackTrace();
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        /**
         * Reads an RSS feed: the channel's title, description, author and image become the
         * playlist's; each item with an enclosure becomes a remote track.
         */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Stored before getInputStream, where the request waits on the network, so cancel()
            // can reach the connection.
            connection = c;
            try {
                InputStream in = c.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(in, null);
                AudioItem item = null;
                String feedAuthor = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // The end of an item element is handled before the start-tag filter below.
                    // Items without an enclosure url are dropped. A missing item author falls back
                    // to the channel author read so far, and the album is the feed title read so
                    // far, or "".
                    if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        if (item.uri != null) {
                            if (item.artist.isEmpty())
                                item.artist = feedAuthor;
                            item.album = (title != null) ? title : "";
                            items.add(item);
                        }
                        item = null;
                    }
                    if (event != XmlPullParser.START_TAG)
                        continue;
                    // Depth counts the root element as 1. Children of the channel, inside rss, are
                    // at depth 3, and the url inside the channel's image element is at depth 4, so
                    // these branches read the channel's own details outside items.
                    String tag = parser.getName();
                    // Inside an item every start tag is checked at any depth, so a nested title or
                    // description also lands on the item.
                    if (item != null) {
                        if ("enclosure".equals(tag))
                            item.uri = parser.getAttributeValue(null, "url");
                        else if ("title".equals(tag))
                            item.title = parser.nextText();
                        else if ("description".equals(tag))
                            item.description = parser.nextText();
                        else if ("author".equals(tag))
                            item.artist = parser.nextText();
                        else if ("pubDate".equals(tag)) {
                            // A pubDate without a four-digit run leaves the item's year as it was.
                            Matcher m = YEAR.matcher(parser.nextText());
                            if (m.find())
                                item.year = m.group(1);
                        }
                    } else if ("item".equals(tag)) {
                        // A new item starts with an empty title and description, no uri and type
                        // REMOTE.
                        item = new AudioItem("", "", null, TrackType.REMOTE);
                    } else if (parser.getDepth() == 3) {
                        // Children of <channel>
                        if ("title".equals(tag))
                            title = parser.nextText();
                        else if ("description".equals(tag))
                            description = parser.nextText();
                        else if ("author".equals(tag))
                            author = feedAuthor = parser.nextText();
                        else if ("image".equals(tag) && parser.getAttributeValue(null, "href") != null)
                            imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("url".equals(tag) && parser.getDepth() == 4) {
                        // <image><url> of the channel
                        imageUrl = parser.nextText();
                    }
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not reach a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Stops expand(); it may be called from another thread.
         */
        public void cancel() {
            // The state is set first, so the failure that the disconnect causes in expand() is
            // taken as a cancel. The connection is copied to a local because addFeed may clear the
            // field at the same time.
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Not started yet. */
        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        /** Expanding now. */
        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * The playlist, starting at currentIndex if valid, else at its first track (shuffled first
         * in SHUFFLE mode), or null when expanding failed.
         */
        public Playlist build() {
            // Only FAILED gives null; a pending, running or cancelled expander builds from the
            // tracks collected so far.
            if (state == PlaylistLoader.LoaderState.FAILED)
                return null;
            // A copy, so tracks added to the expander afterwards do not change this playlist.
            Playlist p = new Playlist(new ArrayList<>(items));
            // id and playlistId get the same value, and so do name and folder.
            p.id = p.playlistId = ownerClassName;
            p.name = p.folder = name;
            p.title = title;
            p.description = description;
            p.author = author;
            p.imageUrl = imageUrl;
            p.album = album;
            p.genre = genre;
            // The arrays are shared with the expander, not copied.
            p.files = files;
            p.titles = titles;
            p.descriptions = descriptions;
            p.trackTypes = trackTypes;
            p.position = position;
            p.sortOrder = sortOrder;
            p.continuous = continuous;
            p.offset = offset;
            p.limit = limit;
            p.source = source;
            p.playerState = playerState;
            p.link = link;
            p.sourceFolder = sourceFolder;
            p.cacheDir = cacheDir;
            p.storageDir = storageDir;
            p.destFolder = destFolder;
            p.baseUrl = baseUrl;
            p.sourceUrl = sourceUrl;
            p.backupUrl = backupUrl;
            p.listenUrl = listenUrl;
            p.listenName = listenName;
            p.chartTitlesUrl = chartTitlesUrl;
            p.chartUrlsUrl = chartUrlsUrl;
            p.tagsUrl = tagsUrl;
            p.streamDownloadServer = streamDownloadServer;
            p.streamDownloadScript = streamDownloadScript;
            p.mainFolder = mainFolder;
            p.extraFolder = extraFolder;
            p.rootPath = rootPath;
            p.indexPath = indexPath;
            p.metaPath = metaPath;
            p.fileName = fileName;
            p.prefix = prefix;
            p.pattern = pattern;
            p.linkRegex = linkRegex;
            p.trackRegex = trackRegex;
            p.durationRegex = durationRegex;
            p.year = year;
            p.timestamp = timestamp;
            p.copyright = copyright;
            p.subtitle = subtitle;
            p.version = version;
            p.bundleVersionCode = bundleVersionCode;
            p.options = options;
            p.extras = extras;
            p.settings = settings;
            p.attributes = attributes;
            p.properties = properties;
            p.metadata = metadata;
            p.details = details;
            p.flags = flags;
            p.mode = mode;
            p.format = format;
            p.mediaType = mediaType;
            p.extension = extension;
            p.trackType = trackType;
            p.destType = destType;
            p.autoPlay = autoPlay;
            p.showImages = showImages;
            p.showDescriptions = showDescriptions;
            p.expand = expand;
            p.volume = volume;
            p.ownerId = ownerId;
            p.parentId = parentId;
            p.sourceId = sourceId;
            p.sourceTag = sourceTag;
            p.audioSource = audioSource;
            p.color = color;
            p.layout = layout;
            p.platform = platform;
            p.playerType = playerType;
            p.filter = filter;
            p.rootName = rootName;
            p.transitionType = transitionType;
            p.trackDefaults = trackDefaults;
            p.defaultTrackName = defaultTrackName;
            p.defaultDescriptionUri = defaultDescriptionUri;
            // An invalid currentIndex, including the default -1, keeps the constructor's choice:
            // 0, or -1 for an empty list.
            if (p.isValidIndex(currentIndex))
                p.currentIndex = currentIndex;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            // Shuffled after currentIndex is set, so the starting track takes play position 0.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                p.shuffle();
            return p;
        }
    }

    /**
     * Saves a playlist as JSON in app-private storage, or loads one. The file carries the time
     * it was saved, so callers can judge its age.
     */
    public static class PlaylistLoader {

        /**
         * Shared with PlaylistExpander. The loader treats both CANCELLING and CANCELLED as
         * cancelled; the expander checks only CANCELLED.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLING, CANCELLED }

        /** Set to CANCELLED (or CANCELLING) from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Given to the constructor for save(), replaced by load().
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is not valid JSON leaves the loader failed.
         */
        public void load(Context context, String fileName) throws FileNotFoundException, IOException {
            // When cancelled before starting, it returns at once and leaves the state and playlist
            // untouched.
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // A missing file throws FileNotFoundException, which is an IOException, so the
                // loader goes FAILED and the exception reaches the caller.
                try (InputStream in = context.openFileInput(fileName)) {
                    byte[] buffer = new byte[8192];
                    // Reading stops early on a cancel, and the check after the loop then returns
                    // without parsing.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                        bytes.write(buffer, 0, n);
                }
                if (isCancelled())
                    return;
                // A missing timestamp, items, repeatMode, shuffleMode, currentIndex or order key
                // throws JSONException, which leaves the loader FAILED without rethrowing. An
                // unknown enum name throws IllegalArgumentException, which is not caught here.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                // finish() keeps a cancel that arrived during parsing, even though playlist and
                // timestamp are already set.
                finish(LoaderState.DONE);
            } catch (JSONException ex) {
                ex.printStackTrace();
                finish(LoaderState.FAILED);
            } catch (IOException ex) {
                finish(LoaderState.FAILED);
                throw ex;
            }
        }

        /**
         * Writes the playlist with the current time. A save is not cancelled.
         */
        public void save(Context context, String fileName) throws IOException {
            // There is no cancel check first, so a save always writes, though a cancel set
            // meanwhile stays as the final state.
            state = LoaderState.RUNNING;
            // MODE_PRIVATE creates or replaces the file in the app's own files directory.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                long now = System.currentTimeMillis();
                out.write(toJson(playlist, now).toString().getBytes("UTF-8"));
                // timestamp changes only after the write has succeeded.
                timestamp = now;
                finish(LoaderState.DONE);
            } catch (JSONException ex) {
                finish(LoaderState.FAILED);
                // JSON errors are wrapped, so the caller handles one exception type.
                throw new IOException(ex);
            } catch (IOException ex) {
                finish(LoaderState.FAILED);
                throw ex;
            }
        }

        /**
         * The playlist that load() read, or null.
         */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /**
         * A cancel is final: DONE or FAILED never replaces CANCELLED or CANCELLING.
         */
        private void finish(LoaderState end) {
            if (!isCancelled())
                state = end;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED || state == LoaderState.CANCELLING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Loading or saving now. */
        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** Not started yet. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * Writes only the items, order, modes, current index and descriptive strings. Position,
         * the source arrays and the other settings are not saved, so they come back null or 0.
         */
        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year)
                        .put("uri", item.uri).put("type", item.type.name()));
            }
            JSONArray order = new JSONArray();
            // The order array is saved even in SEQUENTIAL mode, so a shuffle survives switching
            // the mode back and forth.
            for (int index : p.order)
                order.put(index);
            return new JSONObject().put("timestamp", timestamp).put("id", p.id).put("name", p.name)
                    .put("title", p.title).put("description", p.description).put("author", p.author)
                    .put("imageUrl", p.imageUrl).put("album", p.album).put("genre", p.genre)
                    .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("currentIndex", p.currentIndex).put("order", order).put("items", items);
        }

        /**
         * The order array needs at least one entry per item, or getInt throws JSONException.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("title"), o.getString("description"),
                        o.getString("uri"), TrackType.valueOf(o.getString("type")));
                item.artist = o.getString("artist");
                item.album = o.getString("album");
                item.year = o.getString("year");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            // optString with a null fallback keeps absent fields null instead of "".
            p.id = p.playlistId = json.optString("id", null);
            p.name = p.folder = json.optString("name", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.album = json.optString("album", null);
            p.genre = json.optString("genre", null);
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // Restored without a range check; isValidIndex still guards getCurrentItem().
            p.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("order");
            for (int k = 0; k < p.order.length; k++)
                p.order[k] = order.getInt(k);
            return p;
        }
    }
}
