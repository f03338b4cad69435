/*
 * Checks the Playlist model and its two helpers: PlaylistExpander turns parallel resource-style
 * arrays into a Playlist, and PlaylistLoader saves one to a named file and reads it back. Most
 * tests build the same three-track list through three(), then drive its current index with next
 * and previous under each repeat and shuffle mode. They also query items by object and by URI and
 * compare lists. Feed tracks are expanded against a local HttpServer serving RSS. Robolectric
 * supplies the Context that saving, loading and resource lookups need.
 */
package com.mivorio.dev717264.app887919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.mivorio.dev717264.app887919.Playlist.AdvanceReason;
import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a three-track list (asset, downloadable remote file, live stream) from four parallel
     * arrays with one entry per track: file or URL, title, a third all-empty column, and the type
     * name; build() on the expander yields the Playlist.
     */
    private static Playlist three(RepeatMode repeat, ShuffleMode shuffle) {
        PlaylistExpander e = new PlaylistExpander("Owner", "Audio1/playlist_1");
        e.repeatMode = repeat;
        e.shuffleMode = shuffle;
        return e.expand(new String[] {"a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1:8000/live"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"asset", "remote", "stream"}).build();
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        // With repeat off, both ends are hard stops: previous at index 0 stays at 0, and next at
        // index 2 stays at 2.
        Playlist p = three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        // The loop starts at index 2 from the step above, so each mode wraps 2 to 0 on next and
        // back 0 to 2 on previous. ONE_TRACK still moves on a MANUAL advance rather than staying
        // put.
        for (RepeatMode mode : new RepeatMode[] {RepeatMode.ALL_TRACKS, RepeatMode.ONE_TRACK}) {
            p.repeatMode = mode;
            p.next(AdvanceReason.MANUAL);
            assertEquals(0, p.getCurrentIndex());
            p.previous();
            assertEquals(2, p.getCurrentIndex());
        }
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndVisitsEachOnce() {
        // Shuffling with track 1 current keeps track 1 as the starting point, so the current index
        // is unchanged right after shuffle().
        Playlist p = three(RepeatMode.OFF, ShuffleMode.SHUFFLE);
        p.setCurrentIndex(1);
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        p.next(AdvanceReason.MANUAL);
        seen.add(p.getCurrentIndex());
        p.next(AdvanceReason.MANUAL);
        seen.add(p.getCurrentIndex());
        // Three distinct indices over three tracks means each track came up exactly once in the
        // shuffled order.
        assertEquals(3, seen.size());
        p.previous();
        p.previous();
        // Two steps back from the third visited track return to the start of the shuffled order,
        // index 1.
        assertEquals(1, p.getCurrentIndex());
        // Shuffled, the play order starts at track 1, not 0.
        assertFalse(p.hasSameOrder(three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL)));
    }

    @Test
    public void lookupsAndTypes() {
        Playlist p = three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        Playlist q = three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        // q is built separately from p, yet its item 1 is found at index 1 in p; an empty
        // AudioItem is absent and gives -1, as does an unknown URI.
        assertEquals(1, p.indexOf(q.getItem(1)));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        assertEquals(2, p.indexOfUri("http://127.0.0.1:8000/live"));
        assertEquals(-1, p.indexOfUri("x"));
        assertTrue(p.getItem(0).isAsset());
        assertTrue(p.getItem(1).isDownloadable());
        assertTrue(p.getItem(2).isRemote() && p.getItem(2).type.isLiveStream() && !p.getItem(2).isDownloadable());
        // The expander's first argument becomes playlistId and its second becomes folder.
        assertEquals("Audio1/playlist_1", p.folder);
        assertEquals("Owner", p.playlistId);

        // prepare() is called before each matches comparison. Once q's current index moves to 2,
        // matches fails, so the current index counts for matches.
        Playlist.prepare();
        assertTrue(p.matches(q) && p.isSamePlaylist(q));
        q.setCurrentIndex(2);
        Playlist.prepare();
        assertFalse(p.matches(q));
    }

    @Test
    public void expandableWhenATrackIsAFeed() {
        final Context app = RuntimeEnvironment.getApplication();
        final Resources base = app.getResources();
        // The wrapped Resources answers every string-array lookup by id alone. Id 1 gives the type
        // list {asset, feed}, id 2 gives two files including a feed URL, and any other id gives a
        // single file.
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        if (id == 1)
                            return new String[] {"asset", "feed"};
                        return id == 2 ? new String[] {"a.mp3", "http://x/feed"} : new String[] {"a.mp3"};
                    }
                };
            }
        };
        // The ids are passed as (types, files). With files id 3 only the asset entry has a file,
        // so the feed type is not counted and nothing is expandable.
        assertTrue(Playlist.isExpandable(context, 1, 2));
        // Only the entries with a file count.
        assertFalse(Playlist.isExpandable(context, 1, 3));
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The list is shuffled with ALL_TRACKS and index 2, so the round trip must keep the repeat
        // mode, the index and the shuffled order.
        Playlist p = three(RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE);
        p.setCurrentIndex(2);
        p.title = "Show";
        long before = System.currentTimeMillis();
        new PlaylistLoader(p).save(context, "t_playlist.json");

        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "t_playlist.json");
        assertFalse(loader.isCancelled() || loader.hasFailed());
        // The saved timestamp must fall between the moment before save and the moment after load.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist q = loader.readPlaylist(context);
        assertEquals(3, q.size());
        assertEquals(2, q.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("Show", q.title);
        assertEquals("Audio1/playlist_1", q.folder);
        assertTrue(q.getItem(2).type.isLiveStream());
        assertTrue(q.hasSameOrder(p) && q.isSamePlaylist(p));

        // Loading a file that was never saved must throw FileNotFoundException; the AssertionError
        // fires only if load returns normally.
        try {
            new PlaylistLoader().load(context, "missing.json");
            throw new AssertionError();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void feedExpandsIntoItsEnclosures() throws Exception {
        // The feed has one item with an audio enclosure and one with only a title; only the first
        // becomes a track, so the list is the asset plus one episode.
        final String rss = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Show</title><itunes:author>Host</itunes:author>"
                + "<item><title>Ep 2</title><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://127.0.0.1/ep2.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Notes only</title></item>"
                + "</channel></rss>";
        // Port 0 lets the system pick a free port; base reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = rss.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist p = new PlaylistExpander("Owner", "Audio1/playlist_1")
                    .expand(new String[] {"a.mp3", base + "/feed.xml"}, new String[] {"A", "Feed"},
                            new String[] {"", ""}, new String[] {"asset", "feed"}).build();
            assertEquals(2, p.size());
            AudioItem ep = p.getItem(1);
            // The episode takes its title and URL from the item and its artist from the channel's
            // itunes:author. Album comes from the channel title, year from the pubDate ("Tue, 02
            // Jan 2024" gives "2024"). The channel title also becomes the playlist title.
            assertEquals("Ep 2", ep.title);
            assertEquals("http://127.0.0.1/ep2.mp3", ep.uri);
            assertEquals("Host", ep.artist);
            assertEquals("Show", ep.album);
            assertEquals("2024", ep.year);
            assertTrue(ep.isDownloadable());
            assertEquals("Show", p.title);

            // No context is registered for /none, so the server answers 404; a feed-only list that
            // cannot be expanded builds to null.
            assertNull(new PlaylistExpander("Owner", "x").expand(new String[] {base + "/none"},
                    new String[] {"F"}, new String[] {""}, new String[] {"feed"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelledExpanderDoesNotExpand() {
        PlaylistExpander e = new PlaylistExpander("Owner", "x");
        // A new expander is pending; cancelling it before expand leaves it cancelled and never
        // running.
        assertTrue(e.isPending());
        e.cancel();
        e.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"});
        assertTrue(e.isCancelled() && !e.isRunning());
    }
}
