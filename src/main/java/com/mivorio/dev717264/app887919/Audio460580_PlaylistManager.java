/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Each stage
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can read progress from any Context. A
 * successful load or expand replaces the static currentPlaylist through the broadcast helpers.
 * Expand and save work on whatever currentPlaylist holds, so it has to be set first. A cancel
 * intent is caught in onStartCommand on the main thread and flags the running loader or expander.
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

public class Audio460580_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance, kept next to the stored copy so onDestroy and the
	 * broadcast helpers can read it without touching preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent on the main thread and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the current load or save; onStartCommand and onDestroy mark it cancelled from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate; every broadcast helper sends through it, so they only work after
	 * onCreate.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Shared across instances and callers; set by setCurrentPlaylist and by a successful load or
	 * expand broadcast, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	
	private static final String PREFIX = "com.mivorio.dev717264.app887919.Audio460580.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460580.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.";
	private static final String STATUS_KEY = "STATUS";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
	
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; 
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	public Audio460580_PlaylistManager() {
		super("Audio460580_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * Reads the persisted status, so it reflects the last value written by any instance, not only
	 * the running one.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * EXPANDING counts here as well as in isLoading.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING  
				|| status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 makes loadPlaylist treat the file as never stale, so it is read whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460580_PlaylistManager.class);
		intent.putExtra(Audio460580_PlaylistManager.EXTRA_FILENAME, filename); 
		intent.putExtra(Audio460580_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns the read playlist only when the load ended uncancelled, without failure and within
	 * maxAge, after also handing it to AudioService. Otherwise it returns null and leaves the
	 * status as LOADING (cancelled or failed), STALE, NOT_FOUND or ERROR_LOADING for
	 * onHandleIntent to sort out.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
			try {
				// Taken before loading, so age is measured from when the request started. Example:
				// maxAge 86,400,000 and a loader timestamp 3,600,000 ms before now gives an age of
				// 3,600,000, which is fresh. A timestamp later than now gives a negative age,
				// which counts as stale unless maxAge is 0 or less.
				long millisecsNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// loading not cancelled or terminated with an error...
					long millisecsSinceLoaded = millisecsNow - loader.timestamp;

					// a max age of zero or less means the playlist never goes stale
					if (maxAge <= 0 || (millisecsSinceLoaded >= 0 && millisecsSinceLoaded <= maxAge)) {

						playlist = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} 
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} 
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored value is the enum name written
	 * by putStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
			playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
	 * load or expand that onHandleIntent is still running. The cancel intent is still passed to
	 * super and queued, but onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Leads to onDestroy, which cancels any loader or expander still pending or
				// running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				
				// cancel a load that is still in progress unless a save is underway
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {

				// Recorded before the filename check so isLoading is true from the very start of
				// the request.
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent always sets 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} 
				else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation wins over any result: a playlist that was read, and even passed
					// to AudioService, is not broadcast as loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} 
					else if (playlist != null) {
						broadcastPlaylistLoaded(fileName, playlist);
					} 
					else {
						// Still LOADING means loadPlaylist set nothing because the loader failed.
						// STALE, NOT_FOUND and ERROR_LOADING are kept and sent as the broadcast's
						// status.
						if (status == PlaylistStatus.LOADING) {
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				// This local shadows the static field; its id, name, author, link, description and
				// image URL are copied into the expander.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist playlist = null;
				String playlistId = currentPlaylist.id;
				
				// Each id defaults to 0 when its extra is missing, so callers must supply all four
				// string-array resources.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// A null filename passes this test, because "".equals(null) is false. With the
				// save flag set, savePlaylist is then called and ends in ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Catches only a cancel that arrived before this point; a cancel during the expand
				// shows up through expander.isCancelled() below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else {
					if (currentPlaylist != null) {

						Resources res = this.getResources();
						if (res != null) {

							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {

								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.link = currentPlaylist.link;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;

								// The result becomes currentPlaylist inside
								// broadcastPlaylistExpanded.
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} 
				else if (playlist != null) {

					// EXPANDED is set before the optional save, which then moves the status to
					// SAVING, then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);

					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}

					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {

				// Set here and again inside savePlaylist, which also serves saves started after an
				// expand.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio460580_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
	 * through a loader wrapping the playlist and reports SAVED, or ERROR_SAVING if the write
	 * throws IOException.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFileName) {

		if (aPlaylist == null || aFileName == null || "".equals(aFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFileName, null);
		} 
		else {

			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a later cancel targets this save's loader; onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(aPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, aFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(aFileName);
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFileName, null);
		}
	}


	/**
	 * Each status change goes to both the field and shared preferences; broadcasts sent right
	 * after read the new value from the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS_KEY, newStatus);
	}
	
	private void putStatus(String key, PlaylistStatus newValue) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
        	SharedPreferences.Editor editor = sharedPrefs.edit();
        	if (editor != null) {
        		editor.putString(key, newValue.name());
        		// commit writes synchronously on the worker thread, so the status is stored before
        		// the following broadcast goes out.
        		editor.commit();
        	}
        }
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		
		if (playlist != null) {
			
			Intent intent = new Intent();
			
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// A successful load makes this playlist the one later expand and save requests use.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		
		if (playlist != null) {
			
			Intent intent = new Intent();
			
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status the load left, such as STALE or NOT_FOUND, so receivers can tell why
		// nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Filename and playlist id are added only when non-null; the status extra is always present.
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

		broadcaster.sendBroadcast(intent);
	}
}
