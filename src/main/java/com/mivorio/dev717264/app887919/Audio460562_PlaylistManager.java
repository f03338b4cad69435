/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Callers start it with an action intent.
 * onHandleIntent dispatches on the action, drives a Playlist.PlaylistLoader or
 * Playlist.PlaylistExpander, and on success replaces the static currentPlaylist that other
 * components read. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks work from any
 * component without binding. A cancel intent is caught in onStartCommand on the main thread, so it
 * takes effect while a request is still running.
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
public class Audio460562_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    public static final String ACTION_LOAD_LIST =
            "com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND_LIST =
            "com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE_LIST =
            "com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL =
            "com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this app's
     * process get them, and each broadcast carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR =
            "com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request and broadcast intents; the four resource ID extras name
     * string-array resources used when expanding.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the SharedPreferences file holding the status; getKeyPrefix exposes it followed by a
     * dot.
     */
    private static final String PREF_FILENAME = "com.mivorio.dev717264.app887919.Audio460562.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
    /**
     * One day in seconds, 86,400. onHandleIntent multiplies it by 1000, giving a default max age
     * of 86,400,000 ms when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_SECS = 24 * 60 * 60L;

    public static String getKeyPrefix() {
        return PREF_FILENAME + ".";
    }

    /**
     * Static, so the playlist outlives this service instance for as long as the process lives and
     * can be read through getCurrentPlaylist after the service stops.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public Audio460562_PlaylistManager() {
        super("Audio460562_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so any stored playlist is read whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_LIST, null, context, Audio460562_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise parses the enum name written
	 * by saveStatus, so stored values must stay valid PlaylistStatus names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus actualStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String storedStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                actualStatus = PlaylistStatus.valueOf(storedStatus);
			}
        }
        return actualStatus;
    }
    
	/**
	 * Stores the enum name under the given key. commit is synchronous, so the value is written
	 * before the caller goes on to broadcast.
	 */
	private void saveStatus(String tag, PlaylistStatus value) {
	    SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(tag, value.name());
				editor.commit();
			}
		}
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Keeps two copies in step: the in-memory field, used by broadcasts and onDestroy, and the
     * stored copy, used by the static checks.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        saveStatus(PREF_STATUS, aStatus);
    }

    /**
     * EXPANDING counts as loading here, and in isSaving it also counts as saving, since an expand
     * request may end by saving the expanded list.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio460562_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio460562_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio460562_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write can finish, while one that is still
        // loading is marked cancelled. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so the flag and cancel calls
            // reach a load or expand already running on the worker thread. The queued CANCEL
            // intent itself does nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
            }
        }
        // Passing the intent on queues it for onHandleIntent, including a CANCEL intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_LIST.equals(action)) {
                Intent broadcastIntent;
                // Stored before the filename check, so isLoading reports true from the start of
                // the request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day (86,400,000 ms); createLoadIntent always passes 0,
                // meaning no age limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_SECS * 1000);
                Playlist loadedPlaylist = null;
                if (filename != null && ! "".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading because loadPlaylist leaves the status as LOADING when the
                // store was cancelled, so CANCELLED_LOADING is set here. The expander check covers
                // an expander left from an earlier expand request.
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    // Only a fresh, fully read playlist reaches this branch, since loadPlaylist
                    // returns null for stale, missing or failed files.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            currentPlaylist.playlistId);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND_LIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Captured once, so later changes to currentPlaylist during the expand do not
                // change which playlist is expanded.
                Playlist startingPlaylist = currentPlaylist;
                String startingPlaylistId;
                Playlist expandedPlaylist = null;
                if (startingPlaylist != null) {
                    startingPlaylistId = startingPlaylist.playlistId;
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
                }
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename makes "".equals false, so the flag alone decides, and
                // savePlaylist then rejects the null name and sets ERROR_SAVING. Only an empty
                // string turns saving off here.
                boolean saveAfterExpanding =
                        (! "".equals(filename)) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, startingPlaylistId);
                    return;
                } else if (startingPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander replaces any previous one in the field, so
                        // onStartCommand and onDestroy can cancel the current request.
                        playlistExpander = new Playlist.PlaylistExpander(startingPlaylist.playlistId, startingPlaylist.name);
                        if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander starts from the existing playlist's arrays and is then
							// given the resource arrays; build turns the result into the new
							// Playlist.
							playlistExpander.files = startingPlaylist.files;
							playlistExpander.titles = startingPlaylist.titles;
							playlistExpander.descriptions = startingPlaylist.descriptions;
							playlistExpander.trackTypes = startingPlaylist.trackTypes;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation during the expand takes precedence over any result, and the current
                // playlist is kept.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, startingPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called with the playlist as it was before expanding, and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(startingPlaylist);
                    Intent broadcastIntent;
                    if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.playlistId);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving moves the status from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING, and sends its own saved or error broadcast after the expanded
                    // one.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, startingPlaylistId);
                }
            } else if (ACTION_SAVE_LIST.equals(action)) {
                // Saves the static current playlist; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the stored list was read. Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING;
     * if the store is cancelled, the status stays as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is read before load, so the age is measured from when the request
                // began, not from when the read finished.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = currentTime - playlistStore.timestamp;
                    // With the default 86,400,000 ms, a file saved 25 hours ago has an age of
                    // 90,000,000 and is stale. A timestamp in the future gives a negative age and
                    // is also treated as stale. With a maxAge of 0 the check is skipped.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // A stale file is only timestamp-checked; its playlist is read only on
                        // this fresh path, and only here is AudioService told about it.
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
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

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Failing here still broadcasts an error, so the requester gets an answer for each
        // rejected save request.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces the field's loader, so onDestroy, seeing status SAVING, leaves this write
        // running.
        playlistStore = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistStore == null) {
			return;
		}
		try {
            playlistStore.save(this, filename);
			// Success returns right away; only the IOException path falls through to the error
			// broadcast.
			setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
        broadcastError(filename, null);
    }

    /**
     * The status name is always included so receivers can tell which failure or cancellation
     * occurred. The filename and playlist ID are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent only after save returns without an exception and SAVED has been stored.
     */
    private void broadcastSaved(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
}
