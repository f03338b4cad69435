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
 * IntentService that handles load, expand and save requests one at a time on its worker thread.
 * Each step persists its status to shared preferences so other components can poll it through
 * readStatus, and outcomes are reported through local broadcasts.
 */
public class Audio460589_PlaylistManager extends IntentService {
	private static final String ACTION_CANCEL_LOADING = "com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.action.SAVE";

	private static final String STATUS_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String STATUS_ERROR = "com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.broadcast.ERROR";
	private static final String STATUS_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String STATUS_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String STATUS_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460589.PlaylistManager";
	private static final String STATUS_EXTRA = "STATUS";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000). It is used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L;
	
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 * Once set, it stays set for the life of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status;
	
	public Audio460589_PlaylistManager() {
		super("Audio460589_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	} 

	/**
	 *  Create an Intent to tell this service to load the specified playlist.
	 * 
	 * @param context A Context (e.g. an Activity) from which to create the Intent. 
	 * @param filename The playlist filename.
	 * @return an Intent which can be passed to {@link android.content.Context#startService(Intent)}.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio460589_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so loads requested this way ignore the
		// file's age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	
		return intent;
	}

	/** 
	 * Load a playlist file into an in-memory object {@link Playlist}.
	 * 
	 * @param filename File path to load.
	 * @param maxAgeMillis The maximum age of the playlist file. If it is
	 * positive and the file is older than this (or dated in the future),
	 * the playlist is considered stale and is not loaded.
	 * @return the loaded playlist, or <code>null</code> if none was
	 * loaded or if the file is considered too stale to use.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			PlaylistStatus status;
			try {
				// Sampled before loading, so the time the load itself takes is not counted in the
				// age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled load returns null and leaves the status unchanged, normally
				// LOADING; a failed one sets ERROR_LOADING.
				if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
					long age = now - this.loader.timestamp;
					// Example: with 86400000, a file stamped 25 hours ago has an age of 90000000
					// and is stale. A negative age (a future timestamp) is also stale unless the
					// check is off.
					if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
						result = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh loads.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {			
				// This must come before the IOException catch because it is a subclass. A missing
				// file gives NOT_FOUND, not ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {		
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}			
		} 
		return result;
	}
	
	/** 
	 * Reads the status last written to shared preferences.
	 *
	 * @return the last known status of the PlaylistManager. 
	 */
	static PlaylistStatus readStatus(ContextWrapper target){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = target.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN.
		if ((pref != null) && (pref.contains(STATUS_EXTRA))) {
			String str = pref.getString(STATUS_EXTRA, PlaylistStatus.UNKNOWN.name());
			// The stored text must exactly match an enum constant name, which writeStatus ensures
			// by storing name().
			status = PlaylistStatus.valueOf(str);
		}
		return status;
	}

	/**
	 * Get the prefix of the PlaylistManager's preferences and actions. 
	 */
	public static String getPrefix(){
		return PREFS_NAME + ".";
	}
	
	/**
	 * @param pl the Playlist which is now the "current" one.
	 */
	static void setCurrentPlaylist(Playlist pl){
		Audio460589_PlaylistManager.currentPlaylist = pl;
	}
	
	/** 
	 * Save a playlist file from an in-memory object {@link Playlist}.
	 * 
	 * @param pl The Playlist to save.
	 * @param filename File path to save into.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// Nothing is written when there is no playlist or no filename. Only ERROR_SAVING is
		// recorded and broadcast.
		if ((pl == null) || (filename == null) || ("".equals(filename))){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(pl);
		if (this.loader != null) {
			try {			
				this.loader.save(this, filename);					
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {	
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}			
		}
		
	}

	/**
	 * Keeps the field and the persisted copy in step. The field feeds the STATUS extra of
	 * broadcasts, and the persisted copy feeds isLoading and isSaving.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		writeStatus(STATUS_EXTRA, status);
		
	}
	
	//--- Broadcast methods ---------------------------------------------------
	
	/**
	 * Notify listeners that the PlaylistManager has saved a playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(STATUS_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);			
		this.broadcastManager.sendBroadcast(intent);		
	}
	
	 /**
 	 * Notify listeners that the PlaylistManager has encountered an error with a playlist.
 	 * 
 	 * @param fileName The name of the file that triggered the error (if any)
 	 * @param id The id of the playlist that triggered the error (if any)
 	 */
 	private void broadcastError(String fileName, String id) {
 		Intent intent = new Intent();
 		intent.setAction(STATUS_ERROR);
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		
 		// Callers must set the status first, since its current name is what gets sent.
 		intent.putExtra(EXTRA_STATUS, this.status.name());
 		if (fileName != null){
 			intent.putExtra(EXTRA_FILENAME, fileName);	
 		}
 		if (id != null){
 			intent.putExtra(EXTRA_PLAYLIST_ID, id);	
		} 		
 		this.broadcastManager.sendBroadcast(intent);		
 	}
	
 	/**
 	 * @return the current playlist.
 	 */
	static Playlist getCurrentPlaylist() {		
		return Audio460589_PlaylistManager.currentPlaylist;
	}

	/**
	 * @return <code>true</code> if a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper target){
		PlaylistStatus status = readStatus(target);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return <code>true</code> if a playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper target) {
		// EXPANDING counts as both loading and saving.
		PlaylistStatus status = readStatus(target);
		return ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * @return <code>true</code> if a playlist is being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper target) {
		PlaylistStatus status = readStatus(target);
		return ((status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		// Every broadcast method depends on this. Android runs onCreate before any intent is
		// delivered.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
		
	/* (non-Javadoc) 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy(){
		// A save in progress is left to finish. Only a loader that has started or is running is
		// marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning())){
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())){
			this.expander.cancel();
		}
		super.onDestroy();		
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// N.B.: Running on worker thread
		if (intent == null){
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// LOADING is persisted before the filename is checked, so an empty filename moves
			// LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(
					EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE);
			if ((filename == null) || ("".equals(filename))){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist pl = loadPlaylist(filename, maxAge);
				// Cancellation takes precedence: a playlist loaded just before the cancel is
				// discarded. The expander checked here is whatever an earlier expand request left
				// behind.
				if (this.cancelled 
						|| ((this.loader != null) && (this.loader.isCancelled()))
						|| ((this.expander != null) && (this.expander.isCancelled()))){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (pl != null) {
					// A new playlist (pl) was loaded. Notify our 
					// broadcast infrastructure...
					if (pl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(STATUS_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before broadcasting so receivers that call getCurrentPlaylist
						// see the new playlist.
						Audio460589_PlaylistManager.currentPlaylist = pl;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

						this.broadcastManager.sendBroadcast(broadcastIntent);		
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(STATUS_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);		
				} 
			}												
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {									
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion rebuilds the current playlist, so there must already be one.
			Playlist old = Audio460589_PlaylistManager.currentPlaylist;
			if (old == null) {
				// The current playlist is unknown
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist result = null;
			String id = old.id;	
			
			// A missing resource id extra defaults to 0.
			int fileResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			int descResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(
						EXTRA_FILENAME);
			// Requires the flag and a filename other than "". A null filename passes this test,
			// and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpand = ((!"".equals(filename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));				
				
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
				broadcastError(null, old.id);
				return;
			} else {		
				Resources res = getResources();
				if (res != null) {
					this.expander = new Playlist.PlaylistExpander(old.id, old.name);
					if (this.expander != null) {
						String[] files = res.getStringArray(fileResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descResId);
						String[] types = res.getStringArray(typesResId);
						// Initialize the expander with other properties from the old Playlist 
						this.expander.description = old.description;
						this.expander.author = old.author;
						this.expander.imageUrl = old.imageUrl;
						this.expander.link = old.link;
						
						result = this.expander.expand(files, titles, descriptions, types).build();						
					}				
				}
			}

			// A cancelled expander takes precedence over any result.
			if ((this.expander != null) && (this.expander.isCancelled())){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} else if (result != null){
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the old playlist, before currentPlaylist is replaced below.
				AudioService.onPlaylistExpanded(old);
				if (result != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(STATUS_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					Audio460589_PlaylistManager.currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);		
				}
				if (saveAfterExpand){
					// Runs after the EXPANDED broadcast, so receivers get that broadcast before
					// the save outcome.
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}							
		} else if (ACTION_SAVE_PLAYLIST.equals(action)){
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(
						EXTRA_FILENAME);
			// Saves whatever playlist is current. If there is none, this reports ERROR_SAVING.
			savePlaylist(Audio460589_PlaylistManager.currentPlaylist, filename);					
		}
		// else, cancel or unknown action: nothing to do here
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because a queued request would only run
			// after the current load or expand had finished.
			if (ACTION_CANCEL_LOADING.equals(action)){
				// Manager needs to stop loading or expanding.
				this.cancelled = true;
				if (this.loader != null){
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null){
					this.expander.cancel();
				}
				stopSelf(); // Destroys the IntentService
			}
 		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	
	/** 
	 * Writes a status to shared preferences, from which it can be read
	 * with {@link #readStatus(ContextWrapper)}.
	 *
	 * @param name The preference key.
	 * @param status The playlist manager's status.
	 */
	private void writeStatus(String name, PlaylistStatus status){	
		SharedPreferences pref = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null){
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null){
				ed.putString(name, status.name());
				// commit writes synchronously, so the status is persisted before the next step
				// runs.
				ed.commit();
			}
		}
	}

}
