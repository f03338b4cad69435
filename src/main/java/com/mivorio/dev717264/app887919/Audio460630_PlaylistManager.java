/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action in onHandleIntent. Each step records a PlaylistStatus in the status
 * field and in private shared preferences through setStatus, so other components can read it with
 * readStatus, isLoading, isSaving and isExpanding. Results go out as local broadcasts with
 * filename, playlist id or status-name extras. A loaded or expanded playlist is stored in the
 * static currentPlaylist, which later expand and save requests read. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the loader or expander the worker may be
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio460630_PlaylistManager extends IntentService {

    /**
     * Private preferences file that holds the last status; readStatus and saveStatusPref must use
     * this same name.
     */
    public static final String PREFS_FILENAME = "com.mivorio.dev717264.app887919.Audio460630.PlaylistManager";
    /**
     * Key under which the status is stored as the enum constant's name.
     */
    public static final String PREFS_VALUE_STATUS = "STATUS";

    /**
     * Request actions checked by onHandleIntent, and by onStartCommand for CANCEL.
     */
    public static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.action.LOAD";
    public static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.action.SAVE";
    public static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.action.EXPAND";
    public static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.action.CANCEL";
    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys shared by request intents and result broadcasts; they use a shorter prefix than
     * the actions, so getPrefix does not match them.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; if the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance within the process; it is written only
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the most recent loader and expander so a cancel from the main thread can reach the
     * object the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; read after a load and before an expansion.
     */
    private volatile boolean cancelled;


    public Audio460630_PlaylistManager() {
        // The string passed to super names the IntentService worker thread.
        super("Audio460630_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio460630_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        // An explicit 0 disables the age check; without it, onHandleIntent would apply its one-day
        // default.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only if the file loads and is fresh enough; otherwise returns null and
     * leaves status at STALE, NOT_FOUND or ERROR_LOADING. The new loader is stored in the loader
     * field before use so onStartCommand can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before the load, so the age counts from when loading
                // starts, not from when a slow read ends.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING and returns null; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before now,
                    // the age exceeds the limit and the result is STALE without reading. A
                    // timestamp in the future gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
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
     * Returns UNKNOWN when nothing has been stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFS_VALUE_STATUS)) {
                // The default value is never used, because contains has already confirmed the key
                // exists.
                String statusName = prefs.getString(PREFS_VALUE_STATUS, PlaylistStatus.UNKNOWN.name());

                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }

    /**
     * Equals PREFS_FILENAME plus a dot, which is also the leading part of every action string.
     */
    public static String getPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a loader stored in the loader field, so a
     * CANCEL can still flag it during the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid arguments or when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the status extras in broadcasts; the preference lets readStatus see the
     * value from outside this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREFS_VALUE_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();

        result.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);

        result.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(result);
    }

    private void saveStatusPref(String prefName, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status-name extra carries the reason; filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();

        result.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);

        // This reads the current status, so every caller sets the failure status before calling.
        result.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());

        if (filename != null) {
            result.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(result);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // Only EXPANDING counts here.
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading, as well as LOADING.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as saving, because an expansion can end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this being set; onHandleIntent runs only after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone while status is SAVING, so destroying the service
        // does not cancel a write in progress. A pending or running expander is cancelled either
        // way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // Cancellation is done by writing the loader state directly; the loader has no
                    // cancel method in this code.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns,
     * IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), used when the
                // extra is absent.
                long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // Status has already moved to LOADING, and is replaced with ERROR_LOADING before
                // the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // This also checks for an expander left cancelled by an earlier request in the
                // same instance; any of the three flags turns the result into CANCELLED_LOADING.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent result = new Intent();

                    result.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);

                    result.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                    result.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(result);
                } else {
                    if (playlist != null) {
                        Intent result = new Intent();

                        result.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is stored before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        setCurrentPlaylist(playlist);
                        result.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                        result.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(result);
                    }
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist stored by the last load or expand. With none
                // stored, it fails with ERROR_EXPANDING and an error broadcast with no extras.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing resource id defaults to 0, which is not a valid id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it, so status
                    // ends at ERROR_SAVING after a successful expansion.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander receives the id and name here; author, image,
                            // description and genre are copied after the arrays are read.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.genre = playlist.genre;

                                // The four arrays are passed in the same order; build produces the
                                // new Playlist stored as the current one below.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand takes priority over any playlist that
                    // was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent result = new Intent();

                            result.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one before the broadcast
                            // and before the optional save, which writes the same object.
                            setCurrentPlaylist(expandedPlaylist);
                            result.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(result);
                        }

                        // In this case status moves from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // This saves whatever playlist is currently stored; savePlaylist sets SAVING again
                // and handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the service to stop; onDestroy then cancels any expander that is
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
