/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL intents. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so other components can query progress
 * through readStatus, isLoading and isSaving without binding. Results go out as local broadcasts,
 * and the current playlist is kept in a static field. EXPAND and SAVE work on that static
 * playlist, so a LOAD (or setLoadedPlaylist) has to come first. CANCEL is acted on from
 * onStartCommand on the main thread, which flags the loader and expander that the worker thread is
 * using.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460801_PlaylistManager extends IntentService {

    /**
     * Request actions matched in onHandleIntent; CANCEL is also checked earlier in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460801.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460801.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460801.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460801.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras put on outgoing broadcasts: STATUS carries a PlaylistStatus name and PLAYLIST_ID the
     * playlist's id.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private static final String ACTION_LOADED = "com.mivorio.dev717264.app887919.Audio460801.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVED = "com.mivorio.dev717264.app887919.Audio460801.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_EXPANDED = "com.mivorio.dev717264.app887919.Audio460801.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev717264.app887919.Audio460801.PlaylistManager.broadcast.ERROR";

    /**
     * Private preferences file where setStatus stores the status name under the STATUS key.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev717264.app887919.Audio460801.PlaylistManager";
    private static final String PREFERENCES_EXTRA_STATUS = "STATUS";

    /**
     * Default maximum file age for LOAD when the intent has no max-age extra: 24 * 60 * 60 * 1000
     * = 86,400,000 ms.
     */
    private static final int FILE_LOAD_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static, so the playlist outlives a single service instance and is shared with
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are volatile because the worker thread in onHandleIntent writes them while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio460801_PlaylistManager() {
        super("Audio460801_PlaylistManager");
    }

    /**
     * Creates an intent for this service that loads the given playlist file regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460801_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Any value of zero or less makes loadPlaylist skip the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L /* Force reload from file */);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or failed. In the cancelled case the status is left as the caller set it, which is LOADING;
     * a failed load gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load runs, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                    && !loader.hasFailed()) {
                    // Example: with the default limit of 86,400,000, a file stamped 2 hours
                    // earlier has age 7,200,000 and is read as FRESH, while one stamped 25 hours
                    // earlier has age 90,000,000 and becomes STALE; a negative age (a stamp in the
                    // future) is also STALE.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0
                        || (age >= 0
                            && age <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends its LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the last status any instance stored; if nothing has been stored yet, the result is
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null
                && settings.contains(PREFERENCES_EXTRA_STATUS)) {
            // valueOf throws for a string that is not a constant name, but saveStatus only ever
            // writes status.name().
            status = PlaylistStatus.valueOf(settings.getString(PREFERENCES_EXTRA_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPreferencesName() {
        return "com.mivorio.dev717264.app887919.Audio460801.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING, before
        // SAVING is recorded.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field is replaced, so onDestroy and onStartCommand see the saving loader from
        // here on.
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                // The error broadcast has a filename but no playlist id.
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first because broadcastError reads this.status, and it is then persisted
     * for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCES_EXTRA_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcast that this playlist was saved
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast the current status as an error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status tells the receiver which failure or cancellation happened, for example
        // ERROR_SAVING or CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Expansion counts as both loading and saving: isLoading and isSaving also return true for
        // EXPANDING.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static  boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, and onCreate runs before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING; otherwise a running or pending loader
        // is marked cancelled, as is the expander.
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isRunning()
                || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
            && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first so isLoading is true for the whole load, including the
                // empty-filename error path.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The int default is widened to long; an explicit value of 0 disables the age
                // limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FILE_LOAD_MAX_AGE_MILLISECS);
                if (filename != null
                        && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation wins over the result: even a playlist that was read, with
                    // FRESH already stored, ends as CANCELLED_LOADING.
                    if (cancelled
                        || (loader != null
                            && loader.isCancelled())
                        || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast that this playlist was loaded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is only replaced on success, so a failed load keeps
                            // the previous playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast that we couldn't load this playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion starts from the playlist kept by an earlier LOAD or setLoadedPlaylist;
                // if there is none, the outer else reports ERROR_EXPANDING with no id.
                Playlist expandedPlaylist = loadedPlaylist;

                if (expandedPlaylist != null) {
                    final String playlistId = expandedPlaylist.id;
                    // All four string-array resource ids must be supplied; a missing extra leaves
                    // the id at 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still lets the flag be true, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This checks a CANCEL received before this intent started, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylist.id);
                        return;
                    } else if (expandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and title, and the lines below copy the
                            // remaining metadata, so the built playlist carries the same header as
                            // the source.
                            expander = new PlaylistExpander(expandedPlaylist.id, expandedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = expandedPlaylist.description;
                                expander.copyright = expandedPlaylist.copyright;
                                expander.author = expandedPlaylist.author;
                                expander.imageUrl = expandedPlaylist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes priority over any playlist it still built.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion;
                        // loadedPlaylist is replaced by the built result just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast that this playlist was expanded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status goes on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on success and goes to ERROR_SAVING at once if
                // nothing is loaded or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf asks the system to stop the service, which leads to onDestroy; the
                // super call still queues this intent, and onHandleIntent ignores it.
                stopSelf();
            }
        }

        // The return value comes from IntentService unchanged.
        return super.onStartCommand(intent, flags, startId);
    }
}
