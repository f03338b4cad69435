/*
 * Runs playlist work on the background thread of an IntentService. It loads a playlist file with a
 * freshness check, expands the current playlist from four string-array resources and optionally
 * saves the result, or saves the current playlist. The service keeps the playlist being worked on
 * in a static field shared with other components. Each status change is held in a volatile field
 * and also committed to SharedPreferences, so static queries can read it without binding. Outcomes
 * go out as local broadcasts whose extras carry the filename, playlist id and status name. A
 * cancel intent is acted on in onStartCommand, on the main thread, while the worker thread checks
 * the cancel flags after each step.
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

public class Audio460636_PlaylistManager extends IntentService {
	
	/**
	 * Serves as the prefix of the action strings and also as the SharedPreferences file name that
	 * readStatus and putStatus share.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev717264.app887919.Audio460636.PlaylistManager";

	/**
	 * The action constants at the end of the class call this during static initialisation; that
	 * works because ACTION_BASE is a compile-time constant, so it already has its value.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE + ".";
	}
	
	// Static intent creators
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent;
		intent = new Intent(Audio460636_PlaylistManager.ACTION_LOAD, null, context, Audio460636_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which needs
		// maxageMillisecs > 0; an intent without this extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand writes to these from the main thread while onHandleIntent
	 * uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile Playlist.PlaylistLoader playlistStore;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set when a cancel request arrives
	private volatile boolean cancelled;

	// The most recently loaded or expanded playlist
	private static Playlist currentPlaylist;
	/**
	 * Static, so the playlist outlives any one service instance; broadcastLoaded and
	 * broadcastExpanded set it, and EXPAND and SAVE read it.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	// Static query methods
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
        // Returns UNKNOWN when no status has been stored yet; a stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
        if(sp != null)
        {
        	if(sp.contains(KEY_STATUS))
        		status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	static boolean isExpanding(ContextWrapper cw)
	{
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper cw)
	{
        PlaylistStatus status = readStatus(cw);
        // EXPANDING also counts as loading here, and as saving in isSaving below.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;        
	}
	static boolean isSaving(ContextWrapper cw)
	{
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;        
	}
	
	public Audio460636_PlaylistManager() { super("Audio460636_PlaylistManager"); }

	@Override public void onCreate() { super.onCreate(); broadcastManager = LocalBroadcastManager.getInstance(this); }

	@Override public void onDestroy()
	{
		// A loader used for a save in progress is left alone, so only a running load gets marked
		// cancelled; the expander is stopped through its own cancel().
		if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
		{
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread when the intent arrives, so a cancel takes effect at once instead of
	 * waiting behind queued work; the intent is still passed to super and queued, and
	 * onHandleIntent ignores it. The cancelled flag is never cleared, so it stays set for the rest
	 * of this instance's life.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any in-progress activity
				this.cancelled = true;
				
				if(this.playlistStore != null)
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(this.playlistExpander != null)
					this.playlistExpander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxageMillisecs);
				// Checked after the load returns, so a cancel that arrives during the load is
				// reported as CANCELLED_LOADING even if a playlist was read.
				if(this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null)
				{
					// Notify anyone who's listening
					broadcastLoaded(filename, playlist);
				}
				else
				{
					// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent response = new Intent();
					response.setAction(ACTION_BROADCAST_NOT_LOADED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status that loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					response.putExtra(EXTRA_STATUS, status.name());
					response.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(response);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = getCurrentPlaylist();
				if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before the expansion so the broadcasts below can name the playlist.
				final String playlistId = playlist.id;

				// Each id must name a string-array resource; getStringArray throws
				// Resources.NotFoundException for the default of 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				Resources resources = null;
				Playlist expandedPlaylist = null;
				
				// A null filename passes this test, because "".equals(null) is false, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveExpandedPlaylist =
					!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if((resources = getResources()) != null) {
					this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						
					if(playlistExpander != null)
					{
						String[] audioFiles = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						Playlist.PlaylistExpander expander = this.playlistExpander;
						// Copies the source playlist's metadata so the expanded playlist keeps the
						// same source, versions and timestamp.
						expander.sourceUrl = playlist.sourceUrl;
						expander.bundleVersionCode = playlist.bundleVersionCode;
						expander.version = playlist.version;
						expander.timestamp = playlist.timestamp;
						
						expandedPlaylist =
							expander.expand(audioFiles, titles, descriptions, trackTypes)
							.build();
					}
				}
				// Cancellation is checked first, so a cancel that lands during expand wins over a
				// finished result.
				if(this.playlistExpander != null && this.playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					// Notify anyone who's listening
					broadcastExpanded(expandedPlaylist);
				
					// Saving comes after the broadcast, so status moves EXPANDED → SAVING → SAVED
					// or ERROR_SAVING.
					if(saveExpandedPlaylist)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or filename is handled inside savePlaylist as
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	 
    /**
     * Returns a playlist only in the fresh case; for stale, failed, missing or cancelled loads it
     * returns null with status already set. A cancelled load leaves status at LOADING for
     * onHandleIntent to change.
     */
    private Playlist loadPlaylist(String filename, long maxageMillisecs) {
    	Playlist playlist = null;
    	// Held in the field so onStartCommand and onDestroy can reach the running loader.
    	playlistStore = new Playlist.PlaylistLoader();
    	if(playlistStore != null)
    	{
    		try {
    			// The time is taken before loading, so the time the load takes is not added to the
    			// playlist's age.
    			long currentTimeMillisecs = System.currentTimeMillis();
    			playlistStore.load(this, filename);
    			if(!playlistStore.isCancelled() && !playlistStore.hasFailed())
    			{
    				long millisecsSinceLoad = currentTimeMillisecs - playlistStore.timestamp;
    				// Example: timestamp 30 minutes ago gives 1,800,000 ms, under the default
    				// 86,400,000, so FRESH; a timestamp in the future gives a negative age and
    				// counts as STALE.
    				if(maxageMillisecs > 0 && (millisecsSinceLoad < 0 || millisecsSinceLoad > maxageMillisecs))
    				{
        				setStatus(PlaylistStatus.STALE);
    				}
    				else
    				{
    					playlist = playlistStore.readPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				AudioService.onPlaylistLoaded(playlist);
    				}
    			}
    			else if(playlistStore.hasFailed())
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException fe) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
	
	/**
	 * Replaces playlistStore with a loader wrapping the playlist; the SAVING status set first is
	 * what makes onDestroy leave that loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
    	if(playlistStore != null)
    	{
    		try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
    	}
	}
	
    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
		// Update the service state
		this.status = status;
		// Store it in preferences to allow other components to query it
		putStatus(KEY_STATUS, status);
	}
	
    private void broadcastLoaded(String filename, Playlist playlist) {
    	if(playlist != null)
		{
			Intent response = new Intent();
			response.setAction(ACTION_BROADCAST_LOADED);
			response.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before sending, because LocalBroadcastManager delivers asynchronously on the
			// main thread and receivers will call getCurrentPlaylist.
			setCurrentPlaylist(playlist);

    		response.putExtra(EXTRA_FILENAME, filename);
    		response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(response);
		}
	}
	private void broadcastExpanded(Playlist playlist) {
    	if(playlist != null)
		{
			Intent response = new Intent();
			response.setAction(ACTION_BROADCAST_EXPANDED);
			response.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Replaces the current playlist with the expanded one before receivers run.
			setCurrentPlaylist(playlist);

			response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(response);
		}
	}
    /**
     * Sent only after save() returns without an IOException.
     */
    private void broadcastSaved(String filename) {
		Intent response = new Intent();
		response.setAction(ACTION_BROADCAST_SAVED);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(response);
	}

	
    private void broadcastError(String filename, String playlistId) {
		Intent response = new Intent();
		response.setAction(ACTION_BROADCAST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Receivers tell the failure kind apart by this status name, for example ERROR_LOADING or
		// CANCELLED_EXPANDING; null filename or id extras are left out.
		response.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) response.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) response.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(response);
	}
	

	/**
	 * Skips the write when the preferences or editor is null.
	 */
	private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sp = getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
        if(sp != null)
        {
        	SharedPreferences.Editor editor = sp.edit();
        	if(editor != null)
        	{
        		editor.putString(key, value.name());
        		editor.commit();
        	}
        }
    }

		/**
		 * For example ACTION_LOAD is ACTION_BASE + ".action.LOAD".
		 */
		public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
		public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
		public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
		public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

		public static final String ACTION_BROADCAST_BASE = getActionPrefix() + "broadcast.";
		public static final String ACTION_BROADCAST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
		public static final String ACTION_BROADCAST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
		public static final String ACTION_BROADCAST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
		public static final String ACTION_BROADCAST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
		public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";

	/**
	 * The extras use their own prefix, which differs from ACTION_BASE.
	 */
	private static final String EXTRA_BASE = "com.mivorio.dev717264.app887919.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	public final static java.lang.String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	public final static java.lang.String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	public final static java.lang.String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	public final static java.lang.String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	public final static java.lang.String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	public final static java.lang.String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	// Broadcast extras
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	/**
	 * Key of the status entry inside the preferences file named ACTION_BASE.
	 */
	private static final String KEY_STATUS = "STATUS";

}
