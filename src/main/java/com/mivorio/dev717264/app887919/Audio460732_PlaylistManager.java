/*
 * Loads, expands and saves a playlist on a background worker, one request at a time, and reports
 * each outcome by local broadcast. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll progress through the static status queries. The
 * playlist lives in a static field: a successful load or expand stores it there, and later expand
 * and save requests read it, so a load must succeed first. Cancel requests are handled on the main
 * thread in onStartCommand by flagging the running loader or expander, and the worker checks those
 * flags after each step.
 */
package com.mivorio.dev717264.app887919;

import static com.mivorio.dev717264.app887919.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460732_PlaylistManager extends IntentService {

    private static final String PACKAGE = "com.mivorio.dev717264.app887919";

	/**
	 * SharedPreferences file that holds the status under the key STATUS; getStatus reads it
	 * statically, so callers need no binding to the service.
	 */
	public static final String PREFS_NAME = PACKAGE+".Audio460732.PlaylistManager";

    private static final String STATUS = "STATUS";

	public static final String ACTION_LOAD = PACKAGE+".Audio460732.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND = PACKAGE+".Audio460732.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE = PACKAGE+".Audio460732.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = PACKAGE+".Audio460732.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = PACKAGE+".PlaylistManager.extra.FILENAME";

    public static final String EXTRA_STATUS = PACKAGE+".PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = PACKAGE+".PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE+".PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = PACKAGE+".PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = PACKAGE+".PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE+".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE+".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE+".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a load intent lacks EXTRA_MAX_AGE_MILLISECS; 24*60*60*1000 = 86,400,000 ms.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000; // 1 Day

    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE+".Audio460732.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE+".Audio460732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE+".Audio460732.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE+".Audio460732.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = PACKAGE+".Audio460732.PlaylistManager.broadcast.ERROR";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true until this instance is destroyed.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last status written to preferences; the error and not-loaded broadcasts send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue is empty and later EXPAND or SAVE intents may run in a new instance.
     */
    private static Playlist playlist;

    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while the
     * worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public Audio460732_PlaylistManager() {
        super("Audio460732_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460732_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}


    /**
     * Returns the read playlist, or null when loading was cancelled, failed, was stale or found no
     * file; the status tells which, except that a cancel leaves LOADING and the caller detects it
     * through loader.isCancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured against the start of
                // the load.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // Cancelled - Bail out now
                    return null;
                }
                if (loader.hasFailed()) {
                    // Error - Bail out now
                    setStatus(ERROR_LOADING);
                    return null;
                }

                long age = currentTime - loader.timestamp;

                // A timestamp in the future (negative age) also counts as stale; for example, with
                // maxAge 86,400,000 and a file stamped 90,000,000 ms before the load, age exceeds
                // maxAge and STALE is set.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(STALE);
                    return null;
                }

                // Load the playlist
                result = loader.readPlaylist(this);

                // Done
                setStatus(FRESH);

                // AudioService is told before onHandleIntent broadcasts the loaded playlist.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }

        }

        return result;
    }

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				String name = prefs.getString(STATUS, UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}

		return result;
	}

	public static String getPreferencesName()
	{
		return PREFS_NAME+".";
	}

    static Playlist getLoadedPlaylist()
    {
        return playlist;
    }

    /**
     * Called by the loaded and expanded broadcasts before they are sent, so receivers reading
     * getLoadedPlaylist see the new playlist.
     */
    static void setLoadedPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Otherwise loader is replaced by a saving loader, so a cancel or onDestroy
     * acts on this one.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                // Save the Playlist
                loader.save(this, filename);

                // Done
                setStatus(SAVED);

                broadcastPlaylistSaved(filename);
                saved = true;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so a caller checking either one sees an expand
     * in progress.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * commit writes synchronously, so another component calling getStatus sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus(STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra falls back to one day, while createLoadIntent passes 0 to accept
                // any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so a cancel that arrived mid-load wins over any playlist
                // that was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the playlist already held in the static field and fails at
                // once if there is none.
                setStatus(EXPANDING);
                Playlist playlist = Audio460732_PlaylistManager.getLoadedPlaylist();

                boolean autosave = false;
                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                String playlistId = null;

	            if (playlist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = playlist.id;

	            if (playlist != null) {
		            final Intent i = intent;
		            // A missing resource id defaults to 0, and getStringArray(0) throws
		            // Resources.NotFoundException, so callers must supply all four ids.
		            filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = i.getStringExtra(EXTRA_FILENAME);
                    // Autosave needs both the extra set to true and a filename that is not empty.
                    autosave = !("".equals(filename)) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander keeps the loaded playlist's id, name and metadata, and
                        // the four resource arrays supply the tracks to build from.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
		                    expander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation seen by the expander takes precedence over any playlist it built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    // Done
                    setStatus(EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        // This broadcast also replaces the static playlist with the expanded one,
                        // so a later SAVE writes the expanded version.
                        broadcastPlaylistExpanded(expandedPlaylist);
                    }

                    if (autosave) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is in the static field; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(SAVING);
                Playlist playlist = Audio460732_PlaylistManager.getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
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

    @Override
    public void onDestroy() {
        // An unfinished load or expand is cancelled on destruction, but a loader is left alone
        // while SAVING so a save in progress is not cut off.
        if (status != SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
     * Carries the current status, so receivers can tell which operation failed or was cancelled;
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent for a null load result that was not cancelled; receivers get the filename along with
     * the reason.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries only the filename; the saved playlist itself stays in the static field.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

}
