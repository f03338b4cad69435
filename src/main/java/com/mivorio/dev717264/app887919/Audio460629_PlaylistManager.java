/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in the static currentPlaylist, and reports each outcome as a local broadcast.
 * Every phase change goes through setStatus, which updates the volatile status field and commits
 * its enum name to private SharedPreferences, so readStatus and the is* helpers can query the
 * phase from other components. Expand works from currentPlaylist, so a load or setCurrentPlaylist
 * must come first, and expand can chain into a save. Cancel requests are handled on the main
 * thread in onStartCommand, which flags the loader and expander; onHandleIntent checks those flags
 * once the blocking work returns.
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

public class Audio460629_PlaylistManager extends IntentService {

    /**
     * Shared prefix for both the preferences file name and getPrefix, so the two stay in step.
     */
    private static final String PREF_FIRST_CHAR = "com.mivorio.dev717264.app887919.Audio460629.";
    private static final String PREFS_NAME = PREF_FIRST_CHAR + "PlaylistManager";

    /**
     * Key of the status entry in the PREFS_NAME file; putStatus writes it and readStatus reads it
     * back.
     */
    private static final String STATUS_KEY = "STATUS";

    // Intent actions
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460629.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460629.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460629.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460629.PlaylistManager.action.CANCEL";

    // Intent extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460629.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460629.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460629.PlaylistManager.broadcast.ERROR";

    private LocalBroadcastManager mBroadcastManager;

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    // Cancellation
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the phase; setStatus also persists it, and broadcastError reads this field
     * for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio460629_PlaylistManager() {
        super("Audio460629_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Cancels any loading or expanding still in progress.
     *
     * @see android.app.Service#onDestroy()
     */
	@Override
	public void onDestroy() {
        // The loader field is also reused by savePlaylist, so while status is SAVING it is left
        // alone and a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must act here rather than in onHandleIntent, which runs queued intents one at a
        // time and would only reach it after the current load or expand had finished.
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
        // The cancel intent is still queued by super, and when onHandleIntent reaches it, the
        // ACTION_CANCEL branch ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the status unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the work starts, so isLoadingOrExpanding reports true for the whole
                // time the loader runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A playlist is considered to be "fresh" if it is less than a day old.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist newPlaylist = null;
                // A missing or empty filename fails before any loader is created, so the broadcast
                // carries ERROR_LOADING and no filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation only sets flags, so it is checked after loadPlaylist returns;
                    // even a playlist that was read in full is dropped and reported as
                    // CANCELLED_LOADING.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null playlist can mean STALE, NOT_FOUND or ERROR_LOADING, so the status
                    // extra tells receivers which case occurred.
                    if (newPlaylist == null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        if (newPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = newPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            mBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    // A missing resource ID stays 0, and getStringArray(0) then throws
                    // Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean save =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resource work, so a cancel that arrived earlier skips the
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the volatile field before expand runs, so onStartCommand
                            // or onDestroy can cancel it from the main thread.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copying the old playlist's metadata onto the expander lets the
                                // built playlist keep its author, link, description and image.
                                expander.author = oldPlaylist.author;
                                expander.link = oldPlaylist.link;
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a result: if the expander was cancelled, any playlist
                    // it built is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist here, before currentPlaylist is
                        // replaced with the expanded one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            mBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves
                        // from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (save) {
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
            } else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null, savePlaylist skips the write and reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
    }

	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
    }

    /**
     * Unlike PREFS_NAME, this ends with a dot, e.g.
     * "com.mivorio.dev717264.app887919.Audio460629.PlaylistManager.".
     */
    public static String getPrefix() {
        // Returns "com.mivorio.dev717264.app887919.Audio460629.PlaylistManager.", which is
        // PREF_FIRST_CHAR followed by "PlaylistManager.".
        return PREF_FIRST_CHAR + "PlaylistManager.";
    }

	/** Save the given playlist into the given file.
	 */
    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to the ERROR_SAVING broadcast
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
		    // Saving reuses the loader field, which is why onDestroy checks for SAVING before
		    // cancelling it.
		    loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here means the error lines below run only for rejected input or an
                // IOException.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist ID are added only when non-null, and the status name comes from the
     * field, so callers set the status first to report the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The field and the preferences entry always get the same value, so in-process and persisted
     * readers agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
	    status = newStatus;
	    putStatus(STATUS_KEY, newStatus);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences savedValues = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /** Load a fresh playlist from the given file.
     *
     * @param filename  file to load the playlist from.
     * @param maxAge    maximum allowable age of the playlist in milliseconds.
     * @return new playlist or null if none loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        // A new loader replaces the field on each load, so a cancel always targets the current
        // read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so time spent loading does not count toward
                // the playlist's age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read leaves the status at LOADING and returns null; a failed read
                // sets ERROR_LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Make sure file is not too old
                    long age = timeNow - loader.timestamp;
                    // With maxAge 86400000 and a timestamp 25 hours old, age is 90000000, which
                    // exceeds maxAge, so the status is STALE and null is returned; a future
                    // timestamp (negative age) is also treated as stale, and maxAge ≤ 0 skips the
                    // check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /** Read the status of the playlist manager and return it, or PlaylistStatus.UNKNOWN
     * if none can be found.
     * This method reads the info from the PREFS_NAME settings.
     *
     * @param context   context to read info from
     * @return          PlaylistStatus of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences savedValues = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (savedValues != null && savedValues.contains(STATUS_KEY)) {
            // putStatus stores enum names, which valueOf maps back; contains() guards the case
            // where nothing has been written yet.
            result = PlaylistStatus.valueOf(savedValues.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /** Read the status of the playlist manager and check whether it is expanding.
     *
     * @param context   context to read info from
     * @return          true only if status is PlaylistStatus.EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Read the status of the playlist manager and check whether it is loading or expanding.
     *
     * @param context   context to read info from
     * @return          true only if status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Read the status of the playlist manager and check whether it is saving or expanding.
     *
     * @param context   context to read info from
     * @return          true only if status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service that the caller passes to
     * startService.
     */
    static Intent createLoadIntent(Context context, String mPlaylistFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio460629_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, mPlaylistFilename);
        // Zero disables the staleness check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

}
