/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the filename, the playlist id or the
 * status name. The playlist itself is not put in the broadcast: it is handed over through the
 * static sharedPlaylist. A successful load or expand sets it, and a later expand or save reads it,
 * so one of those must have run first. Every status change is kept in a volatile field and also
 * written to SharedPreferences, so other components can poll it through readStatus. Cancel
 * requests are handled in onStartCommand on the main thread, which sets flags that the worker
 * checks after it loads or expands.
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

public class Audio460574_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460574.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460574.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460574.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460574.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// One day.
	private static final long DEFAULT_MAX_AGE_FOR_STORED_PLAYLIST_MILLISECS = 86400000L;
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460574.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460574.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460574.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460574.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	
	private static final String STATUS_EXTRA_KEY = "STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460574.PlaylistManager";
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; a
	 * broadcast reports its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Hand back the most recently loaded or expanded Playlist.
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	private static Playlist sharedPlaylist;
	
	static void setSharedPlaylist(Playlist tempPlaylist) {
		Audio460574_PlaylistManager.sharedPlaylist = tempPlaylist;
	}

	/**
	 * Both are volatile because the worker thread assigns them and onStartCommand and onDestroy
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set from onStartCommand on the main thread; the LOAD and EXPAND branches of onHandleIntent
     * check it on the worker thread.
     */
    private volatile boolean cancelled;

    // Builds an intent that loads the named playlist regardless of its age.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, 
				null, 
				context, 
				Audio460574_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, because it accepts any
		// maxAgeMillis <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio460574_PlaylistManager() {
		super("Audio460574_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra a stored file is accepted only if it was saved at most
				// 86,400,000 ms (one day) before the load began.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_FOR_STORED_PLAYLIST_MILLISECS);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked after loadPlaylist returns. A cancelled load returns
					// null, and without this check it would be reported as "not loaded" rather
					// than as cancelled.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					// Reached for a null or empty filename; the error broadcast then carries no
					// EXTRA_FILENAME.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so this run works on one playlist even if a
				// broadcast replaces sharedPlaylist meanwhile.
				Playlist oldPlaylist = sharedPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					// Each resource id defaults to 0, which is passed unchanged to getStringArray,
					// so callers must supply all four ids.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field rather than a local, so that onStartCommand and
							// onDestroy can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.author = oldPlaylist.author;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.album = oldPlaylist.album;
								expander.description = oldPlaylist.description;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander may have been cancelled from the main thread during expand;
					// that takes precedence over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the old playlist first. The broadcast then
							// makes the expanded playlist the shared one, and the expanded
							// playlist is saved only after that.
							AudioService.onPlaylistExpanded(oldPlaylist);
							broadcastPlaylistExpanded(expanded);
							if (save) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds now; if nothing has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Wraps the playlist in a PlaylistLoader held in storage. While the status is SAVING,
	 * onDestroy leaves that loader alone, so the write is not marked cancelled. An IOException
	 * becomes ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
	        storage = new Playlist.PlaylistLoader(playlist);
	        if (storage !=null) {
	        	try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch( IOException e ) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
	        }
		}
	}

	/**
	 * Returns null on failure, cancellation, a stale file or a missing file, and the status field
	 * records which case happened. The clock is read before loading, so time spent reading does
	 * not count toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        storage = new Playlist.PlaylistLoader();
        
        if (storage != null) {
            try {
            	long now = System.currentTimeMillis();
            	storage.load(this, filename);
            	// A cancelled load leaves the status at LOADING here; onHandleIntent then changes
            	// it to CANCELLED_LOADING.
            	if( storage.hasFailed() )
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	if( storage.isCancelled() || storage.hasFailed() )
            		return null;
            	long then = storage.timestamp;
            	long age = now - then;
            	// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
            	// the age exceeds the limit and the result is STALE. A timestamp later than now
            	// gives a negative age, which is also stale unless maxAgeMillis <= 0.
            	if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            		Playlist result = storage.readPlaylist(this);
            		setStatus(PlaylistStatus.FRESH);
            		// AudioService hears of the playlist before onHandleIntent broadcasts that it
            		// loaded.
            		AudioService.onPlaylistLoaded(result);
            		return result;
            	} else {
            		setStatus(PlaylistStatus.STALE);
            		return null;
            	}
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so it must be caught first
            	// to give NOT_FOUND rather than ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return null;
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
            // Publish the playlist through getSharedPlaylist() and broadcast its id.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sendBroadcast, so a receiver that calls getSharedPlaylist sees this
            // playlist.
            sharedPlaylist = playlist;
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
            // Publish the playlist through getSharedPlaylist() and broadcast its id.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The filename and the playlist id are optional; each extra is added only when it is non-null,
	 * and the current status name is always included.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every change is persisted at once, so readStatus from another component reflects the latest
	 * step of the running request.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS_EXTRA_KEY, status);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
	            stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is not cancelled on destroy; only a loader that is pending or running during
		// another operation is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isPending() || storage.isRunning()) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Prefix shared by the ACTION_ and BROADCAST_ strings; the EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460574.PlaylistManager.";
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored value is an enum name()
	 * written by saveStatusPref, so valueOf turns it back into the enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_EXTRA_KEY)) {
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_EXTRA_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the status is on disk
				// before the next step runs.
				prefsEditor.commit();
			}
		}
	}
}
