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
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * step's status is stored in shared preferences, and results are reported by local broadcast.
 */
public class Audio460584_PlaylistManager extends IntentService {

	/**
	 * Constant for the action that is sent to the IntentService to get it to
	 * load playlist files. See
	 * {@link Audio460584_PlaylistManager#createLoadIntent(Context, String)} for a helper
	 * method to create such Intents.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.action.LOAD";
	
	/**
	 * Constant for the action that is sent to the IntentService to get it to
	 * expand the existing playlist.
	 */
	private static final String ACTION_EXPAND_PlAYLIST = "com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.action.EXPAND";

	/**
	 * Constant for the action that is sent to the IntentService to get it to
	 * save the playlist to a file.
	 */
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.action.SAVE";
		
	/**
	 * Constant for the action that is sent to the IntentService to get it to
	 * stop processing.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.action.CANCEL";

	/**
	 * Key of the extra associated with the ACTION_LOAD, ACTION_SAVE and
	 * ACTION_EXPAND intents containing the file name of the playlist
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";

	/**
	 * Key of the extra associated with the ACTION_LOAD intent containing the maximum age
	 * of the playlist (in milliseconds)
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Key of the extra associated with several of the broadcast Intents
	 * containing the ID of the playlist
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";	
	
	/**
	 * Key of the extra associated with the PlaylistError and PlaylistNotLoaded
	 * broadcast Intents containing a PlaylistStatus saying why the playlist
	 * could not be loaded or why the playlist could not be expanded
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	public static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev717264.app887919.Audio460584.PlaylistManager."
			+ "broadcast.PLAYLIST_LOADED";
	
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev717264.app887919.Audio460584.PlaylistManager."
			+ "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev717264.app887919.Audio460584.PlaylistManager."
			+ "broadcast.PLAYLIST_SAVED";

	public static final String PLAYLIST_ERROR_ACTION = "com.mivorio.dev717264.app887919.Audio460584.PlaylistManager."
			+ "broadcast.ERROR";
	
	public static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev717264.app887919.Audio460584.PlaylistManager."
			+ "broadcast.PLAYLIST_EXPANDED";	
	
	public static final String SHARED_PREFS = "com.mivorio.dev717264.app887919.Audio460584.PlaylistManager";
	
	public static final String SHARED_PREFS_STATUS = "STATUS";
	
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty. Later expand and save intents read it from here.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;
	
	public Audio460584_PlaylistManager() {
		super(Audio460584_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an Intent that will cause the PlaylistManager to load the
	 * playlist file
	 * 
	 * @param context
	 *            the Context in which the Intent will be started
	 * @param filename
	 *            the name of the playlist file to load
	 * @return the new Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio460584_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check in loadPlaylist; without this extra, onHandleIntent
		// falls back to one day.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	public static String prefix() {
		return "com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.";
	}
	
	/**
	 * Reads the status last stored by any instance of this service, or UNKNOWN if none has been
	 * stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFS, MODE_PRIVATE);

		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
			// Only names written by putStatus are expected here; valueOf throws on a string that
			// is not a PlaylistStatus name.
			result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not touched, so a running save is left to finish;
		// any other loader work is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING); 

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMilliSecs = intent
					.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// A missing or empty filename fails before any file access.
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Cancellation wins over a successful load, so no loaded broadcast is sent and
			// currentPlaylist keeps its old value.
			if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}		
			
			if (playlist != null) {					
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_LOADED_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);			
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// This is the status set by loadPlaylist, such as STALE or NOT_FOUND, telling
				// receivers why nothing was loaded.
				broadcast.putExtra(EXTRA_STATUS, status.name()); 
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND_PlAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING); 

			Playlist toExpand = currentPlaylist;
			
			Playlist playlist = null;
			
			if (null == toExpand) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = toExpand.id;
			// Each resource ID must name a string array; the four arrays are passed together as
			// files, titles, descriptions and track types.
			int filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A missing one still reads the flag, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = ("".equals(filename) ? false : 
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, toExpand.id);
				return;
			} else if (toExpand != null) {
				Resources resources = getResources();
				
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);					
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Hands the source playlist's metadata, attributes, options and settings
						// to the expander before it builds.
						expander.metadata = toExpand.metadata;
						expander.attributes = toExpand.attributes;
						expander.options = toExpand.options;
						expander.settings = toExpand.settings;
						
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();				
					}				
				}
			}
			
			// Checked before the result, so a cancel during expansion is reported as
			// CANCELLED_EXPANDING even if a playlist was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED); 
				AudioService.onPlaylistExpanded(toExpand);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces currentPlaylist, so a later save intent
					// writes the expanded version.
					currentPlaylist= playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);						
				}
			} else {		
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING); 
			
			// Saves whatever currentPlaylist holds; a null playlist or filename ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Don't do anything
		}
	}	


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread at once, while
			// onHandleIntent runs queued intents later on the worker thread. The volatile flags
			// let the running job see the cancel.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}			
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a playlist
	 * 
	 * @param assetName
	 *            the name of the playlist file
	 * @param maxAgeMilliSecs
	 *            the maximum age of the playlist (in milliseconds)
	 * @return a Playlist object encapsulating the playlist or null if the
	 *         playlist could not be loaded
	 */
	private Playlist loadPlaylist(String assetName, long maxAgeMilliSecs) {
		// A new loader for each call; onStartCommand and onDestroy cancel it through this field.
		loader = new Playlist.PlaylistLoader();

		Playlist result = null;

		if (loader != null) {
			try {
				// Taken before loading, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
	
				loader.load(this, assetName);

				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
	
					// A max age of zero or less skips the age check, so the 0 from
					// createLoadIntent never marks a file stale. A saved time in the future counts
					// as stale. For example, a max of 86,400,000 ms with the file saved 90,000,000
					// ms ago gives STALE and a null result.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE); 
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH); 
						
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND); 
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); 
			}
		}

		return result;
	}

	/**
	 * Saves the playlist to a file
	 * 
	 * @param playlist
	 *            the playlist to be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); 			
			return;		
		}

		setStatus(PlaylistStatus.SAVING); 

		// The field is replaced with a loader wrapping this playlist; onDestroy sees status SAVING
		// and leaves it alone.
		loader = new Playlist.PlaylistLoader(playlist);			

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED); 
				broadcastSaved(filename); 			
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING); 
				broadcastError(filename, null); 			
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(SHARED_PREFS_STATUS, newStatus);
	}
	
	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(
				SHARED_PREFS, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so readStatus called right afterwards from
				// elsewhere sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);			
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status is current, so every caller runs setStatus before
		// broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name()); 
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);			
	}
}
