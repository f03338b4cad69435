/*
 * Exercises the Track info context-menu item on Audio460555 for bundled, remote and live-stream
 * rows. pick() opens the menu on a row, and info() waits for the screen's trackInfoTask and
 * returns the latest dialog. text() reads one dialog field, giving an empty string for a hidden
 * view. Tags are registered with Robolectric's metadata retriever, and a local HttpServer answers
 * the stream's status page. An unreachable stream is recorded in lastBadHtml and must not be
 * fetched again.
 */
package com.mivorio.dev717264.app887919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/** The context menu's Track info shows the tags of a track or the status of a live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobTest {
    private Phone phone;
    private Audio460555 screen;

    @Before
    public void open() throws Exception {
        phone = new Phone();
        screen = (Audio460555) phone.open(phone.launcher(), "Audio460555");
    }

    /** Long-presses the row and picks Track info in its context menu. */
    private void pick(int row) {
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on
        // every showDialog. Removing the info dialog lets each request be prepared again.
        screen.removeDialog(2);
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        ShadowLooper.idleMainLooper();
        phone.contextMenu(list.findViewHolderForAdapterPosition(row).itemView, R.string.audio_context_menu_track_info);
    }

    /** The info dialog, once the track's info task is done. */
    private Dialog info(int row) throws Exception {
        pick(row);
        // No task is started when the screen answers from what it already knows, as for a stream
        // recorded as bad.
        if (screen.trackInfoTask != null)
            screen.trackInfoTask.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as empty, so absent sections compare equal to "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void assetAndRemoteTracksShowTheirTags() throws Exception {
        DataSource asset = phone.asset("Audio460555/playlist_1/bell.mp3");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell Tag");
        // A bitrate tag of 96000 shows as 96 in the bitrate line, so the screen divides by 1000.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        String url = "http://127.0.0.1:8089/files/morning.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Walk Tag");

        Dialog dialog = info(0);
        // The title field holds the playlist title, a blank line, then the tag title.
        assertEquals("Bright Bell\n\nBell Tag", text(dialog, R.id.title_text));
        // The bitrate is the fifth line of the status text, index 4 after splitting on newlines.
        assertEquals(screen.getString(R.string.metadata_bitrate, 96), text(dialog, R.id.shoutcast_text).split("\n")[4]);
        assertEquals("A bright bell tone", text(dialog, R.id.description_text));
        assertEquals("Morning Walk\n\nWalk Tag", text(info(2), R.id.title_text));
    }

    @Test
    public void liveStreamShowsItsStatusAndAnUnreachableOneIsNotAskedAgain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The task asks for /7.html on the stream's host and port, not the stream path itself.
        server.createContext("/7.html", exchange -> {
            // Fields in order: current 5, status 1, peak 9, max 32, unique 4, bitrate 128, then
            // the song; current and unique fill the one listeners line.
            byte[] body = "<html><body>5,1,9,32,4,128,Live Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Row 3 is the live stream; its uri is repointed to the local server for the first
        // request.
        AudioItem stream = phone.audio.getPlaylist().getItem(3);
        try {
            stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            Dialog dialog = info(3);
            assertEquals("Stand-in Radio\n\nLive Song", text(dialog, R.id.title_text));
            assertEquals(String.join("\n", screen.getString(R.string.metadata_status_online),
                    screen.getString(R.string.metadata_current_listeners, 5, 4), screen.getString(R.string.metadata_peak_listeners, 9),
                    screen.getString(R.string.metadata_max_listeners, 32), screen.getString(R.string.metadata_bitrate, 128)),
                    text(dialog, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }

        // The socket is closed before the request, so the port has no listener and the connection
        // fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            stream.uri = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        }
        Dialog dialog = info(3);
        assertEquals("Stand-in Radio", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        // The failing URI is remembered, and the dialog falls back to the playlist title with an
        // empty status.
        assertEquals(stream.uri, screen.lastBadHtml);
        // Asked again, the stream recorded as bad shows the empty info without a new request.
        pick(3);
        assertNull(screen.trackInfoTask);
        ShadowLooper.idleMainLooper();
        assertEquals("Stand-in Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
