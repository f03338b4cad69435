/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Each step records a PlaylistStatus in a volatile field
 * and in private shared preferences, so other components can poll it through readStatus and the is
 * helpers. Results go out as local broadcasts carrying the filename, the playlist id or the status
 * name. A loaded or expanded playlist is kept in the static currentPlaylist, which expand and save
 * then read, so a load or setCurrentPlaylist must come first. A cancel intent is caught in
 * onStartCommand and flags the running loader or expander.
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

public class Audio460798_PlaylistManager extends IntentService {
    /**
     * Action strings matched in onHandleIntent; ACTION_CANCEL is also checked in onStartCommand
     * before the intent is queued.
     */
    final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460798.PlaylistManager.action.LOAD";
    final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460798.PlaylistManager.action.EXPAND";
    final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460798.PlaylistManager.action.SAVE";
    final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460798.PlaylistManager.action.CANCEL";
    final static String mPrefsName = "com.mivorio.dev717264.app887919.Audio460798.PlaylistManager";
    final static String mKeyPrefix = mPrefsName + ".";
    /**
     * Preference key under which setStatus stores the status enum's name.
     */
    final static String KEY_STATUS = "STATUS";
    final static String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty; shared by the actions and by callers of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public static String getKeyPrefix() {
        return mKeyPrefix;
    }

    public Audio460798_PlaylistManager() {
        super("Audio460798_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Same action string as ACTION_LOAD, so onHandleIntent takes the load branch.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460798.PlaylistManager.action.LOAD", null,
            context, Audio460798_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check and accept a saved playlist of any
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts both as loading and as saving, since an expand may end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(mPrefsName, MODE_PRIVATE);
        // With no stored status yet, for example before any request has run, the result stays
        // UNKNOWN.
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the one savePlaylist set up, so it is not flagged;
        // otherwise an unfinished load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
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
                // Without the extra, playlists older than 24 hours (86,400,000 ms) count as stale;
                // createLoadIntent passes 0 to turn that off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and no load is tried.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                // A cancel can show up through the flag, the loader or the expander; any of them
                // turns the result into CANCELLED_LOADING, even when a playlist was read.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist == null) {
                        // Broadcast that the playlist could not be loaded so the
                        // UI can react to it
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.mivorio.dev717264.app887919.Audio460798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                    if (playlist != null) {
                        // Broadcast that the playlist has loaded
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.mivorio.dev717264.app887919.Audio460798.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever a load or setCurrentPlaylist left in
                // currentPlaylist.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                final String oldId = playlist.id;
                final int fileArray = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int nameArray = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int artistArray = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeArray = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename gets through
                // here and is turned into ERROR_SAVING by savePlaylist.
                boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                // A cancel that arrived before this point stops the work before any resources are
                // read.
                if (cancelled) {
                    // Stop Now
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so onStartCommand or onDestroy can cancel it during
                        // expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            // Each resource id from the intent names a string array; all four go
                            // to expand in the order files, titles, descriptions, track types.
                            String[] files = resources.getStringArray(fileArray);
                            String[] titles = resources.getStringArray(nameArray);
                            String[] descriptions = resources.getStringArray(artistArray);
                            String[] trackTypes = resources.getStringArray(trackTypeArray);
                            // Index, shuffle, repeat and position are carried into the expander
                            // before expanding, so build receives the current playback state.
                            expander.currentIndex = playlist.getCurrentIndex();
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.position = playlist.position;
                            Playlist.PlaylistExpander creator = expander.expand(files, titles, descriptions, trackTypes);
                            newPlaylist = creator.build();
                        }
                    }
                }
                // Cancellation wins over a built playlist: the new one is dropped and
                // currentPlaylist keeps the old one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // oldId is sent so the error names the playlist that was being expanded.
                    sendError(null, oldId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast that the playlist has been expanded
                    if (newPlaylist != null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.mivorio.dev717264.app887919.Audio460798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so the id sent matches what
                        // getCurrentPlaylist returns.
                        currentPlaylist = newPlaylist;
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                    // The save runs after EXPANDED and the broadcast, moving the status on to
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (doSave) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, oldId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a missing playlist or filename becomes
                // ERROR_SAVING inside savePlaylist.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent takes intents one at a
        // time, so a queued cancel would only run after the work it should stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Every intent, cancel included, is still queued; the cancel branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus aStatus) {
        // The field feeds sendError and the broadcasts; the preference copy is what readStatus
        // sees from other components.
        status = aStatus;
        saveStatus(KEY_STATUS, aStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(mPrefsName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is updated before the next
                // step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Reads status at send time, so callers set the error status first; extra is sent as the
     * playlist id.
     */
    private void sendError(String filename, String extra) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev717264.app887919.Audio460798.PlaylistManager.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (extra != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, extra);
        }
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void sendPlaylistSaved(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev717264.app887919.Audio460798.PlaylistManager.broadcast.PLAYLIST_SAVED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the moment loading began, against the loader's timestamp.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = startTime - loader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp two hours before startTime give
                    // age 7,200,000, so the playlist is FRESH; a timestamp after startTime gives a
                    // negative age and STALE unless maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its supertype, so a missing file is told apart as
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping this playlist; onDestroy leaves it alone
            // while SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }
}
