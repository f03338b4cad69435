/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome through local broadcasts. onHandleIntent picks the work from the intent action:
 * loading goes through loadPlaylist, expansion builds a larger playlist from four string-array
 * resources, and saving goes through savePlaylist, which expansion can also trigger. Every status
 * change passes through setStatus, which keeps it in a volatile field and commits it to private
 * SharedPreferences so the static helpers can read it from other components. A cancel intent is
 * acted on in onStartCommand on the main thread, so it can flag the loader or expander while
 * another intent is still being handled. The resulting playlist lives in a static field shared by
 * all instances.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460676_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
	 * main thread, so these fields are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true in this class, so after one cancel every later load or expand on this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; notifyError and the not-loaded broadcast read it to fill
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the result outlives this service instance between intents and can be read through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460676.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460676.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460676.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460676.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460676.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460676.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460676.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev717264.app887919.Audio460676.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String PREFIX = "com.mivorio.dev717264.app887919.Audio460676.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460676.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";


	public Audio460676_PlaylistManager() {
		super("Audio460676_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a playlist of any age; an intent without this extra
	 * would default to one day in onHandleIntent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio460676_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, or the loader was cancelled or
	 * failed. Status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when the loader
	 * was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field rather than a local so a cancel intent can mark this loader as
		// cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if(loader == null) {
			return null;
		}
		try {
			// Taken before loading, so time spent reading the file does not count toward the
			// playlist's age.
			long timeNow = System.currentTimeMillis();
			loader.load(this, filename);
			if(!loader.isCancelled() && !loader.hasFailed()) {
				// Example: saved at 10:00, now 10:30, max age one hour gives age 30 minutes and is
				// accepted; a timestamp later than now gives a negative age and is treated as
				// stale unless max age is non-positive.
				long age = timeNow - loader.timestamp;
				// A non-positive max age accepts a playlist of any age
				if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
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
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted value, so it works from any component even while the service is not
	 * running; it returns UNKNOWN when no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPrefs != null && sharedPrefs.contains(PLAYLIST_MANAGER_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * These checks all read the persisted status, so each one sees the last value committed by
	 * setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
	  super.onCreate();
	  broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread for each intent before it is queued, so a cancel
		// takes effect at once instead of waiting behind the running intent; the cancel intent is
		// still passed on and later ignored in onHandleIntent.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader doing a save is left alone while status is SAVING, so destroying the service
		// does not mark an in-progress save as cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING with
					// an error broadcast, even if a playlist was read. Without a cancel, a null
					// playlist means loadPlaylist already set STALE, NOT_FOUND or ERROR_LOADING,
					// and that status travels in the not-loaded broadcast.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
						return;
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						notifyError(filename, null);
					}
				}
				else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					notifyError(filename, null);
				}
			}
			else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist is current, so a load or setCurrentPlaylist
				// must come first; otherwise it ends in ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					String playlistId = playlist.id;
					// All four resource ids are required: 0 is not a valid resource id, so
					// getStringArray would throw for any missing one.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the save still runs and savePlaylist's
					// null check reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Checked before building so a cancel that arrived earlier skips reading the
					// resources.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						notifyError(null, playlist.id);
						return;
					}
					else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					    	if(expander != null) {
					        	String[] files = resources.getStringArray(filesResId);
					        	String[] titles = resources.getStringArray(titlesResId);
					        	String[] descriptions = resources.getStringArray(descResId);
					        	String[] types = resources.getStringArray(typeResId);
					    		expander.description = playlist.description;
					    		expander.author = playlist.author;
					    		expander.imageUrl = playlist.imageUrl;
					    		expander.link = playlist.link;
					    		// The four arrays are passed together to expand; the source
					    		// playlist's description, author, image and link are copied first
					    		// so the built playlist keeps them.
					    		expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
					    	}
						}
					}
					// A cancel during expand wins over a built result: the expanded playlist is
					// discarded and not made current.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						notifyError(null, playlistId);
						return;
					}
					if(expandedPlaylist != null) {
						// EXPANDED is committed before the broadcast so receivers that check
						// isExpanding see it already cleared.
						setStatus(PlaylistStatus.EXPANDED);
		    			AudioService.onPlaylistExpanded(playlist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
						if(saveAfterExpanding) {
							// Runs after the expanded broadcast on the same worker thread, so
							// status moves on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						notifyError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					notifyError(null, null);
				}
			}
			else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the last loaded or expanded playlist; if there is none, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null filename and empty filename all end in ERROR_SAVING with an error
		// broadcast and no file written.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			notifyError(filename, null);
			return;
		}
		// Set again here because the expand path reaches this method without passing through the
		// SAVING step in onHandleIntent, and onDestroy relies on SAVING to spare the loader.
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field, so onStartCommand and onDestroy act on this saving loader until
		// another load replaces it.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			notifySaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			notifyError(filename, null);
		}
	}

	/**
	 * The field is updated before the preference write, so a broadcast sent right after reads the
	 * same status that other components will read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PLAYLIST_MANAGER_STATUS, status);
	}

	private void notifySaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	/**
	 * The status is always attached; filename and playlist id are added only when known, so
	 * receivers must allow for either being absent.
	 */
	private void notifyError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step and its broadcast run.
				editor.commit();
			}
		}
	}
}
