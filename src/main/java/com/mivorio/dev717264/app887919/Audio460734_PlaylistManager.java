/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. Each intent sets a status that is kept in a volatile field and
 * in SharedPreferences, so the static helpers can read it from other components. Loading goes
 * through loadPlaylist and then one of the loaded, not-loaded or error broadcasts. Expanding and
 * saving work on the static currentPlaylist, which the loaded and expanded broadcasts replace.
 * Cancel intents are caught on the main thread in onStartCommand and set flags that the worker
 * checks after each long step.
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

public class Audio460734_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it to
	 * other classes.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460734.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * The status is stored here under PLAYLIST_STATUS_KEY as the enum constant's name and read
	 * back with valueOf.
	 */
	private static final String PLAYLIST_STATUS_PREFS = "com.mivorio.dev717264.app887919.Audio460734.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";

	/**
	 * Extras use a different prefix from actions, so the two string sets never share keys.
	 */
	public static final String PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.";
	public static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =  BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";	
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * The field is static, so the playlist outlives this service instance and getCurrentPlaylist
	 * can return it to other classes.
	 */
	private static Playlist currentPlaylist;

	
	public Audio460734_PlaylistManager() {
		super("Audio460734_PlaylistManager");
	}
	
	
	@Override
	public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy(){
		
		// While a save is running, the loader is left alone so the write is not interrupted; only
		// a load in progress is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null){
			if (loader.isRunning() || loader.isPending()){
		    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null){
			if (expander.isRunning() || expander.isPending()){
		    	expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because IntentService runs queued intents one at a time, so a
		// queued cancel would only run after the current job finished. The intent is still passed
		// to super, and onHandleIntent treats it as a no-op.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			if (loader != null){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null){
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
    /**
     * These helpers read the persisted status, so they reflect the last setStatus call without
     * needing a service instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw){
    	PlaylistStatus statusTemp = readStatus(cw);
    	return statusTemp == PlaylistStatus.SAVING 
    			|| statusTemp == PlaylistStatus.EXPANDING;    	
    }    
    
    
    static boolean isLoadingOrExpanding(ContextWrapper cw){
    	PlaylistStatus statusTemp = readStatus(cw);
    	return statusTemp == PlaylistStatus.LOADING 
    			|| statusTemp == PlaylistStatus.EXPANDING;
    }    
 
    
	static boolean isExpanding(ContextWrapper cw){
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * A missing key gives UNKNOWN, and a stored string that names no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw){
		PlaylistStatus statusTemp = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY))
			statusTemp = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name())); 
		return statusTemp;		
	}
	
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so intents built here accept a
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460734_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename); 	
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent==null){
			return;			
		}
		
	    // Each intent carries one action, and its status is set first so readStatus shows the work
	    // as in progress.
	    final String action = intent.getAction();
	    Playlist playlist = null;
	    
	    if (ACTION_LOAD.equals(action)) {
	    	
	    	setStatus(PlaylistStatus.LOADING);
	    	
	    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	// Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms, which is one day.
	    	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);

	    	// A null or empty filename ends the job with ERROR_LOADING before any loader is
	    	// created.
	    	if (filename == null || "".equals(filename)){
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
	    		    	
	    	playlist = loadPlaylist(filename, maxAge);
	    	// Loading is synchronous, so cancellation can only be seen after it returns, and a
	    	// cancelled job reports CANCELLED_LOADING even if a playlist was read.
	    	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
	    	if (playlist != null){
	    		broadcastPlaylistLoaded(playlist, filename);
	    	}else{
	    		// This covers STALE, NOT_FOUND and ERROR_LOADING, and the status extra tells
	    		// receivers which one happened.
	    		broadcastPlaylistNotLoaded(filename);
	    	}
	    	   
	    }else if (ACTION_EXPAND.equals(action)) {

	    	setStatus(PlaylistStatus.EXPANDING);

	    	playlist = getCurrentPlaylist();

	        if (playlist != null){
	        	
		    	// The resource ids default to 0, which getStringArray rejects with
		    	// Resources.NotFoundException, so callers must supply all four ids.
		    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// A save happens only if the flag is set and the filename is not empty; a null
	    		// filename passes this test, and savePlaylist then reports ERROR_SAVING.
	    		boolean saveAfterExpanding = !"".equals(filename) 
	    				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);	    		
		        
		        Playlist playlistExpanded = null;
		    	if (cancelled){
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlist.id);
		    		return;
		    	}else if (playlist != null){
		            Resources res = getResources();
		            if (res != null){
				    	// Author, image URL, description and link are copied from the source
				    	// playlist, so the expanded playlist keeps the same metadata.
				    	this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			    		if (this.expander != null){
			    			String[] files = res.getStringArray(filesResId);
				    		String[] titles = res.getStringArray(titlesResId);
				    		String[] descriptions = res.getStringArray(descriptionsResId);
				    		String[] trackTypes = res.getStringArray(trackTypesResId);
				    		this.expander.author = playlist.author;
				    		this.expander.imageUrl = playlist.imageUrl;
				    		this.expander.description = playlist.description;
				    		this.expander.link = playlist.link;
			    			// The four arrays are matched by position, so entry i of each
			    			// describes the same track.
			    			playlistExpanded = this.expander.expand(files, titles, descriptions, trackTypes).build();	    			
			    		}
		            }
		        }

		    	// A cancel from onStartCommand or onDestroy during expansion throws away the
		    	// result, even if one was built.
		    	if (expander != null && expander.isCancelled()){
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlist.id);
		    		return;
		    	}
		    	
				if (playlistExpanded != null){
	    			setStatus(PlaylistStatus.EXPANDED);
	    			
	    			// AudioService gets the playlist before expansion, because
	    			// broadcastPlaylistExpanded replaces currentPlaylist with the expanded one.
	    			AudioService.onPlaylistExpanded(playlist);	    				    			
	    			
	    			playlist = playlistExpanded;
	    			broadcastPlaylistExpanded(playlist);	    			
	    			if (saveAfterExpanding){
	    				savePlaylist(playlist, filename);
	    			}
				}else{
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);		    		
		    		broadcastError(null, playlist.id);
				}	        	
	    	}else{
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    	}

	    }else if (ACTION_SAVE.equals(action)) {
	    	
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	// The playlist saved is whichever one was last stored as current, whether loaded,
	    	// expanded or set directly.
	    	playlist = getCurrentPlaylist();
	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	savePlaylist(playlist, filename);
	    	
	    }else if (ACTION_CANCEL.equals(action)) {
	    	// cancellation is handled in onStartCommand
	    }
	}
	
	
	/**
	 * The field supplies the status extra in broadcasts, and the preference serves readStatus for
	 * other components, so both must change together.
	 */
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		saveStatusPref(PLAYLIST_STATUS_KEY, newStatus);
	}
	
	
	/**
	 * Returns null when the playlist is stale, cancelled, failed, missing or unreadable, and the
	 * status says which.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;

    	loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try{
				// The time is taken before load, so the time spent loading does not count toward
				// the age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()){
			    	// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
			    	// currentTime, age exceeds maxAge and the result is STALE; a negative age,
			    	// where the timestamp is in the future, is also stale.
			    	long age = currentTime - loader.timestamp;
			    	// Проверка возраста плейлиста.
			    	if (maxAge > 0 && (age < 0 || age > maxAge)){
			    		setStatus(PlaylistStatus.STALE);
			    		return null;
			    	}

			    	// readPlaylist runs only after the age check, so a stale playlist is never
			    	// read or passed to AudioService.
			    	playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
		    		AudioService.onPlaylistLoaded(playlist);
				}else if (loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
	    		// FileNotFoundException is a subclass of IOException, so its catch must come first
	    		// to report NOT_FOUND rather than ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist == null || filename == null || "".equals(filename)){
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The loader is replaced by one wrapping the playlist, and because the status is SAVING,
		// onDestroy will not cancel it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null){
    		try {
				loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
			}
		}		
	}

	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename){		
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the
		// new playlist.
		currentPlaylist = playlist;
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}
	

	private void broadcastPlaylistNotLoaded(String filename){		
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status sent is the one at the time of the broadcast, as set by loadPlaylist.
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);	    
	    broadcastManager.sendBroadcast(broadcastIntent);
	}
	

	private void broadcastError(String filename, String playlistid){		
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    // Filename and id are added only when non-null, so receivers can use hasExtra to see which
	    // applies.
	    if (filename != null){
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistid != null){
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
	    }
	    broadcastManager.sendBroadcast(broadcastIntent);
	}
	

	private void broadcastPlaylistSaved(String filename){		
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	
	private void broadcastPlaylistExpanded(Playlist playlist){		
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}
	

	private void saveStatusPref(String key, PlaylistStatus newStatus){
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null){
				prefsEditor.putString(key, newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns; blocking here is acceptable on the worker thread.
				prefsEditor.commit();
			}
		}
	}
}
