/*
 * Robolectric tests for screens built on AudioActivity, covering the track-info dialog and the
 * podcast feed. Local HttpServer instances on free ports serve a status page or a feed. info()
 * drives the row's context menu, waits on the screen's trackInfoTask and returns the dialog it
 * produced. The tests then read the dialog's visible text and the fields the screen exposes:
 * trackInfoUrl, lastBadHtml and showingTrackInfo.
 */
package com.mivorio.dev717264.app887919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The screens written on AudioActivity, opened from the launcher: their own callbacks at the four
 * places of the track-info path (Audio460556), and a feed expanded, saved and refreshed by the
 * screen's own PlaylistManager (Audio460559).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {
    /**
     * JUnit creates a new test instance, and so a new Phone, for every test method.
     */
    private final Phone phone = new Phone();

    /** Picks Track info on the row and returns the dialog shown once its task is done. */
    private Dialog info(AudioActivity screen, int row) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolling and idling lay the row out, so its view holder is not null.
        list.scrollToPosition(row);
        ShadowLooper.idleMainLooper();
        phone.contextMenu(list.findViewHolderForAdapterPosition(row).itemView, R.string.audio_context_menu_track_info);
        // The task is null when none was started; otherwise get waits up to 20 seconds for the
        // background read, and the idle below runs the result on the main thread.
        if (screen.trackInfoTask != null)
            screen.trackInfoTask.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view counts as empty text, so a field the dialog hides reads as "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static HttpServer serve(String path, String body) throws IOException {
        // Port 0 asks the system for a free port; the chosen port is read back through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 body, so the client reads exactly
            // that much.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** Serves a live status page and points the stream at it. */
    private static HttpServer serveStatus(AudioItem stream) throws IOException {
        // The body follows the seven-value layout that parseStatus expects, with bitrate 128 and
        // song title Live Song.
        HttpServer server = serve("/7.html", "<html><body>5,1,9,32,4,128,Live Song</body></html>");
        // The stream path itself is never served; StreamInfoTask resolves /7.html against the
        // stream URL's root.
        stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        return server;
    }

    @Test
    public void streamStatusShowsThroughTheScreensStreamListener() throws Exception {
        AudioActivity screen = (AudioActivity) phone.open(phone.launcher(), "Audio460556");
        AudioItem stream = phone.audio.getPlaylist().getItem(3);
        HttpServer server = serveStatus(stream);
        try {
            Dialog dialog = info(screen, 3);
            // The title field joins the item's title and the live song title with a blank line.
            assertEquals("Stand-in Radio\n\nLive Song", text(dialog, R.id.title_text));
            // The bitrate line is the fifth line of the status text.
            assertEquals(screen.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text).split("\n")[4]);
        } finally {
            server.stop(0);
        }
        // Unreachable, the stream is recorded as bad and shows its title alone.
        Dialog dialog = info(screen, 3);
        // lastBadHtml records the uri of the stream whose status page could not be read, and the
        // dialog then shows the title without a song.
        assertEquals(stream.uri, screen.lastBadHtml);
        assertEquals("Stand-in Radio", text(dialog, R.id.title_text));
    }

    @Test
    public void fileTagsShowThroughTheScreensTagsListener() throws Exception {
        AudioActivity screen = (AudioActivity) phone.open(phone.launcher(), "Audio460556");
        DataSource asset = phone.asset("Audio460556/playlist_1/bell.mp3");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringer");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The stream's info first: its status and description must not stay under the file's tags.
        HttpServer server = serveStatus(phone.audio.getPlaylist().getItem(3));
        try {
            assertEquals("A live stream", text(info(screen, 3), R.id.description_text));
        } finally {
            server.stop(0);
        }

        // Row 0 is the asset whose tags were registered with ShadowMediaMetadataRetriever above,
        // so its artist and year come back through readTags.
        Dialog dialog = info(screen, 0);
        assertEquals("Bright Bell", text(dialog, R.id.title_text));
        assertEquals("Bell Ringer", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        // The description and status text that were filled for the stream must be empty for the
        // file.
        assertEquals("", text(dialog, R.id.description_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        // trackInfoUrl holds the item's uri as given, which here is the bare asset name.
        assertEquals("bell.mp3", screen.trackInfoUrl);
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsInfoWithoutTags() throws Exception {
        AudioActivity screen = (AudioActivity) phone.open(phone.launcher(), "Audio460556");
        AudioItem chime = phone.audio.getPlaylist().getItem(1);
        // A name with no matching asset makes reading the tags fail, so the task reports empty
        // metadata.
        chime.uri = "missing.mp3";

        Dialog dialog = info(screen, 1);
        assertEquals("Soft Chime", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.artist_text));
        assertEquals("missing.mp3", screen.trackInfoUrl);
        // The dialog is shown even though the tags could not be read.
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoWithNoTrackChosenShowsTheErrorToast() throws Exception {
        AudioActivity screen = (AudioActivity) phone.open(phone.launcher(), "Audio460556");
        // Dialog id 3 is requested with no track chosen, and the screen answers with a toast
        // instead.
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedIsExpandedSavedAndRefreshedByTheScreensOwnManager() throws Exception {
        HttpServer server = serve("/podcast.xml", "<rss><channel><title>Stand-in Podcast</title>"
                + "<item><title>Episode One</title><description>First</description>"
                + "<enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
        // The JVM-wide default selector is saved, so the finally block can restore it for later
        // tests.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Requests to port 8089 go through the local server as an HTTP proxy, so the feed
                // comes from it whatever host is named; all other requests go direct.
                return Collections.singletonList(uri.getPort() == 8089 ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // Removing any earlier save means the save checked below comes from this run.
            phone.app.deleteFile("Audio460559_playlist.json");
            AudioActivity screen = (AudioActivity) phone.open(phone.launcher(), "Audio460559");
            phone.deliver();
            RecyclerView rows = screen.findViewById(R.id.recycler);
            // Expansion gives three rows, with the feed's only episode at position 2.
            assertEquals(3, rows.getAdapter().getItemCount());
            assertEquals("Episode One", ((TextView) rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_title)).getText().toString());
            File saved = new File(phone.app.getFilesDir(), "Audio460559_playlist.json");
            assertTrue(saved.exists());

            // The saved file is removed, so its reappearance shows that the refresh saved again.
            saved.delete();
            shadowOf(screen).clickMenuItem(R.id.refresh);
            phone.deliver();
            assertTrue(saved.exists());
            assertEquals(PlaylistStatus.SAVED, Audio460559_PlaylistManager.readStatus(phone.app));
        } finally {
            ProxySelector.setDefault(system);
            server.stop(0);
        }
    }
}
