/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static query methods can read the last status
 * from any ContextWrapper. A playlist that is loaded or expanded is kept in a static field, and
 * the expand and save actions work on that field, so a load or setCurrentPlaylist has to come
 * first. A cancel intent is handled in onStartCommand on the calling thread, where it flags the
 * running loader or expander.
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
public class Audio460765_PlaylistManager extends IntentService {
	private static final String PREFERENCES_NAME = "com.mivorio.dev717264.app887919.Audio460765.PlaylistManager";
	private static final String PREF_NAME_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	/**
	 * 24 hours in milliseconds, used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	private volatile boolean cancelled;
	/**
	 * Broadcasts copy this value into EXTRA_STATUS, so setStatus must run before any broadcast
	 * that reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This field is static, so it outlives each service instance; broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded replace it.
	 */
	private static Playlist currentPlaylist;

	public Audio460765_PlaylistManager() {
		super(Audio460765_PlaylistManager.class.getSimpleName());
	}

	/**
	 * The status comes from shared preferences, so the last value written stays readable after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio460765_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
		// counts as fresh.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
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
				setStatus(PlaylistStatus.LOADING);					
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the intent has no max-age extra, this falls back to the 24-hour default.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Cancellation is checked before the result, so a playlist that did load is
					// still reported as cancelled. By this point loadPlaylist has already set
					// FRESH and notified AudioService.
					if(cancelled
							|| (loader!=null && loader.isCancelled())
							|| (builder!=null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist!=null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						// This is reached for NOT_FOUND, STALE or ERROR_LOADING. The status extra
						// tells them apart.
						broadcastPlaylistNotLoaded(filename);
					}					
				}
				else {
					// This branch handles a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static field is copied into a local, so the expand works on one playlist
				// even if setCurrentPlaylist runs on another thread.
				Playlist simplePlaylist = currentPlaylist;
				if(simplePlaylist!=null) {
					String simplePlaylistId = simplePlaylist.id;
					Playlist expandedPlaylist = null;

					// The default is 0, so callers must pass all four array resource ids for
					// getStringArray to find the arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this empty-string test. With the flag set,
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before expanding started stops here, before any
					// resources are read.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, simplePlaylist.id);
						return;
					}
					else {
						Resources resources = getResources();
						if(resources!=null) {		
							builder = new Playlist.PlaylistExpander(simplePlaylist.id, simplePlaylist.name);
							if(builder!=null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Carry the playlist's settings over to the expanded playlist
								builder.author = simplePlaylist.author;
								builder.album = simplePlaylist.album;
								builder.genre = simplePlaylist.genre;
								builder.imageUrl = simplePlaylist.imageUrl;
								// Each of the four arrays is passed to expand, and build produces
								// the finished playlist.
								expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand is reported with the id of the playlist that was
					// being expanded.
					if(builder!=null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, simplePlaylistId);
					}
					else if(expandedPlaylist!=null) {
						// Order matters here. AudioService receives the simple playlist, and then
						// the broadcast replaces currentPlaylist with the expanded one, which is
						// what gets saved.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(simplePlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, simplePlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is current, savePlaylist gets null and reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(builder!=null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is queued as well, but onHandleIntent has no branch for ACTION_CANCEL,
		// so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone here, so destroying the service does not cancel a
		// save.
		if(status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(builder!=null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_NAME_STATUS)) {
			// valueOf throws for a string that is not a constant name. Only putStatus writes this
			// key, and it stores name().
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns the playlist only when the file loads, neither cancelled nor failed, and is within
	 * the max age. Every other outcome sets a status and returns null.
	 */
	private Playlist loadPlaylist(String pathname, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader!=null) {
			try {
				long loadTime = System.currentTimeMillis();
				loader.load(this, pathname);
				
				// A loader that is cancelled without throwing leaves the status at LOADING and
				// returns null.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Age example: read at 1,000,000 with a loader timestamp of 900,000 gives an
					// age of 100,000, which is under the default of 86,400,000, so the result is
					// FRESH. A timestamp later than loadTime gives a negative age, which is STALE
					// unless maxAge is 0 or less.
					long age = loadTime - loader.timestamp;
					if(maxAgeMilliSecs<=0L || (age >= 0L && age <= maxAgeMilliSecs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}			
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported separately from other IO errors, so listeners can
				// tell NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts from this instance, and the preference feeds getStatus
		// for other components.
		this.status = status;
		putStatus(PREF_NAME_STATUS,status);			
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the next broadcast
				// or getStatus call.
				editor.commit();
			}
		}		
	}
	
	/**
	 * Wraps the playlist in a fresh loader, which replaces the field, and writes it to filename. A
	 * null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist csvFile, String filename) {
		if(csvFile!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(csvFile);
			if(loader==null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// This return skips the error reporting below, which every failed path falls
				// through to.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/**
	 * The status extra is read from the field, so callers set the failure status first. A null
	 * filename or id is simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId!=null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);		
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist!=null) {
			Intent dataIntent = new Intent();
			dataIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here makes it the one that later expand and save actions use.
			currentPlaylist = playlist;
			dataIntent.putExtra(EXTRA_FILENAME, filename);
			dataIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(dataIntent);					
		}
	}
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent missingDataIntent = new Intent();
		missingDataIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		missingDataIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells NOT_FOUND, STALE and ERROR_LOADING apart, since all three reach this
		// broadcast.
		missingDataIntent.putExtra(EXTRA_STATUS, status.name());
		missingDataIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(missingDataIntent);		
	}
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist!=null) {
			Intent dataIntent = new Intent();
			dataIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the simple one as current.
			currentPlaylist = playlist;
			dataIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(dataIntent);					
		}
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent missingDataIntent = new Intent();
		missingDataIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		missingDataIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the filename is sent; the saved playlist is whatever was passed to savePlaylist.
		missingDataIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(missingDataIntent);		
	}

}
