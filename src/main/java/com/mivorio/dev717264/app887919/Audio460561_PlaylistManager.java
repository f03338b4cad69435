/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from the intent's action. Each step records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences, so the static status checks can read
 * progress from any context. Each request ends with a local broadcast: loaded, not loaded,
 * expanded, saved or error. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which EXPAND and SAVE then work on, so they need a playlist from an earlier LOAD or
 * setCurrentPlaylist. A CANCEL intent is caught in onStartCommand on the main thread and flags the
 * running loader or expander instead of waiting in the queue.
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

public class Audio460561_PlaylistManager extends IntentService {
	/**
	 * Name of the private SharedPreferences file holding the status; getPrefix appends a dot to
	 * it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460561.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.action.CANCEL";
    
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_DATA_FILE_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.broadcast.ERROR";
    /**
     * Preference key under which setStatus stores the status enum's name.
     */
    private static final String PLAYLIST_STATUS_KEY = "STATUS";
	
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader is replaced on each load or save and the expander on each expand, so
	 * onStartCommand and onDestroy can cancel whichever one was made last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last status passed to setStatus; copied into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}
	
	public Audio460561_PlaylistManager() {
		super("Audio460561_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this class; without EXTRA_MAX_AGE_MILLISECS, onHandleIntent
	 * would fall back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460561_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
	
	/**
	 * Returns the saved playlist only when the loader neither failed nor was cancelled and the
	 * save is young enough; otherwise returns null and leaves a status giving the reason (STALE,
	 * ERROR_LOADING or NOT_FOUND). A cancelled load returns null without a new status, so
	 * onHandleIntent reports the cancellation. On success it sets FRESH and notifies AudioService
	 * before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				final long loadStart = System.currentTimeMillis();
				
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the saved data, e.g. loadStart 100,000,000 and timestamp 13,000,000
					// give 87,000,000 ms, which exceeds the default 86,400,000 ms limit and makes
					// the playlist STALE.
					long loadedMillisec = loadStart - loader.timestamp;
					// A maxAge of 0 or less skips the check; a negative age, meaning a timestamp
					// later than loadStart, counts as stale.
					if(maxAge <= 0 || (loadedMillisec >= 0 && loadedMillisec <= maxAge)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						newStatus = PlaylistStatus.STALE;
					}
				}
				else if(loader.hasFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch(FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch(IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if(newStatus != null) {
				setStatus(newStatus);
			}
		}
		
		return result;
	}

	/**
	 * Writes the playlist through a PlaylistLoader wrapping it. A null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an error broadcast, while success sends
	 * PLAYLIST_SAVED. The return after the success broadcast keeps it from falling through to the
	 * error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reassigning loader lets onDestroy see the saving loader, which it leaves alone while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch(IOException e) {
				e.printStackTrace();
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
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Updates the field and the stored preference together, so broadcasts and the static readers
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PLAYLIST_STATUS_KEY, status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// to its next step.
				edit.commit();						
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored value must be the name of a
	 * PlaylistStatus constant, since Enum.valueOf throws for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PLAYLIST_STATUS_KEY)) {
				result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));				
			}
		}
		
		return result;
	}

	/**
	 * Sends the current status field, so callers set the status first; filename and playlistId are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the stored status, not the field, so they work from any context without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus load = readStatus(context);
		return load == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus load = readStatus(context);
		return load == PlaylistStatus.LOADING || load == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus load = readStatus(context);
		return load == PlaylistStatus.SAVING || load == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
 	}
	
	@Override
    public void onDestroy() {
		// During SAVING the loader is writing the playlist, so it is left running; otherwise a
		// running or pending load is marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
	
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
	 * never overlap; CANCEL intents also arrive here but match no branch.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports the request at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result: the service flag, the loader state, or an
					// expander left from an earlier EXPAND in this instance all make the outcome
					// CANCELLED_LOADING.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);							
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// status carries the reason loadPlaylist left, such as STALE or NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist current = getCurrentPlaylist();
				if(current != null) {
					String playlistId = current.id;
					// Each of the four extras must be a string-array resource id; the default 0 is
					// not a valid resource, so getStringArray throws if one is missing.
					int dataFiles = intent.getIntExtra(EXTRA_DATA_FILE_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so the save flag is still read and
					// savePlaylist then reports ERROR_SAVING; an empty one turns saving off.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist playlist = current;
					// A cancel that arrived before expansion began ends the request here,
					// reporting the current playlist's id.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							
							if(expander != null) {
								String[] dataFilesArray;
								String[] titlesArray;
								String[] descArray;
								String[] trackTypesArray;

								
								dataFilesArray = resources.getStringArray(dataFiles);
								titlesArray = resources.getStringArray(titles);
								descArray = resources.getStringArray(descriptions);
								trackTypesArray = resources.getStringArray(trackTypes);
								
								expander.sourceFolder = playlist.sourceFolder;
								expander.metaPath = playlist.metaPath;
								expander.indexPath = playlist.indexPath;
								expander.cacheDir = playlist.cacheDir;
								
								// expand takes the four arrays in data, title, description, type
								// order; build yields the playlist that replaces currentPlaylist
								// below.
								playlist = expander.expand(dataFilesArray, titlesArray, descArray, trackTypesArray).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					
					PlaylistStatus newStatus = null;
					// A cancel during expansion is checked before success, so the expanded result
					// is dropped and currentPlaylist keeps the unexpanded playlist.
					if(expander != null && expander.isCancelled()) {
						newStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, playlistId);
					}
					else if(playlist != null) {
						newStatus = PlaylistStatus.EXPANDED;
						setStatus(newStatus);
						// AudioService receives current, the playlist from before expansion;
						// currentPlaylist becomes the expanded one just below.
						AudioService.onPlaylistExpanded(current);
						
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);						
						}
						
						// Saving comes after the EXPANDED broadcast, so listeners see EXPANDED
						// first and then a saved or error broadcast.
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						newStatus = PlaylistStatus.ERROR_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand and no id to send.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy; the cancel intent is still passed to super, which queues it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
