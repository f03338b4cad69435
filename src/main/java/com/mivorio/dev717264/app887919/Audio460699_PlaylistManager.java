/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and records each step's PlaylistStatus in private shared preferences. Results are announced
 * through LocalBroadcastManager intents. A load reads a file through Playlist.PlaylistLoader and
 * checks its timestamp against a maximum age; on success the result goes into the static
 * currentPlaylist, which the static accessors share. An expand rebuilds that current playlist from
 * four string-array resources through Playlist.PlaylistExpander, and may then save it. Cancel
 * requests reach the worker through volatile flags and the loader and expander states.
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

public class Audio460699_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent acts on these actions, except CANCEL, which onStartCommand acts on on the
	 * main thread while the intent is still queued.
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.action.EXPAND";

    /**
     * Actions of the local broadcasts; ERROR and PLAYLIST_NOT_LOADED carry EXTRA_STATUS with the
     * status name, so receivers can tell which step ended the request.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * The four RES_ID extras name string-array resources for EXPAND, and a missing one reads as 0.
	 * A missing EXTRA_MAX_AGE_MILLISECS on a LOAD reads as 86400000, and a value of 0 or less
	 * turns the age check off.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread,
     * while onHandleIntent replaces them with a fresh instance for each request on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it for
     * EXTRA_STATUS, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request and not cleared anywhere here, so once it is set, any later LOAD or
	 * EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a service instance and is shared with the static accessors; successful
	 * LOAD and EXPAND requests and setCurrentPlaylist write it.
	 */
	private static Playlist currentPlaylist;

	public Audio460699_PlaylistManager() {
		super("Audio460699_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, so loadPlaylist accepts the file whatever its timestamp says.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio460699_PlaylistManager.ACTION_LOAD, null, context, Audio460699_PlaylistManager.class);
		intent.putExtra(Audio460699_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio460699_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, the header has an error, the file is stale, or
	 * reading fails. On cancel the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Stored in the field so that onStartCommand and onDestroy can mark this load cancelled
		// while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
            try {
                // now is read before load, so the time spent reading the file doesn't count toward
                // its age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // abandon load
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAge 86400000 and a file stamped 3600000 ms before now, age
                    // is 3600000 and the file is read. A timestamp later than now gives a negative
                    // age, so the file is marked STALE.
                    if (maxAgeMilliseconds <= 0 || age >= 0 && age <= maxAgeMilliseconds) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the result in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
	 * Reads the persisted status rather than an instance field, so any component can query it
	 * without a running service. The preferences name must match the one in putStatus, and
	 * PlaylistStatus.valueOf throws for a stored name that is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460699.PlaylistManager", Context.MODE_PRIVATE);
		if (null != preferences && preferences.contains(PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefsName() {
		return "com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING with
	 * an error broadcast; an IOException takes the same path after printing its stack trace.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
        if (null != playlist && null != filename && !"".equals(filename)) {
		    setStatus(PlaylistStatus.SAVING);
            // The field is replaced by a saving loader; onDestroy won't cancel it while status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null == playlistLoader) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		if (saved) {
		    broadcastPlaylistSaved(filename);
		} else {
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PLAYLIST_STATUS, status);
	}

	private void putStatus(String name, PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460699.PlaylistManager", Context.MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(name, status.name());
				// commit writes synchronously, so a getStatus call made right after this one
				// already sees the new status.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio460699_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio460699_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
    /**
     * The status comes from the field, so callers set the error status first; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio460699_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio460699_PlaylistManager.EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(Audio460699_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(Audio460699_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
	    PlaylistStatus s = getStatus(context);
		return PlaylistStatus.LOADING == s || PlaylistStatus.EXPANDING == s;
	}

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return PlaylistStatus.SAVING == s || PlaylistStatus.EXPANDING == s;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any onHandleIntent call, which every broadcast method relies on.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Skipped while status is SAVING, so a save that is still running isn't marked cancelled
        // when the service goes away.
        if (status != PlaylistStatus.SAVING && null != playlistLoader && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		if (null != intent) {
			action = intent.getAction();
		}
		if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoading reports true for the whole read.
            setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loadPlaylist returns, so a cancel that arrives mid-read wins over any
            // result. A cancelled expander left from an earlier request also counts here.
            if (cancelled || null != playlistLoader && playlistLoader.isCancelled() || null != playlistExpander && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // status here holds the reason loadPlaylist set, such as NOT_FOUND, STALE or
            // ERROR_LOADING.
            if (null == playlist) {
                Intent saveIntent = new Intent();
                saveIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra(EXTRA_STATUS, status.name());
                saveIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saveIntent);
                return;
            }
            if (null != playlist) {
                Intent saveIntent = new Intent();
                saveIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast, so receivers that call getCurrentPlaylist see the
                // new playlist.
                currentPlaylist = playlist;
                saveIntent.putExtra(EXTRA_FILENAME, filename);
                saveIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(saveIntent);
            }
		} else if (ACTION_EXPAND.equals(action)) {
		    setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist already loaded or set; without one the request ends as
            // ERROR_EXPANDING with neither filename nor id in the broadcast.
            Playlist initialPlaylist = getCurrentPlaylist();
            if (null == initialPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String initialPlaylistId = initialPlaylist.id;
            Playlist playlist = null;
			int trackFilesResId = intent.getIntExtra(Audio460699_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(Audio460699_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(Audio460699_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(Audio460699_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save needs the flag and a filename that isn't empty; a null filename passes this
			// test, and savePlaylist then rejects it as ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio460699_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, initialPlaylist.id);
                return;
            } else if (null == initialPlaylist) {
                // could not load playlist!
			} else {
				final Resources resources = getResources();
				if (null != resources) {
                    // The expander starts from the current playlist's id and name, and takes its
                    // index, shuffle mode, position and repeat mode before the four resource
                    // arrays are expanded.
                    playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                    if (null != playlistExpander) {
						String trackFiles[] = resources.getStringArray(trackFilesResId);
						String titles[] = resources.getStringArray(titlesResId);
						String descriptions[] = resources.getStringArray(descriptionsResId);
						String trackTypes[] = resources.getStringArray(trackTypesResId);
                        playlistExpander.currentIndex = initialPlaylist.getCurrentIndex();
                        playlistExpander.shuffleMode = initialPlaylist.shuffleMode;
                        playlistExpander.position = initialPlaylist.position;
                        playlistExpander.repeatMode = initialPlaylist.repeatMode;
                        playlist = playlistExpander.expand(trackFiles, titles, descriptions, trackTypes).build();
					}
				}
			}
            // A cancel during the expand leaves currentPlaylist unchanged and skips the save.
            if (null != playlistExpander && playlistExpander.isCancelled()) {
                // don't save if cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, initialPlaylistId);
                return;
            } else if (null != playlist) {
                // expanded successfully, so broadcast
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expanding; currentPlaylist
                // is replaced by the expanded one just after.
                AudioService.onPlaylistExpanded(initialPlaylist);
                if (null != playlist) {
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(Audio460699_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    saveIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(saveIntent);
                }
                // The save runs after the EXPANDED broadcast, so the status goes on to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, initialPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
			// Saves currentPlaylist, which is null if no load or expand has stored one, and that
			// case ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(Audio460699_PlaylistManager.getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL reaches a LOAD or EXPAND that
	 * onHandleIntent is still working on. stopSelf then asks the service to stop, and the CANCEL
	 * intent is still passed to super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistLoader) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Preference key under which setStatus stores the status name and getStatus reads it.
	 */
	static final String PLAYLIST_STATUS = "STATUS";
}
