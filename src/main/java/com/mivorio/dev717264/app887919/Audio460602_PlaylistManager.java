/*
 * Runs load, expand and save requests for a single playlist one at a time on the IntentService
 * worker thread. The current playlist is kept in a static field that later requests and other code
 * share. Expand and save both work on that playlist, so a load, or a call to setLoadedPlaylist,
 * must happen before either of them. Every status change is written to SharedPreferences, which
 * lets the static helpers report progress from any context. Results go out as local broadcasts.
 * Cancel requests are handled on the main thread in onStartCommand, which sets flags that the
 * worker checks.
 */
package com.mivorio.dev717264.app887919;

import android.app.AlarmManager;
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio460602_PlaylistManager extends IntentService {

    /**
     * Prefix for the broadcast and action strings below; the static field initializers call it
     * while the class initializes.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460602.PlaylistManager.";
    }

    /**
     * Action names of the local broadcasts; each one is sent with CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";
    /**
     * A cancel request takes effect in onStartCommand; onHandleIntent does nothing with it.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the single "STATUS" key read by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460602.PlaylistManager";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; the broadcasts read it for EXTRA_STATUS, so setStatus
     * must run before any broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single intent and a single service instance; expand and save read
     * it, and load and expand replace it.
     */
    private static Playlist loadedPlaylist;

    public Audio460602_PlaylistManager() {
        super("Audio460602_PlaylistManager");
    }

    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460602_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 disables the staleness check
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and is fresh enough;
     * otherwise it returns null and sets the status. A cancelled load leaves the status unchanged
     * so the caller can report CANCELLED_LOADING. For example, with maxAge 86400000 and a
     * timestamp two days old, age is 172800000, which is greater than maxAge, so the status is
     * STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null)
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale; a
                    // maxAge of 0 or less skips the check.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return result;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast; only
     * a successful write sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
            setStatusAndBroadcastError(PlaylistStatus.ERROR_SAVING, filename);
        else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the field means onDestroy sees it, and onDestroy does
            // not cancel the loader while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatusAndBroadcastError(PlaylistStatus.ERROR_SAVING, filename);
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every change is committed synchronously to preferences, so readStatus sees it as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void setStatusAndBroadcastError(PlaylistStatus status, String filename) {
        setStatus(status);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so the caller sets it first, as setStatusAndBroadcastError
        // does.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, not the in-memory field, so they work without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but not while a save is in progress; an
        // active expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents to this method in order, one at a time, on its
        // worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action) ) {
                // LOADING is persisted before the work starts so that isLoadingOrExpanding reports
                // true during the load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; newLoadIntent passes
                // 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	                    // Checked before the null result, because a cancelled load also returns
	                    // null.
	                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                        setStatusAndBroadcastError(PlaylistStatus.CANCELLED_LOADING, filename);
                    else if (playlist == null) {
	                    // Broadcast the status of the failed load
	                    Intent broadcast = new Intent();
	                    broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Status as set by loadPlaylist, for example STALE, NOT_FOUND or
	                    // ERROR_LOADING.
	                    broadcast.putExtra(EXTRA_STATUS, status.name());
	                    broadcast.putExtra(EXTRA_FILENAME, filename);
	                    broadcastManager.sendBroadcast(broadcast);
	                }
	                else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers that call
						// getLoadedPlaylist get this playlist.
						loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else
                    setStatusAndBroadcastError(PlaylistStatus.ERROR_LOADING, filename);
            } else if (ACTION_EXPAND.equals(action) ) {
                // Expanding requires a playlist from an earlier load, which it reads from
                // loadedPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist == null)
                    setStatusAndBroadcastError(PlaylistStatus.ERROR_EXPANDING, null);
                else {
                    String playlistId = playlist.id;
                    // Each resource id must name a string array; an id of 0 from a missing extra
                    // makes getStringArray throw.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag is set and the filename is not empty; a null
                    // filename passes this check but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
	                // A cancel that arrived before this step returns early and never creates an
	                // expander.
	                if (cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlist.id);
		                return;
	                } else {
						Resources resources = getResources();
						if (resources != null) {
			                // The expander takes the id and name, copies the source playlist's
			                // metadata, expands the four arrays together and then builds the new
			                // playlist.
			                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			                if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
							    String[] titles = resources.getStringArray(titlesResId);
							    String[] descriptions = resources.getStringArray(descriptionsResId);
							    String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
							    expander.genre = playlist.genre;
			                    expanded = expander.expand( files, titles, descriptions, trackTypes).build();
			                }
		                }
	                }
	                // Cancellation takes priority over a null result, so a cancelled expand is
	                // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
	                if (expander != null && expander.isCancelled()) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlistId);
	                } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

	                    // AudioService receives the playlist as it was before expansion, not the
	                    // expanded one.
	                    AudioService.onPlaylistExpanded(playlist);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist replaces the stored one before the broadcast,
	                        // and the save below writes it.
	                        loadedPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action) ) {
                // Saves whatever loadedPlaylist holds at this moment, which may be null if nothing
                // was loaded.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action) ) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply the playlist that expand and save use, without a load.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio460602_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
}
