/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread. Results go out as
 * local broadcasts, and progress is kept as a status persisted in SharedPreferences.
 * onHandleIntent dispatches on the action: LOAD calls loadPlaylist, EXPAND merges string-array
 * resources into the static loadedPlaylist and may then save it, and SAVE writes loadedPlaylist to
 * a file. Every status change goes through setStatus, which updates the field and commits the
 * preference, so the static readStatus helpers can see progress from other components. CANCEL is
 * handled in onStartCommand on the main thread, which sets flags that the worker checks after
 * loading or expanding.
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

public class Audio460667_PlaylistManager extends IntentService {
	public static String getPrefix() { return "com.mivorio.dev717264.app887919.Audio460667.PlaylistManager."; }
	private static final String PREFERENCES = "com.mivorio.dev717264.app887919.Audio460667.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Only LOAD, EXPAND and SAVE do work in onHandleIntent; CANCEL takes effect in onStartCommand.
	 */
	private static final String
		ACTION_SAVE = getPrefix() + "action.SAVE",
		ACTION_LOAD = getPrefix() + "action.LOAD",
		ACTION_EXPAND = getPrefix() + "action.EXPAND",
		ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String
		BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * This prefix lacks the Audio460667 segment that getPrefix has, so extra keys must come from
	 * these constants and not from getPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";

	private static final String
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a service instance; LOAD and EXPAND set it, SAVE and EXPAND read it.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the persisted status; error and not-loaded broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	
	public Audio460667_PlaylistManager() {
		super("Audio460667_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460667_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * finished or error. An error that is not a cancellation sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		try {
			// The time is taken before load, so age is measured from when the request began.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long age = now - playlistLoader.timestamp;
				// Only a positive max age is checked; with maxAge 86400000 and a timestamp
				// 90000000 ms before now, age 90000000 exceeds it and gives STALE, and a timestamp
				// later than now is stale too.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// AudioService is told about the playlist here, before onHandleIntent broadcasts
				// it.
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else if (!playlistLoader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(errorStatus);
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so callers need no running service; it is UNKNOWN when nothing
	 * has been written, and Enum.valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast before
	 * any write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field makes onDestroy look at this save loader, and the SAVING status
		// keeps onDestroy from cancelling it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Each change is committed at once, so readStatus in another component sees the same value as
	 * the field.
	 */
	private void setStatus(PlaylistStatus newstatus) {
		status = newstatus;
		writeStatusPref(PREF_STATUS, newstatus);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		// commit writes synchronously, so the stored status follows the order of setStatus calls.
		editor.commit();
	}
	
	/**
	 * The current status is attached so receivers can tell which failure happened; filename and
	 * playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	/**
	 * EXPANDING counts as both loading and saving in the two checks below.
	 */
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoading(ContextWrapper context) { 
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) { 
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it has to exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled unless a save is in progress, so a save is not
		// cut short when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Without the extra, a file older than 86400000 ms (one day) is treated as stale.
    		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    		Playlist playlist = null;
    		if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			sendErrorBroadcast(filename, null);
    			return;
    		}
    		playlist = loadPlaylist(filename, maxAgeMillis);
			// A CANCEL flag, a cancelled loader or a pending expander all replace whatever status
			// loadPlaylist set with CANCELLED_LOADING.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isPending())) {
   				setStatus(PlaylistStatus.CANCELLED_LOADING);
   				sendErrorBroadcast(filename, null);
   				return;
			}
			// The broadcast carries the status loadPlaylist left, such as STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null) {
				Intent loadIntent = new Intent();
				loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadIntent.putExtra(EXTRA_STATUS, status.name());
				loadIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(loadIntent);
				return;
			}
			if (playlist != null) {
    			Intent loadIntent = new Intent();
    			loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    			loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// Stored before the broadcast so receivers that call getLoadedPlaylist get this
    			// playlist.
    			loadedPlaylist = playlist;
    			loadIntent.putExtra(EXTRA_FILENAME, filename);
    			loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    			broadcastManager.sendBroadcast(loadIntent);			
    		}
    		return;
        }
        if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist = null;
        	// Expansion works on the last loaded playlist; without one, the branch ends with
        	// ERROR_EXPANDING and no playlist id.
        	Playlist origPlaylist = loadedPlaylist;
        	if (origPlaylist != null) {
    			final String playlistId = origPlaylist.id;
        		// Missing resource ids default to 0 and go straight to getStringArray.
        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// A null filename passes this test, since "".equals(null) is false, and
        		// savePlaylist then rejects it with ERROR_SAVING.
        		final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	sendErrorBroadcast(null, origPlaylist.id);
            		return;
        		} 
        		else if (origPlaylist != null) {
    				Resources res = getResources();
    				if (res != null) {
    					// The expander starts from the original playlist's id, name, folder and
    					// track arrays; expand adds the resource arrays and build yields a new
    					// Playlist.
    					playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
    					if (playlistExpander != null) {
    						final String[] files = res.getStringArray(filesResId);
    						final String[] titles = res.getStringArray(titlesResId);
    						final String[] descriptions = res.getStringArray(descriptionsResId);
    						final String[] trackTypes = res.getStringArray(trackTypesResId);
    						playlistExpander.sourceFolder = origPlaylist.sourceFolder;
    						playlistExpander.files = origPlaylist.files;
    						playlistExpander.titles = origPlaylist.titles;
    						playlistExpander.descriptions = origPlaylist.descriptions;
    						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
    					}
    				}
        		}
    			// A pending expander after expand is taken as a cancellation.
    			if (playlistExpander != null && playlistExpander.isPending()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	sendErrorBroadcast(null, playlistId);
        			return;
    			}
        		if (playlist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				// AudioService gets the original playlist, while loadedPlaylist becomes the
    				// expanded one just below.
    				AudioService.onPlaylistExpanded(origPlaylist);
    				if (playlist != null) {
        				Intent expandedIntent = new Intent();
        				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				loadedPlaylist = playlist;
        				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					broadcastManager.sendBroadcast(expandedIntent);			
    				}
                    // The save runs after the expanded broadcast, so the status goes EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (save) {
                    	savePlaylist(playlist, filename);
                    	return;
                    }
                	return;
        		}
        		// Reached when no playlist was built, for example when getResources returned null.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
            	sendErrorBroadcast(null, playlistId);
            	return;
    		}
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
        	sendErrorBroadcast(null, null);
            return;
        }
        if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        // The CANCEL intent is still queued by super.onStartCommand and arrives here after earlier
        // work, with nothing left to do.
        if (ACTION_CANCEL.equals(action)) {
        	// cancellation is handled in onStartCommand
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        // onStartCommand runs on the main thread before the intent is queued, so these flags
	        // reach a load or expansion already running on the worker.
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	    		if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		if (playlistExpander != null) playlistExpander.cancel();
	    		stopSelf();
	        }
		}
       return super.onStartCommand(intent, flags, startId);
    }
}
