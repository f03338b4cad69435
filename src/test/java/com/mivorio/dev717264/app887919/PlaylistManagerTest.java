/*
 * Runs Audio460555_PlaylistManager through a Phone. Each test builds the EXPAND, LOAD or CANCEL
 * intent and starts it, then reads back the sequence of statuses the manager wrote to its shared
 * preferences, the playlist it publishes, the saved JSON file and any ERROR broadcasts. A local
 * HttpServer serves a two-item RSS feed and counts fetches. It can stall after the first 100 bytes
 * to hold the manager mid-download, and it takes the first episode's title from a field. setUp
 * installs the proxy routing and deletes any saved file; tearDown restores the previous selector
 * and stops the server.
 */
package com.mivorio.dev717264.app887919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio460555's PlaylistManager driven by the intents its screen sends: expand and save, load
 * fresh, stale or not JSON, refresh, a feed that cannot be reached, cancel. The manager reads the
 * arrays of Audio460560 (two assets and the feed http://127.0.0.1:8089/podcast.xml); the feed request is
 * routed through a ProxySelector to this test's server on a free port, so nothing here needs
 * port 8089. Last, the feed screen Audio460560 itself opens from the launcher with those rows, and
 * shows a track's info when recreated while getting it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's actions and broadcasts; without its trailing dot it is also the name
     * of the shared preferences file the status is read from.
     */
    private static final String PM = "com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys.
     */
    private static final String EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
    /**
     * The file the manager is told to save to and load from in app-private storage.
     */
    private static final String FILE = "Audio460555_playlist.json";

    private Phone phone;
    private HttpServer server;
    /**
     * Counts feed requests, so a test can prove that a load did not fetch and a refresh did.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Volatile because the server thread reads it while the test thread sets it.
     */
    private volatile String episode = "Episode One";
    /**
     * When set, the server blocks after the first 100 bytes until the latch is released or 10
     * seconds pass; when null, it never stalls.
     */
    private volatile CountDownLatch hold;
    /**
     * The default selector saved by proxyTo and restored in tearDown.
     */
    private ProxySelector systemProxy;
    /**
     * Filled on the main thread by the receiver, so it only changes when the looper is idled.
     */
    private final List<String> errors = new ArrayList<>();
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            errors.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
    };

    @Before
    public void setUp() throws IOException {
        phone = new Phone();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A request is counted before its response is built, so it counts even if the client drops
        // mid-response.
        server.createContext("/podcast.xml", exchange -> {
            fetches.incrementAndGet();
            byte[] rss = ("<rss><channel><title>Stand-in Podcast</title><author>Test Host</author>"
                    + "<item><title>" + episode + "</title><description>First</description>"
                    + "<enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Episode Two</title><description>Second</description>"
                    + "<enclosure url=\"http://127.0.0.1/two.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            // Length 0 means a chunked body of unknown length, so it can be sent in two parts.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 100 bytes are written and flushed, so the client is already reading
                // before any stall.
                out.write(rss, 0, 100);
                out.flush();
                // While held, the response stays incomplete, which is the window in which a cancel
                // must act.
                if (hold != null)
                    hold.await(10, TimeUnit.SECONDS);
                // If the client has closed the connection, this write fails and the catch below
                // ends the exchange quietly.
                out.write(rss, 100, rss.length - 100);
            } catch (InterruptedException | IOException e) {
                // the client went away (cancel)
            }
        });
        server.start();
        // Sends feed requests to this server's port, which the system chose.
        proxyTo(server.getAddress());
        IntentFilter filter = new IntentFilter(PM + "broadcast.ERROR");
        // With CATEGORY_DEFAULT in the filter, an ERROR broadcast matches whether it carries that
        // category or none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(errorReceiver, filter);
        // Each test starts without a saved playlist file.
        phone.app.deleteFile(FILE);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(phone.app).unregisterReceiver(errorReceiver);
        ProxySelector.setDefault(systemProxy);
        server.stop(0);
    }

    /** Requests for the feed's host and port go to the given address instead. */
    private void proxyTo(SocketAddress address) {
        systemProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only URIs on port 8089 are proxied, and all others connect directly. The HTTP
                // proxy receives the full request URL, which this server handles by its
                // /podcast.xml path.
                return Collections.singletonList(uri.getPort() == 8089 ? new Proxy(Proxy.Type.HTTP, address) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    /** The EXPAND intent of Audio460555.expandPlaylist(), with the arrays of the feed screen. */
    private Intent expandIntent() {
        // The manager expands into this named, owned skeleton, which is set through the static
        // setter before the intent is sent.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(phone.app);
        skeleton.name = "Audio460555/playlist_1";
        skeleton.ownerClassName = Audio460555.class.getName();
        Audio460555_PlaylistManager.setPlaylist(skeleton.build());
        Intent i = new Intent(PM + "action.EXPAND", null, phone.app, Audio460555_PlaylistManager.class);
        i.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio460560_track_files);
        i.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio460560_track_titles);
        i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio460560_track_descriptions);
        i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio460560_track_types);
        i.putExtra(EXTRA + "FILENAME", FILE);
        // Saving after expanding adds the SAVING and SAVED statuses after EXPANDED.
        i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return i;
    }

    /** The LOAD intent of Audio460555.loadPlaylist(maxAge). */
    private Intent loadIntent(long maxAge) {
        Intent i = new Intent(PM + "action.LOAD", null, phone.app, Audio460555_PlaylistManager.class);
        i.putExtra(EXTRA + "FILENAME", FILE);
        // A saved file older than this age is reported as STALE instead of FRESH.
        i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return i;
    }

    /** Starts the manager with the intent and returns the statuses it went through. */
    private List<PlaylistStatus> run(Intent intent) {
        List<PlaylistStatus> statuses = new ArrayList<>();
        // A listener records every status change, so the result is the full sequence and not only
        // the final value.
        SharedPreferences prefs = phone.app.getSharedPreferences(PM.substring(0, PM.length() - 1), Context.MODE_PRIVATE);
        SharedPreferences.OnSharedPreferenceChangeListener listener =
                (p, key) -> statuses.add(PlaylistStatus.valueOf(p.getString(key, null)));
        prefs.registerOnSharedPreferenceChangeListener(listener);
        phone.app.startService(intent);
        // deliver() runs the IntentService synchronously, so every status is recorded before the
        // listener is removed.
        phone.deliver();
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        return statuses;
    }

    private List<String> titles(Playlist p) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < p.size(); i++)
            titles.add(p.getItem(i).title);
        return titles;
    }

    @Test
    public void expandedFeedIsSavedAndLoadsFreshWithoutExpanding() throws Exception {
        List<PlaylistStatus> statuses = run(expandIntent());
        assertEquals(List.of(PlaylistStatus.EXPANDING, PlaylistStatus.EXPANDED, PlaylistStatus.SAVING, PlaylistStatus.SAVED), statuses);
        Playlist expanded = Audio460555_PlaylistManager.getPlaylist();
        // The two asset rows from the arrays come first, then the two feed items in feed order.
        assertEquals(List.of("Bright Bell", "Soft Chime", "Episode One", "Episode Two"), titles(expanded));
        // Index 3 is the second feed item, whose URI is its enclosure url.
        assertEquals("http://127.0.0.1/two.mp3", expanded.getUri(3));
        assertTrue(new File(phone.app.getFilesDir(), FILE).exists());

        statuses = run(loadIntent(DateUtils.DAY_IN_MILLIS));
        assertEquals(List.of(PlaylistStatus.LOADING, PlaylistStatus.FRESH), statuses);
        Playlist loaded = Audio460555_PlaylistManager.getPlaylist();
        // Loading builds a new Playlist from the file instead of reusing the expanded one.
        assertNotSame(expanded, loaded);
        assertEquals(titles(expanded), titles(loaded));
        // Only the expansion fetched; the load read the file.
        assertEquals(1, fetches.get());
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        run(expandIntent());
        File file = new File(phone.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp two days back, past the one-day max age.
        json.put("timestamp", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Playlist before = Audio460555_PlaylistManager.getPlaylist();

        assertEquals(List.of(PlaylistStatus.LOADING, PlaylistStatus.STALE), run(loadIntent(DateUtils.DAY_IN_MILLIS)));
        // A stale load leaves the published playlist as it was.
        assertSame(before, Audio460555_PlaylistManager.getPlaylist());
    }

    @Test
    public void savedFileThatIsNotJsonEndsInErrorLoading() throws Exception {
        Files.write(new File(phone.app.getFilesDir(), FILE).toPath(), "not json".getBytes(StandardCharsets.UTF_8));

        assertEquals(List.of(PlaylistStatus.LOADING, PlaylistStatus.ERROR_LOADING), run(loadIntent(DateUtils.DAY_IN_MILLIS)));
        // After a failed load the manager no longer reports work in progress.
        assertFalse(Audio460555_PlaylistManager.isLoadingOrExpanding(phone.app));
    }

    @Test
    public void refreshExpandsTheFeedAgainAndSavesIt() throws Exception {
        run(expandIntent());
        // The server's next response carries the new title, so only a real refetch can change item
        // 2.
        episode = "Episode One (new)";

        List<PlaylistStatus> statuses = run(expandIntent());
        assertEquals(List.of(PlaylistStatus.EXPANDING, PlaylistStatus.EXPANDED, PlaylistStatus.SAVING, PlaylistStatus.SAVED), statuses);
        assertEquals(2, fetches.get());
        run(loadIntent(DateUtils.DAY_IN_MILLIS));
        // Item 2 is the first feed item.
        assertEquals("Episode One (new)", Audio460555_PlaylistManager.getPlaylist().getItem(2).title);
    }

    @Test
    public void unreachableFeedEndsInErrorExpanding() throws Exception {
        InetSocketAddress closed;
        // Binds a free port and closes it at once, so connecting to it finds no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = new InetSocketAddress("127.0.0.1", socket.getLocalPort());
        }
        // The system selector is restored first because proxyTo saves the current default;
        // otherwise tearDown would restore the selector that routes to the server.
        ProxySelector.setDefault(systemProxy);
        proxyTo(closed);

        // The failure status follows EXPANDING directly, with no EXPANDED or SAVING.
        assertEquals(List.of(PlaylistStatus.EXPANDING, PlaylistStatus.ERROR_EXPANDING), run(expandIntent()));
        // The ERROR broadcast reaches the receiver only once the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("ERROR_EXPANDING"), errors);
        // No file is written when expansion fails.
        assertFalse(new File(phone.app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelDuringExpansionEndsInCancelledExpanding() throws Exception {
        hold = new CountDownLatch(1);
        Intent expand = expandIntent();
        Audio460555_PlaylistManager manager = Robolectric.buildIntentService(Audio460555_PlaylistManager.class, expand).create().get();
        // onHandleIntent runs on its own thread, so this thread can send the cancel while the
        // download is blocked.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        // Waits until the request has reached the server, then a little longer so the client is
        // reading the partial body.
        while (fetches.get() == 0)
            Thread.sleep(10);
        Thread.sleep(100);

        // The cancel goes straight to the same instance through onStartCommand while
        // onHandleIntent is still running on the worker thread.
        manager.onStartCommand(new Intent(PM + "action.CANCEL", null, phone.app, Audio460555_PlaylistManager.class), 0, 2);
        // Waits up to 10 s; the latch stays closed until after this, so the server has not
        // finished the response while the worker is awaited.
        worker.join(10000);
        // Releases the server thread whether or not the worker ended.
        hold.countDown();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio460555_PlaylistManager.getStatus(phone.app));
        assertFalse(new File(phone.app.getFilesDir(), FILE).exists());
    }

    @Test
    public void expandAfterCancelReportsOnlyTheCancel() {
        Intent expand = expandIntent();
        Audio460555_PlaylistManager manager = Robolectric.buildIntentService(Audio460555_PlaylistManager.class, expand).create().get();
        // The cancel arrives, with start id 1, before any intent is handled.
        manager.onStartCommand(new Intent(PM + "action.CANCEL", null, phone.app, Audio460555_PlaylistManager.class), 0, 1);
        // The expansion that follows is handled on this thread and must stop before fetching.
        manager.onHandleIntent(expand);
        ShadowLooper.idleMainLooper();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio460555_PlaylistManager.getStatus(phone.app));
        // Exactly one ERROR broadcast is sent, and it carries the cancel status.
        assertEquals(List.of("CANCELLED_EXPANDING"), errors);
        assertEquals(0, fetches.get());
    }

    @Test
    public void feedScreenOpensFromTheLauncherWithTheExpandedRows() throws Exception {
        // Without a saved playlist for the feed screen, opening it has to expand the feed.
        phone.app.deleteFile("Audio460560_playlist.json");
        Activity screen = phone.open(phone.launcher(), "Audio460560");
        // Delivers any service starts posted after open() returned.
        phone.deliver();

        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Two asset rows plus the two feed items.
        assertEquals(4, rows.getAdapter().getItemCount());
        TextView title = rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_title);
        assertEquals("Episode One", title.getText().toString());
        assertTrue(new File(phone.app.getFilesDir(), "Audio460560_playlist.json").exists());

        // Position 1 is the second asset row, "Soft Chime".
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Delivers the service start the tap made, so the audio service begins playing.
        phone.deliver();
        assertTrue(phone.audio.isPlaying());
        assertEquals("Soft Chime", phone.audio.getNowPlayingText());
    }

    @Test
    public void feedScreenRecreatedWhileGettingTrackInfoShowsTheInfo() throws Exception {
        phone.app.deleteFile("Audio460560_playlist.json");
        ActivityController<Audio460560> controller = Robolectric.buildActivity(Audio460560.class,
                new Intent(phone.app, Audio460560.class)).setup();
        phone.deliver();
        RecyclerView rows = controller.get().findViewById(R.id.recycler);
        // Starts getting track info for the first row through its context menu.
        phone.contextMenu(rows.findViewHolderForAdapterPosition(0).itemView, R.string.audio_context_menu_track_info);

        // The activity is recreated while the info load is running; the new instance must still
        // show the result.
        Audio460560 again = controller.recreate().get();
        // Android prepares the restored progress dialog before the saved playlist is loaded again.
        again.onPrepareDialog(3, new ProgressDialog(again));
        // Waits up to 20 s for the new activity's info task; a timeout or an exception fails the
        // test.
        again.infoLoadTask.get(20, TimeUnit.SECONDS);
        // Runs the task's main-thread work so the dialog is filled before it is read.
        ShadowLooper.idleMainLooper();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        // Position 0 is the first asset row, "Bright Bell".
        assertEquals("Bright Bell", title.getText().toString());
    }
}
