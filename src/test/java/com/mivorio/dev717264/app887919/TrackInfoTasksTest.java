/*
 * Tests the background info tasks directly, each reporting one TrackMetadata to the Listener that
 * stores it in received. StreamInfoTask.parseStatus turns a status page's comma-separated body
 * into numbers and a song title; malformed input yields the shared empty instance. The stream task
 * fetches /7.html from the stream's host. AssetInfoTask reads tags through MediaMetadataRetriever
 * from an asset file descriptor. finish() must run after execute: it waits on the worker and idles
 * the main looper, where the listener is called.
 */
package com.mivorio.dev717264.app887919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Holds the last result the listener got; it is written on the main looper, so it is read only
     * after finish idles it.
     */
    private TrackMetadata received;
    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            received = metadata;
        }
    };

    /** Waits for the worker, then lets the main looper deliver the result. */
    private TrackMetadata finish(TrackInfoTask<?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    @Test
    public void statusPageGivesItsSevenValues() {
        // The seventh field keeps its commas, so only the first six separate numbers and "Band -
        // Song, Part 2" survives whole.
        TrackMetadata m = StreamInfoTask.parseStatus("<html><body>3,1,9,32,2,128,Band - Song, Part 2</body></html>");
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(9, m.peakListeners);
        assertEquals(32, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Band - Song, Part 2", m.getSongTitle());

        // Fewer than seven fields or a non-numeric one give the shared empty instance, checked by
        // identity rather than by content.
        assertSame(TrackMetadata.empty(), StreamInfoTask.parseStatus("<html><body>3,1,9</body></html>"));
        assertSame(TrackMetadata.empty(), StreamInfoTask.parseStatus("<html><body>x,1,9,32,2,128,Song</body></html>"));
    }

    @Test
    public void streamTaskReadsStatusPageOfStreamServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler takes every path, but only /7.html gets a status body, so a correct reading
        // proves which page the task asked for.
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/7.html")
                ? "<html><body>1,1,4,50,1,64,Live Song</body></html>" : "wrong page").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            StreamInfoTask task = new StreamInfoTask(listener);
            task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            TrackMetadata m = finish(task);
            assertEquals("Live Song", m.getSongTitle());
            assertEquals(4, m.peakListeners);
            assertEquals(64, m.bitrate);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableStreamGivesEmptyMetadata() throws Exception {
        int port;
        // The free port is read and the socket closed, leaving nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StreamInfoTask task = new StreamInfoTask(listener);
        task.execute(new String[] { "http://127.0.0.1:" + port + "/" });
        // A failed connection is reported as the shared empty metadata, not as an exception.
        assertSame(TrackMetadata.empty(), finish(task));
    }

    @Test
    public void assetTaskReadsTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds 64 zero bytes; the descriptor exposes the 32 bytes from offset 16.
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // Robolectric matches tags by descriptor, offset and length, so these must equal what the
        // task hands the retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");

        AssetInfoTask task = new AssetInfoTask(listener);
        task.execute(afd);
        TrackMetadata m = finish(task);
        assertEquals("Song", m.getSongTitle());
        assertEquals("Artist", m.artist);
        // An album with no tag is an empty string, not null, and 192000 bits per second reads as
        // 192.
        assertEquals("", m.album);
        assertEquals("1999", m.year);
        assertEquals(192, m.bitrate);
    }
}
