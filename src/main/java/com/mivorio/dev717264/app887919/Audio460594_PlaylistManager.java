/*
 * Runs playlist work on a background worker thread, driven by LOAD, EXPAND, SAVE and CANCEL
 * intents that all act on one shared playlist. Each step records a PlaylistStatus in the volatile
 * status field and in private SharedPreferences, so static helpers such as readStatus, isLoading
 * and isSaving can poll progress without a reference to the service. Outcomes go out as local
 * broadcasts for loaded, not loaded, expanded, saved or error. The loaded or expanded playlist is
 * kept in the static currentPlaylist. CANCEL is caught in onStartCommand on the main thread, which
 * sets flags that onHandleIntent checks once a load or expand returns.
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

public class Audio460594_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file holding the status; putStatus writes it from the instance and
	 * readStatus reads it statically, so both must use this same name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460594.PlaylistManager";
	private static final String PREFIX = "com.mivorio.dev717264.app887919.Audio460594.PlaylistManager.";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";	
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";	
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Extra keys are fixed strings of their own and are not built from PREFIX, unlike the action
	 * names.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so it lives beyond any one service instance. EXPAND and SAVE read it, while LOAD and
	 * EXPAND replace it after a success.
	 */
	private static Playlist currentPlaylist;	

	/**
	 * Written on the worker thread and read in onDestroy and broadcastError; volatile so the main
	 * thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Volatile so onStartCommand and onDestroy, on the main thread, see the loader or expander
	 * most recently created by the worker.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
	
	public Audio460594_PlaylistManager() {
		super("Audio460594_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, which turns off the stale check in loadPlaylist because that check
	 * needs maxAge > 0. Without this extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460594_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is not found, on an IO error, when stale, or when the loader
	 * reports failed or cancelled. A cancel writes no status, so the caller's LOADING stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus newStatus = null;
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when loading began rather than
				// from when it ended.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// Example: maxAge 86,400,000, time 1,000,000,000 and timestamp 900,000,000 give
				// diff 100,000,000, which is over maxAge, so the result is STALE. A timestamp
				// later than time gives a negative diff and is also STALE.
				long diff = time - loader.timestamp;
				if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				// Reads the playlist only after the cancel, failure and age checks pass. FRESH is
				// stored before AudioService is told.
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (newStatus != null) {
				setStatus(newStatus);
			}
		}

		return playlist;
	}

    /**
     * Gives UNKNOWN when the key is absent. A stored value always comes from putStatus as an enum
     * name, so valueOf can map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio460594_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio460594_PlaylistManager.PREF_KEY_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(Audio460594_PlaylistManager.PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOk = false;

		// A null playlist, or a null or empty filename, skips the save and falls through to the
		// ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader with one wrapping the playlist. onDestroy leaves it alone
			// while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    savedOk = true;
                    broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
                    savedOk = false;
				}
			} else {
				return;
			}
		}

        // Covers both invalid input and an IOException from save. On success the SAVED broadcast
        // has already gone out.
        if (!savedOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

    /**
     * Updates the field first because broadcastError reads status.name() from the field. Callers
     * therefore set the status before broadcasting an error.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so a readStatus call on another component right after setStatus
     * returns sees the new value.
     */
    private void putStatus(String key, PlaylistStatus value) {
	    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
	}

    /**
     * Filename and playlist id are added only when non-null. EXPAND errors pass only the id, and
     * LOAD and SAVE errors pass only the filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

	/**
	 * EXPANDING also counts as saving, since an EXPAND intent can end in savePlaylist.
	 */
	static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast helper uses this manager, so broadcasts work only after onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // While saving, the loader is not marked cancelled, so a save in progress is not flagged
        // by this teardown. A running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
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
                // LOADING is stored before the filename is checked, so pollers see the request at
                // once.
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first. It replaces whatever status loadPlaylist
					// stored and wins even when a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
 						}
					} else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
				}
			} else if (ACTION_EXPAND.equals(action)) {
                // Works on the shared currentPlaylist. Without a prior successful LOAD or
                // setCurrentPlaylist, it ends in ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = playlist != null ? playlist.playlistId : null;
				if (playlist != null) {
					// Callers must supply all four array resource ids. Each missing one falls back
					// to 0, which names no resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename passes this test,
					// because "".equals(null) is false, and then savePlaylist reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A CANCEL handled before this point stops the expand before any resources are
					// read.
					if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {														
							expander = new PlaylistExpander(playlist.playlistId, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);	
								String[] descriptions = res.getStringArray(descriptionsResId);	
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Header fields are copied from the source playlist onto the
								// expander before expand(...).build() makes the new playlist.
								PlaylistExpander playlistExpander = expander;
								playlistExpander.title = playlist.title;
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.color = playlist.color;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
						}
					}

					// A cancel that lands during expand is reported even if build returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expanding;
                        // currentPlaylist switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving starts only after the EXPANDED broadcast. The status then moves
						// on to SAVING and then to SAVED or ERROR_SAVING.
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
			} else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here even when savePlaylist then rejects its input and stores
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can signal a load or expand that is busy on the worker.
		// The loader is stopped by writing its state directly, and the expander through cancel().
		// The intent is still passed to super, which queues it; onHandleIntent then does nothing
		// with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
