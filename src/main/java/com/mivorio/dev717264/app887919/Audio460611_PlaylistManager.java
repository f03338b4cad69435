/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist and checks its age, EXPAND fills the current playlist skeleton from string-array
 * resources and can then save it, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in the volatile status field and in private SharedPreferences, so
 * the static helpers such as isLoading can read progress without a reference to the service.
 * Results reach listeners as local broadcasts, and the loaded or expanded playlist is kept in the
 * static currentPlaylist. A CANCEL intent is acted on early in onStartCommand, which flags the
 * running loader or expander and stops the service.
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

public class Audio460611_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist. EXPAND reads it as the skeleton and SAVE writes it, so a LOAD, an EXPAND
	 * or setCurrentPlaylist must have set it first.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent changes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onCreate. Every broadcast this service sends goes through it, so the broadcasts stay
	 * inside the app's process.
	 */
	private LocalBroadcastManager broadcaster;

	
	public static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460611.PlaylistManager.";	
	public static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public Audio460611_PlaylistManager() {
		super("Audio460611_PlaylistManager");
	}
	
	/**
	 * Keeps the in-memory field and the persisted copy in step. The commit in writeStatus is
	 * synchronous, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		writeStatus("STATUS", value);
	}

	//creates the Intent that starts this service with the LOAD action
	static Intent createLoadIntent(Context context, String filename) {
		Intent loaderIntent = new Intent(ACTION_LOAD, null, context, Audio460611_PlaylistManager.class);
		loaderIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist. This intent therefore loads the
		// file however old it is, instead of using the 24-hour default that applies when the extra
		// is absent.
		long maxAge = 0;
		loaderIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return loaderIntent;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file and key as writeStatus. With no stored value the result
		// stays UNKNOWN; otherwise valueOf turns the stored enum name back into the constant.
		SharedPreferences statusPrefs = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460611.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			//read the string from the prefs
			String stringResult = statusPrefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name());
			//convert it to the object
			result = PlaylistStatus.valueOf(stringResult);
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void writeStatus(String key, PlaylistStatus value){
		SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460611.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null) {
				statusEditor.putString(key, value.name());
				statusEditor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename){
		Intent playlistSaved = new Intent();
		playlistSaved.setAction(PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME,filename);
		broadcaster.sendBroadcast(playlistSaved);
		
	}
	
	/**
	 * Every error carries the current status name, so the single ERROR action covers load, expand,
	 * save and cancel failures. The filename and the id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistID){
		Intent error = new Intent();
		error.setAction(ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null){
			error.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper context){
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading too, so callers treat an expansion as a load that is still
		// in progress.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING){
			result = true;
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context){
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	    // A loader working on a save is left alone while status is SAVING. A pending or running
	    // load is marked CANCELLED instead.
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning() )){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }

	    if (expander != null && (expander.isPending() || expander.isRunning())){
	    	expander.cancel();
	    }
	    
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is missing; createLoadIntent always sends 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); //default of 24 hours
			// A missing or empty name fails at once with ERROR_LOADING, before any loader is
			// created.
			if (filename == null || "".equals(filename)){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge); 
			// Any of three cancel signals voids the result: the flag set by onStartCommand, a
			// cancelled loader or a cancelled expander. Example: a CANCEL that arrives during
			// loader.load sets cancelled, so even a non-null playlist ends in CANCELLED_LOADING
			// and is never published.
			if (!cancelled
					&& (loader == null || !loader.isCancelled())
					&& (expander ==null || !expander.isCancelled())
			) {
				if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoaded = new Intent();
						playlistLoaded.setAction(PLAYLIST_LOADED);
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is already FRESH from loadPlaylist. The shared playlist is
						// replaced before the broadcast is sent, so a receiver that calls
						// getCurrentPlaylist gets the new one.
						currentPlaylist = playlist;
						playlistLoaded.putExtra(EXTRA_FILENAME, filename);
						playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(playlistLoaded);
					}
					return;
				}
				//no playlist could be loaded
				Intent playlistNotLoaded = new Intent();
				playlistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
				playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// This carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(playlistNotLoaded);
				return;
			} 
			
			//cancelled
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		} else if (ACTION_EXPAND.equals(action)){
			setStatus(PlaylistStatus.EXPANDING);
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			boolean saveAfterExpanding = false;
			String filename = null;
			// The skeleton is whatever the last LOAD, EXPAND or setCurrentPlaylist stored. Without
			// one, the expansion fails with ERROR_EXPANDING and the error broadcast carries no
			// filename and no id.
			Playlist playlistSkeleton = currentPlaylist;
			String skeletonPlaylistId = null;
			if (playlistSkeleton != null){
				skeletonPlaylistId = playlistSkeleton.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename blocks the save flag. A missing filename still reads the
				// flag, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			// Catches a CANCEL that was handled before the expander existed.
			if (cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistSkeleton.id);
				return;
			} else if (playlistSkeleton != null) {
				Resources r = getResources();
				if (r != null){
					// Stored in the field so that onStartCommand and onDestroy can cancel it while
					// expand runs on this thread.
					this.expander = new Playlist.PlaylistExpander(playlistSkeleton.id, playlistSkeleton.name);
					if (this.expander != null){
						// The four string arrays come from resource ids supplied in the intent and
						// are passed to expand in this order.
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander expander = this.expander;
						// Copies the metadata that the constructor does not take from the
						// skeleton, so the expanded playlist keeps its author, album, image and
						// genre.
						expander.author = playlistSkeleton.author;
						expander.album = playlistSkeleton.album;
						expander.imageUrl = playlistSkeleton.imageUrl;
						expander.genre = playlistSkeleton.genre;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during expand outranks the result: even a built playlist is dropped and
			// CANCELLED_EXPANDING is reported.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, skeletonPlaylistId);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the skeleton, and currentPlaylist is replaced by the
				// expanded playlist only after this call.
				AudioService.onPlaylistExpanded(playlistSkeleton);
				if (playlist != null) {
					Intent playlistExpanded = new Intent();
					playlistExpanded.setAction(PLAYLIST_EXPANDED);
					playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(playlistExpanded);
				}
				// Saving runs on the same worker thread, so EXPANDED is followed by SAVING and
				// then by SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, skeletonPlaylistId);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist also sets SAVING itself. Setting it here as well means a null playlist
			// or filename still passes through SAVING before ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation was already applied in onStartCommand, so the queued intent only needs
			// to be consumed here.
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, whereas onHandleIntent would
		// wait for the current job to end. That lets a cancel reach a load or expansion that is
		// already running; stopSelf then leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
			this.cancelled = true;
		    if (loader != null ){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		    if (expander != null){
		    	expander.cancel();
		    }
			this.stopSelf();
		}
		// The CANCEL intent is still passed to the superclass and queued, and onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		// Kept in a field so that a CANCEL from onStartCommand can mark it while load blocks this
		// thread.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
    	Playlist result = null;
		try {
			// The clock is read before loading, so the time a slow load takes is not added to the
			// computed age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Cancelled leaves status at LOADING and failed sets ERROR_LOADING; the result is null.
			if (loader.isCancelled() || loader.hasFailed()) {
				//cancelled -- do nothing; failed -- ERROR_LOADING
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				// Example: with maxAge 86400000, a timestamp 3600000 ms old gives an age of
				// 3600000, which is FRESH. A timestamp 90000000 ms old, or one ahead of now so the
				// age is negative, gives STALE and a null result.
				long age = now - loader.timestamp;
				if (maxAge <= 0 /* no age limit */ || (age >= 0 /* playlist can't be from the future! */ && age <= maxAge)){
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				 } else {
					setStatus(PlaylistStatus.STALE);
				}
		    }
		} catch (FileNotFoundException e) {
			//the playlist file has not been saved yet
			setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
	    	e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist, a null or empty filename, or an IOException from save all end in
		// ERROR_SAVING with an error broadcast. Only a completed save sends PLAYLIST_SAVED.
		if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist; onDestroy tells this
			// save apart from a load by the SAVING status.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
		    try {
		    	loader.save(this, filename);
		    	success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		}
		if (!success){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
}
