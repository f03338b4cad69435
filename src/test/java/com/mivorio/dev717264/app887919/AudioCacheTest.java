/*
 * Exercises the audio cache services under Robolectric against a local HttpServer on a free port,
 * which serves a whole song, an HTML page and a song that pauses halfway. setUp moves
 * java.io.tmpdir into a temporary folder and registers one local-broadcast receiver that collects
 * every reply in arrival order. Most tests call a service's onStartCommand or onHandleIntent
 * directly on the test thread, then idle the main looper so queued broadcasts and state updates
 * land before the asserts. The saver, loader and updater tests go through AudioCacheService's
 * static registry keyed by index filename, so registerCache is used both to publish a map and to
 * clear it.
 */
package com.mivorio.dev717264.app887919;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev717264.app887919.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The cache services against a small HTTP server on 127.0.0.1: download, MIME check, cancel,
 * delete, and the index file through the saver and loader.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra name; the full key is this prefix plus a suffix such as FROM_URI or
     * TO_PATH.
     */
    private static final String EXTRA = "com.mivorio.dev717264.app887919.extra.";
    /**
     * Static, so it is shared by all tests; setUp refills it before each test so the byte
     * comparisons have a fixed pattern to check.
     */
    private static final byte[] SONG = new byte[20000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private String oldTmpDir;
    private Application app;
    /**
     * Counted down by the slow handler once half the body is flushed, so the cancel test knows the
     * download is under way before it stops the downloader.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds back the second half of the slow body until the test counts it down, or for at most 10
     * seconds in the handler.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Replies are asserted by position, so the order in which broadcasts arrive matters.
     */
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The byte cast wraps, so the pattern cycles through 256 values; for example i = 300
        // stores 44.
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) i;
        // Port 0 lets the system pick a free port, so parallel runs do not clash; the real port is
        // read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length equals the body, so the client receives exactly 20000 bytes.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        // The type carries a charset parameter while the rejection test lists only "text/html", so
        // that test passes only if the downloader matches the type with the parameter present.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            byte[] page = "<html></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        // Sends half the file, then waits for the test before sending the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Flushing the first half makes those bytes reach the client before the test is
                // told the request is in progress.
                out.write(SONG, 0, SONG.length / 2);
                out.flush();
                slowRequested.countDown();
                // The await result is ignored: after 10 seconds the rest is sent anyway, so a test
                // that never releases cannot block the server for good.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        // Built from the port actually bound, since port 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // AudioCacheMap keeps its files in java.io.tmpdir, the app's cache directory on a device.
        oldTmpDir = System.getProperty("java.io.tmpdir");
        // Must be set before any cache map is used, so cached files land under the temporary
        // folder rather than the real temp directory.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());

        app = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.FileDownloader.broadcast.ERROR");
        filter.addAction("com.mivorio.dev717264.app887919.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.mivorio.dev717264.app887919.AudioCacheUpdater.broadcast.SAVED");
        filter.addAction("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.LOADED");
        filter.addAction("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main thread, so replies only appear after
        // idle() runs the looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Restored so later test classes in the same JVM see the original temp directory.
        System.setProperty("java.io.tmpdir", oldTmpDir);
        server.stop(0);
    }

    private static void idle() {
        // Runs every task already queued on the main looper, such as pending local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends DOWNLOAD to the cache service and returns the request it hands to FileDownloader. */
    private Intent requestDownload(AudioCacheService service, String url) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        // Robolectric records startService calls instead of running them; getNextStartedService
        // pops the oldest, so each call consumes one recorded request.
        service.onStartCommand(intent, 0, 1);
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        return request;
    }

    /**
     * Starts a fresh cache service, checks the item is QUEUED before any transfer, then runs the
     * download to completion and idles so the result reaches the service.
     */
    private AudioCacheService downloadSong(String url) {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent request = requestDownload(service, url);
        assertEquals(CacheState.QUEUED, service.getCacheItem(url).state);

        // Calling onHandleIntent directly runs the download on the test thread, so it has finished
        // by the next line.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(request);
        idle();
        return service;
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = downloadSong(url);

        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        File file = new File(service.getItemPath(item.fileName));
        // The file must sit in an "audio" folder under the redirected temp directory.
        assertEquals(new File(folder.getRoot(), "audio"), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void unacceptableMimeTypeIsRejected() {
        File target = new File(folder.getRoot(), "page.mp3");
        // Built by hand without the cache service, so this test checks the downloader's MIME
        // rejection alone.
        Intent request = new Intent(app, FileDownloader.class);
        request.putExtra(EXTRA + "FROM_URI", base + "/page.html");
        request.putExtra(EXTRA + "TO_PATH", target.getPath());
        request.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Collections.singletonList("text/html")));

        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(request);
        idle();

        // Exactly one reply, the ERROR broadcast, and nothing written to the target path.
        assertEquals(1, replies.size());
        assertTrue(replies.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(target.exists());
    }

    @Test
    public void stoppingTheDownloaderCancelsTheDownload() throws Exception {
        String url = base + "/slow.mp3";
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        final Intent request = requestDownload(service, url);
        String path = request.getStringExtra(EXTRA + "TO_PATH");

        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        final FileDownloader downloader = controller.get();
        // A separate thread is needed because onHandleIntent blocks while the slow server holds
        // back the second half.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Fails the test if the first half never arrives within 10 seconds.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        // The downloader is destroyed mid-transfer and only then is the rest released, so the
        // remaining bytes reach a download that has already been stopped.
        controller.destroy();
        slowRelease.countDown();
        // Bounded to 10 seconds so a stuck worker cannot hang the suite.
        worker.join(10000);
        idle();

        assertEquals(CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(service.getCacheItem(url).downloaded);
        // The partial file at the requested path must be removed after cancelling.
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = downloadSong(url);
        File file = new File(service.getItemPath(url));
        assertTrue(file.exists());

        assertTrue(service.deleteCache(url));
        // Deletion completes off the test thread and reports on the main thread: poll up to 100
        // times 20 ms, about 2 seconds, idling each pass, stopping as soon as the item is no
        // longer downloaded.
        for (int i = 0; i < 100 && service.getCacheItem(url).downloaded; i++) {
            Thread.sleep(20);
            idle();
        }

        assertFalse(file.exists());
        assertFalse(service.getCacheItem(url).downloaded);
        // After a delete the item returns to READY rather than staying DOWNLOADED or becoming
        // CANCELLED.
        assertEquals(CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void indexSurvivesSaveAndLoad() {
        // A map built in memory with no service, holding one downloaded file entry and one entry
        // that has only a status.
        AudioCacheMap map = new AudioCacheMap();
        map.setItemPath("http://host/a.mp3", map.createItemPath("http://host/a.mp3"));
        map.setItemDownloaded("http://host/a.mp3", true);
        map.setItemStatus("http://host/a.mp3", CacheState.DOWNLOADED);
        map.setItemStatus("http://host/live", CacheState.STREAMING);
        // Published under the index filename, which is how the saver finds the map to write.
        AudioCacheService.registerCache("test_cache.dat", map);

        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "test_cache.dat");
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
        // Cleared so the map read back below must come from the saved file, not from memory.
        AudioCacheService.registerCache("test_cache.dat", null);

        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "test_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(load);
        // Loading a file that does not exist must answer FILE_NOT_FOUND and echo the
        // MERGE_AND_DELETE flag.
        Intent missing = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "none.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(missing);
        // One idle delivers all three queued broadcasts in send order: saved, loaded, not found.
        idle();

        assertEquals("com.mivorio.dev717264.app887919.AudioCacheSaver.broadcast.SAVED", replies.get(0).getAction());
        assertEquals("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.LOADED", replies.get(1).getAction());
        assertEquals("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.FILE_NOT_FOUND", replies.get(2).getAction());
        assertTrue(replies.get(2).getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));

        AudioCacheMap loaded = AudioCacheService.getCache("test_cache.dat");
        assertNotNull(loaded);
        CacheItem item = loaded.getItem("http://host/a.mp3");
        assertTrue(item.downloaded);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // The name createItemPath gave this URL must survive the round trip as "a.mp3".
        assertEquals("a.mp3", item.fileName);
        assertEquals(CacheState.STREAMING, loaded.getItemStatus("http://host/live"));
    }

    @Test
    public void updaterRecordsADownloadInAnotherIndexFile() throws Exception {
        // The updater writes straight to an index file for which no map is registered here.
        Intent update = new Intent("com.mivorio.dev717264.app887919.AudioCacheUpdater.action.SET_DOWNLOADED", null, app,
                AudioCacheUpdater.class);
        update.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat");
        update.putExtra(EXTRA + "KEY", "http://host/b.mp3");
        update.putExtra(EXTRA + "PATH", new File(folder.getRoot(), "audio/b.mp3").getPath());
        Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(update);
        idle();

        assertEquals("com.mivorio.dev717264.app887919.AudioCacheUpdater.broadcast.SAVED", replies.get(0).getAction());
        // A fresh map reads the file back from disk, proving the updater's change was saved.
        AudioCacheMap map = new AudioCacheMap();
        // The CancelFlag is never set, so the load runs to the end.
        map.load(app, "other_cache.dat", new CancelFlag());
        assertTrue(map.isReady("http://host/b.mp3"));
        assertEquals(CacheState.DOWNLOADED, map.getItemStatus("http://host/b.mp3"));
        assertEquals(new File(folder.getRoot(), "audio/b.mp3").getPath(), map.getItemPath("http://host/b.mp3"));
    }
}
