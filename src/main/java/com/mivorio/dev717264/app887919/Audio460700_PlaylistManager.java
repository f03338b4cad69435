/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on the worker thread in onHandleIntent, while CANCEL is acted on at once in onStartCommand by
 * flagging the volatile cancelled, loader and builder fields. Each step records its progress
 * through setStatus, which also writes the status to private SharedPreferences so that the static
 * readStatus, isLoading, isSaving and isExpanding can query it from any ContextWrapper. Results go
 * out as LocalBroadcastManager broadcasts. The static lastPlaylist links the actions: a successful
 * LOAD or EXPAND replaces it, and EXPAND and SAVE act on whatever it holds, so they need an
 * earlier LOAD or setCurrentPlaylist call.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is responsible for loading a playlist into memory or saving
 * it to a file.  It can also generate the items of a playlist from
 * string array resources.
 */
public class Audio460700_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance for as long as the process lives; it is written
     * by a successful LOAD or EXPAND and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist lastPlaylist = null;

    private static final String AUDIO_PACKAGE = "com.mivorio.dev717264.app887919";

    /**
     * Every action and broadcast name starts with the string getActionPrefix returns, so receivers
     * can build the broadcast names from that prefix.
     */
    private static final String ACTION_LOAD =
            AUDIO_PACKAGE + ".Audio460700.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            AUDIO_PACKAGE + ".Audio460700.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            AUDIO_PACKAGE + ".Audio460700.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            AUDIO_PACKAGE + ".Audio460700.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED =
            AUDIO_PACKAGE + ".Audio460700.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            AUDIO_PACKAGE + ".Audio460700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            AUDIO_PACKAGE + ".Audio460700.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            AUDIO_PACKAGE + ".Audio460700.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            AUDIO_PACKAGE + ".Audio460700.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, without the Audio460700 part.
     */
    private static final String EXTRA_FILENAME =
            AUDIO_PACKAGE + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            AUDIO_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            AUDIO_PACKAGE + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            AUDIO_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            AUDIO_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            AUDIO_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            AUDIO_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            AUDIO_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            AUDIO_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours; it applies only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written on the worker thread and read in onDestroy and broadcastError; the persisted copy in
     * preferences is what the static status queries read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460700_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness test, so a file of any age is read
        // as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Return the current status of the playlist state machine.
     *
     * @return the playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                AUDIO_PACKAGE + ".Audio460700.PlaylistManager",
                Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN; a stored name that is not a PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains("STATUS")) {
            rv = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return rv;
    }

    /**
     * Write a playlist status preference to a private shared preferences file.
     *
     * @param key the status preferences key
     * @param value the playlist status
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(AUDIO_PACKAGE + ".Audio460700.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * Set the playlist status.
     *
     * @param status the playlist status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Return whether the state machine is currently expanding a playlist.
     *
     * @return true if the playlist is expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus st = readStatus(ctx);
        return (st == PlaylistStatus.EXPANDING);
    }

    /**
     * Return whether the state machine is currently loading or expanding a playlist.
     *
     * @return true if the playlist is loading or expanding, false otherwise
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus st = readStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
        // report true.
        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    /**
     * Return whether the state machine is currently saving or expanding a playlist.
     *
     * @return true if the playlist is saving or expanding, false otherwise
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus st = readStatus(ctx);
        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }

    /**
     * Return the package name prefix to use in intent actions.
     *
     * @return the intent prefix
     */
    public static String getActionPrefix() {
        return AUDIO_PACKAGE + ".Audio460700.PlaylistManager.";
    }

    public Audio460700_PlaylistManager() {
        super("Audio460700_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All the broadcast helpers use this manager, so they rely on onCreate having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created by savePlaylist is left running while the status is SAVING, so leaving
        // the service does not mark a save in progress as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename skips loading and reports ERROR_LOADING through an
                // ACTION_ERROR broadcast.
                if (filename != null && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the result, so a load cancelled while running
                    // reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Playlist loaded successfully; broadcast a message.
                        if (playlist != null) {
                            Intent newintent = new Intent();
                            newintent.setAction(ACTION_PLAYLIST_LOADED);
                            newintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is replaced before sending so a receiver calling
                            // getCurrentPlaylist sees the new playlist; the status is already
                            // FRESH from loadPlaylist.
                            lastPlaylist = playlist;
                            newintent.putExtra(EXTRA_FILENAME, filename);
                            newintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(newintent);
                        }
                    } else {
                        // Failed to load playlist.
                        Intent newintent = new Intent();
                        newintent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        newintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                        newintent.putExtra(EXTRA_STATUS, status.name());
                        newintent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(newintent);
                    }
                } else {
                    // Playlist loading error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int resFilenames = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int resTitles = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int resDescriptions = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resTypes = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the save flag set savePlaylist
                    // then reports ERROR_SAVING; an empty filename turns saving off.
                    boolean save = (!("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source playlist's id and name, then
                            // copies its title, description and transition type before expanding
                            // the four resource arrays.
                            builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (builder != null) {
                                String[] files = res.getStringArray(resFilenames);
                                String[] titles = res.getStringArray(resTitles);
                                String[] descriptions = res.getStringArray(resDescriptions);
                                String[] types = res.getStringArray(resTypes);
                                builder.title = playlist.title;
                                builder.description = playlist.description;
                                builder.description = playlist.description;
                                builder.transitionType = playlist.transitionType;
                                expanded = builder.expand(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // Cancellation via onStartCommand is tested before success, so a cancelled
                    // expansion never broadcasts PLAYLIST_EXPANDED.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expanded != null) {
                            // Playlist expanded successfully; broadcast a message.
                            Intent newintent = new Intent();
                            newintent.setAction(ACTION_PLAYLIST_EXPANDED);
                            newintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing lastPlaylist means a later SAVE intent writes the expanded
                            // playlist rather than the source one.
                            lastPlaylist = expanded;
                            newintent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(newintent);
                        }

                        if (save) {
                            // Saving runs after the broadcast, taking the status from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }

                    } else {
                        // Failed to expand playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Playlist expansion error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds; with no current playlist or filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist,filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service triggers onDestroy, which also cancels any pending or
                // running loader or builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so a receiver must allow for either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent newintent = new Intent();
        newintent.setAction(ACTION_ERROR);
        newintent.addCategory(Intent.CATEGORY_DEFAULT);
        newintent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            newintent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(newintent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent newintent = new Intent();
        newintent.setAction(ACTION_PLAYLIST_SAVED);
        newintent.addCategory(Intent.CATEGORY_DEFAULT);
        newintent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(newintent);
    }

    /**
     * Load a playlist.
     *
     * @param filename the playlist file name
     * @param maxAgeMillis the maximum age in milliseconds of the playlist file
     *     before it is deemed stale
     *
     * @return the playlist if it was loaded, null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist rv = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured against the start of
                // the load.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    // Example: with the default 86400000 and a file timestamp 3600000 ms before
                    // the load began, age is 3600000 and the playlist is FRESH; a timestamp
                    // 90000000 ms back or one in the future (negative age) gives STALE and a null
                    // result.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        rv = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(rv);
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
        return rv;
    }

    /**
     * Save a playlist.
     *
     * @param playlist the playlist to save
     * @param filename the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL arriving during the save marks this save
            // loader as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                boolean success = false;
                try {
                    loader.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
                // The flag keeps SAVED and its broadcast from being sent after the catch block has
                // already reported ERROR_SAVING.
                if (success) {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            }
        }
    }
}
