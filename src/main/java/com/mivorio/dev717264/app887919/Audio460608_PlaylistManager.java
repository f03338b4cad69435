/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, reporting
 * each outcome through local broadcasts. Each step records a PlaylistStatus both in memory and in
 * SharedPreferences, so the static isLoading/isExpanding/isSaving checks can read progress from
 * any ContextWrapper without binding to the service. The loaded or expanded playlist is kept in
 * the static currentPlaylist, which expand and save then read. A cancel intent is handled on the
 * main thread in onStartCommand, which sets flags and cancels the loader and expander that the
 * worker checks after each step.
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
import java.util.concurrent.TimeUnit;

public class Audio460608_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives one service instance; it is replaced only after a successful,
	 * uncancelled load or a successful expand, and can also be set from outside through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private static final String PLAYLIST_STATUS = "STATUS";
	/**
	 * Also used as the SharedPreferences file name for the persisted status, while extras use the
	 * shorter EXTRA_PREFIX.
	 */
	private static final String PREFIX = "com.mivorio.dev717264.app887919.Audio460608.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager";
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	// Use volatile for mutable variables accessed outside the callback handlers.
	// The cancelled variable is set from a service callback on the main thread.
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status written to preferences; onDestroy and the error broadcasts
	 * read this rather than the stored value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio460608_PlaylistManager() {
		super("Audio460608_PlaylistManager");
	}

	/**
	 * Max age is set to 0, so a load started from this intent accepts a file of any age; the
	 * one-day default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio460608_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Returns null when the file is stale, missing, cancelled, failed or unreadable, and status
	 * records which of these happened. After a cancel inside open, status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		try {
			// Stored in the field before load starts so a cancel from the main thread can reach it
			// while it runs.
			playlistFile = new Playlist.PlaylistLoader();
			if (playlistFile != null) {
				// Taken before load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long fileAge = now - playlistFile.timestamp;
					// Example: maxAge 86,400,000 (one day) and a timestamp two hours old gives
					// fileAge 7,200,000, so FRESH; a timestamp in the future gives a negative age
					// and STALE.
					if (maxAgeMilliseconds <= 0 || fileAge >= 0 && fileAge <= maxAgeMilliseconds) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, but currentPlaylist is set by onHandleIntent
						// only after its own cancellation check.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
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
	 * UNKNOWN is returned when no status was ever stored; valueOf throws IllegalArgumentException
	 * if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = c.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if(settings != null && settings.contains(PLAYLIST_STATUS)) {
			String statusName = settings.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getPrefix() {
		return PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio460608_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with an
	 * error broadcast, without passing through SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus called elsewhere sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PLAYLIST_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell which step failed or was
		// cancelled; filename and playlist ID are added only when non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		Playlist newPlaylist = null;
		final String action = intent.getAction();
		String filename, playlistId;
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so a previous status never
			// survives into this request.
			setStatus(PlaylistStatus.LOADING);
			filename  = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					TimeUnit.DAYS.toMillis(1)); // Default to cache expiration of 1 day.
        	if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
        	}
        	newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
        	// Checked after loading because a cancel may arrive on the main thread mid-load; any
        	// of the three cancel signals wins over a result, even a non-null playlist.
        	if (cancelled 
        			|| playlistFile != null && playlistFile.isCancelled() 
        			|| expander != null && expander.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
        	} else if (newPlaylist != null) {
	        	Intent broadcast = new Intent();
	    		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		currentPlaylist = newPlaylist;
	    		broadcast.putExtra(EXTRA_FILENAME, filename);
	    		broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	    		broadcaster.sendBroadcast(broadcast);
        	} else {
	        	Intent broadcast = new Intent();
	    		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
	    		// ERROR_LOADING.
	    		broadcast.putExtra(EXTRA_STATUS, status.name());
	    		broadcast.putExtra(EXTRA_FILENAME, filename);
	    		broadcaster.sendBroadcast(broadcast);        		
        	}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			int filesArrayResId;
			int titlesArrayResId;
			int descriptionsArrayResId;
			int trackTypesArrayResId;
			
			// Taken into a local so the whole expansion works on one playlist even if the static
			// field changes meanwhile.
			Playlist originalPlaylist = currentPlaylist;
	    	if (originalPlaylist == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
	    	}
	    	playlistId = originalPlaylist.id;
	    	// Each resource ID defaults to 0 when the extra is missing.
	    	filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	filename = intent.getStringExtra(EXTRA_FILENAME);
	    	boolean save = false;
	    	// A null filename passes this check; if save is then requested, savePlaylist rejects
	    	// it with ERROR_SAVING.
	    	if (!"".equals(filename)) {
	    		save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    	}

	    	// Catches a cancel that arrived before expansion starts; a cancel during expansion is
	    	// caught through expander after it returns.
	    	if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, originalPlaylist.id);
    			return;
	    	} else if (originalPlaylist != null) {
	    		Resources res = getResources();
	    		if (res != null) {
	    			// Assigned to the field before expand so onStartCommand and onDestroy can
	    			// cancel it while it runs.
	    			expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
	    			if (expander != null) {
			    		// Each ID must name a string array resource; getStringArray throws
			    		// Resources.NotFoundException otherwise, and nothing here catches it.
			    		String[] filesArray = res.getStringArray(filesArrayResId);
			    		String[] titlesArray = res.getStringArray(titlesArrayResId);
			    		String[] descriptionsArray = res.getStringArray(descriptionsArrayResId);
			    		String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);
		    			// Metadata is copied from the original before expand so the built playlist
		    			// keeps it.
		    			expander.author = originalPlaylist.author;
	    				expander.genre = originalPlaylist.genre;
	    				expander.album = originalPlaylist.album;
	    				expander.imageUrl = originalPlaylist.imageUrl;
	    				newPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
		    		}
	    		}
	    	}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the original playlist, before currentPlaylist is replaced
				// by the expanded one.
				AudioService.onPlaylistExpanded(originalPlaylist);
	        	if (newPlaylist != null) {
		        	Intent broadcast = new Intent();
		    		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		currentPlaylist = newPlaylist;
		    		broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    		broadcaster.sendBroadcast(broadcast);
	        	}
	    		// Runs after the EXPANDED broadcast, so status moves on to SAVING and then SAVED
	    		// or ERROR_SAVING.
	    		if (save) {
		    		savePlaylist(newPlaylist, filename);
		    	}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
	    	// Saves whatever currentPlaylist holds at this moment, which may be null and then ends
	    	// in ERROR_SAVING.
	    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast method can rely on it being
		// set.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	};
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Don't cancel in the middle of saving!
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread while the worker may be busy, so it only sets volatile flags and
    	// cancel states that the worker checks after each step.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;

	    	// Cancel the loader in case it is loading currently.
    		if (playlistFile != null) {
	    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		
	    	if (expander != null) {
				expander.cancel();
			}		

	    	stopSelf();
    	}
    	// The cancel intent is still queued; onHandleIntent matches no action for it, so it does
    	// nothing there.
    	return super.onStartCommand(intent, flags, startId);
	}
}
