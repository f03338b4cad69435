/*
 * Drives the cache from the UI: the Phone helper opens Audio460555 from the launcher, row 2's URI
 * is pointed at a local server, and tests pick context-menu items on that row. phone.deliver()
 * then runs the service work the menu started, while phone.cache and phone.audio expose the cache
 * and audio services for the asserts. The shadow MediaPlayer logs every data source it opens, so a
 * test can tell whether playback came from the cached file or the stream. Each test starts with
 * java.io.tmpdir in a temporary folder and no audio_cache.dat map in the registry.
 */
package com.mivorio.dev717264.app887919;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.mivorio.dev717264.app887919.AudioService.PlaybackState;
import com.mivorio.dev717264.app887919.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * From the launcher: the context menu's cache actions on Audio460555's remote track, served
 * by a small HTTP server on 127.0.0.1. Group ids of the menu: 11 download and play, 12 download,
 * 19 delete; the item id is the row.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobTest {
    /**
     * Filled in open() after the server starts but before any request reaches it.
     */
    private static final byte[] SONG = new byte[20000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String url;
    private String oldTmpDir;
    private Phone phone;
    private Audio460555 screen;
    /**
     * Every data source the shadow player was asked for, in order; the last one is what is playing
     * now.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void open() throws Exception {
        // Port 0 lets the system choose a free port; the URL below uses the one bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/morning.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/morning.mp3";
        // The cast wraps; for example i = 40 gives 280, stored as 24.
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) (i * 7);
        // The cache directory (java.io.tmpdir on a device) and the registry of cache maps, which
        // lives as long as the process.
        oldTmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        // The registry lives as long as the process, so it is cleared here to keep one test's map
        // from leaking into the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Opened last, so the screen sees the redirected temp directory and the cleared registry.
        openScreen();
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", oldTmpDir);
        server.stop(0);
    }

    /** Opens the screen from the launcher and points its remote row at the test server. */
    private void openScreen() throws Exception {
        phone = new Phone();
        // Reports every source as 60 seconds long, so playback stays Playing through a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        screen = (Audio460555) phone.open(phone.launcher(), "Audio460555");
        ((AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(2)).uri = url;
    }

    private RecyclerView recycler() {
        // The screen's playlist view, whose adapter row 2 holds the remote track.
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void menu(int title) {
        // Opens the context menu on row 2, picks the item with this title, then delivers the work
        // it started.
        phone.contextMenu(recycler().findViewHolderForAdapterPosition(2).itemView, title);
        phone.deliver();
    }

    private File cached() {
        // The path the cache service records for the track's URL.
        return new File(phone.cache.getItemPath(url));
    }

    @Test
    public void downloadPutsTheTrackInTheCacheWithProgress() throws Exception {
        // The cache service's progress notification after each progress report: this receiver is
        // registered after the service's, so it hears each report once the service has shown it.
        final List<Notification> progress = new ArrayList<>();
        final NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A snapshot of the download notification at each progress report; the last one
                // shows the finished state.
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        };
        IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(receiver, filter);

        menu(R.string.audio_context_menu_download);

        CacheItem item = phone.cache.getCacheItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(new File(folder.getRoot(), "audio/morning.mp3"), cached());
        assertArrayEquals(SONG, Files.readAllBytes(cached().toPath()));
        Notification last = progress.get(progress.size() - 1);
        // At completion both the maximum and the progress equal the file size, 20000, and the text
        // is the file name.
        assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("morning.mp3", last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void downloadingACachedTrackAgainLeavesNoDownloadNotification() {
        menu(R.string.audio_context_menu_download);
        // Asking again for a track already cached must leave no download notification showing.
        menu(R.string.audio_context_menu_download);

        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadedTrackPlaysFromTheCacheFile() {
        menu(R.string.audio_context_menu_download);
        // Tapping the row plays it; deliver runs the service work the tap started.
        recycler().findViewHolderForAdapterPosition(2).itemView.performClick();
        phone.deliver();

        assertEquals(PlaybackState.Playing, phone.audio.getState());
        // Not streaming, and the last source opened is the cached file's path.
        assertFalse(phone.audio.isStreaming());
        assertEquals(DataSource.toDataSource(cached().getPath()), played.get(played.size() - 1));
    }

    @Test
    public void downloadAndPlayStartsPlaybackOnceTheFileIsThere() {
        phone.contextMenu(recycler().findViewHolderForAdapterPosition(2).itemView, R.string.audio_context_menu_download_and_play);
        // Before delivery nothing plays: playback waits until the download has finished.
        assertEquals(PlaybackState.Stopped, phone.audio.getState());
        phone.deliver();

        assertTrue(cached().exists());
        assertEquals(PlaybackState.Playing, phone.audio.getState());
        // The now-playing text is the row's title from the screen's playlist.
        assertEquals("Morning Walk", phone.audio.getNowPlayingText());
        assertEquals(DataSource.toDataSource(cached().getPath()), played.get(played.size() - 1));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        menu(R.string.audio_context_menu_download);
        File file = cached();
        assertTrue(file.exists());

        menu(R.string.audio_context_menu_delete_download);
        // The file is deleted by a background task that reports on the main thread.
        for (int i = 0; i < 100 && phone.cache.getCacheItem(url).downloaded; i++) {
            // Up to 100 passes of 20 ms, about 2 seconds, idling the main looper each time so the
            // report can arrive.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(phone.cache.getCacheItem(url).downloaded);
        assertEquals(CacheState.READY, phone.cache.getCacheItem(url).state);
    }

    @Test
    public void fileRemovedOutsideTheAppIsNoLongerDownloadedWhenTheScreenOpens() throws Exception {
        menu(R.string.audio_context_menu_download);
        // Deleted behind the app's back; the assert also shows the file existed.
        assertTrue(cached().delete());

        // Leaving the screen and coming back binds the cache again; once it connects, the screen's
        // cache sync task squares the record with the file.
        screen.onStop();
        // Lifecycle calls in the order the system makes them when the screen comes back.
        screen.onRestart();
        screen.onStart();
        phone.deliver();
        // The sync task runs off the test thread, so poll up to about 2 seconds for the record to
        // drop its downloaded flag.
        for (int i = 0; i < 100 && phone.cache.getCacheItem(url).downloaded; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(phone.cache.getCacheItem(url).downloaded);
    }

    @Test
    public void cacheIndexSurvivesARestart() throws Exception {
        menu(R.string.audio_context_menu_download);
        String path = cached().getPath();
        // Destroying the cache service writes the index; deliver runs that work before the file is
        // checked.
        phone.cache.onDestroy();
        phone.deliver();
        assertTrue(screen.getFileStreamPath("audio_cache.dat").exists());

        // A new process: no cache map in memory, the screen binds a new cache service, which
        // loads audio_cache.dat.
        AudioCacheService.registerCache("audio_cache.dat", null);
        openScreen();

        CacheItem item = phone.cache.getCacheItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // After the restart the URL maps to the same file path it had before.
        assertEquals(path, cached().getPath());
    }
}
