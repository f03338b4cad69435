/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. LOAD reads a file through a PlaylistLoader and
 * checks its age. EXPAND builds a new Playlist from the current one plus four string-array
 * resources. SAVE writes the current playlist out through a PlaylistLoader. Loaded or expanded
 * playlists go into a static field that later requests read. Each status is kept in a field and in
 * shared preferences for the static queries, while CANCEL is acted on in onStartCommand rather
 * than from the queue.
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

// Background service that supports loading, expanding and saving of a Playlist object.
public class Audio460693_PlaylistManager extends IntentService {

	// Constants for action intent names:
	public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.action.CANCEL";
    
    // Extras used on action intents:
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts:
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.broadcast.ERROR";

    // Extras used in broadcasts:
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	/**
	 * Carried by LOADED and EXPANDED broadcasts, and by ERROR broadcasts when a playlist id is
	 * known.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    
	// Shared preference keys:
	private static final String PREF_FILE_NAME = "com.mivorio.dev717264.app887919.Audio460693.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";
    
    // Handle to the broadcast manager:
    private LocalBroadcastManager broadcastManager;

    // Handle to the currently loaded playlist.
    private static Playlist currentPlaylist;
    
	// Handle to the Loader used for a LOAD or SAVE operation:
	private volatile Playlist.PlaylistLoader loader;
	
	// Handle to the Expander used for an EXPAND operation:
	private volatile Playlist.PlaylistExpander expander;

	// Flag indicating whether the IntentService operation was cancelled:
	private volatile boolean cancelled;

	// The current status:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	// # # # CONSTRUCTOR # # #
	
	public Audio460693_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio460693_PlaylistManager");
    }
	
	
	// # # # STATIC UTILITY METHODS # # #
	
	// Build an "action" intent to be used to load a playlist from a file:
	static Intent buildLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio460693_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillis >
        // 0; only an intent without this extra gets the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	// Get the current status:
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = ctx.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    	if(pref != null && pref.contains(PREF_STATUS_KEY)) {
            // A missing key leaves UNKNOWN; a stored name that is not a PlaylistStatus constant
            // makes Enum.valueOf throw IllegalArgumentException.
            value = Enum.valueOf(PlaylistStatus.class, pref.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return value;
	}
	
	// Prefix shared by the action and broadcast names of this service.
	public static String getActionPrefix() {
		// Matches the start of the ACTION_ and BROADCAST_ names, but not of the EXTRA_ names or
		// the preference file name.
		return "com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.";
	}

	/**
	 * Sets the playlist that the next EXPAND or SAVE request reads; each successful load or expand
	 * broadcast replaces it again.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Get the currently-loaded playlist, as a Playlist object:
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	// # # # STATIC QUERY METHODS # # #
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		// These queries read the persisted status, so they reflect the last step written by any
		// service instance, including one that has finished.
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	

	// # # # ANDROID LIFECYCLE # # #

	@Override
	public void onCreate() {
		super.onCreate();
        // Must be set before any broadcast; onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    /**
     * Marks a running or pending loader or expander as cancelled, so onHandleIntent can report a
     * cancelled status for the work in progress.
     */
    @Override
    public void onDestroy() {
    	// A loader busy saving is never cancelled here.
    	if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if(expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancel has to be handled here on the main thread, because onHandleIntent handles intents
    	// one at a time and a queued cancel would only run after the job it should stop.
    	if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		// The flag is checked by onHandleIntent after loading and before expanding.
    		cancelled = true;
    		if(loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if(expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
    
    
    // # # # CORE WORK OF THE IntentService IS DONE HERE # # #
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			// ------- ACTION_LOAD
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Falls back to one day (1000 × 60 × 60 × 24 = 86,400,000 ms) only when the extra
		    	// is missing; buildLoadIntent sends 0.
		    	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

		    	Playlist playlist = null;
		    	if(filename != null && !"".equals(filename)) {
			    	playlist = loadPlaylist(filename, maxAgeMillis);
			    	// A cancelled load returns null and leaves the status at LOADING, so
			    	// cancellation is tested before the null case.
			    	if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		// setStatus comes first because broadcastError copies the current status
			    		// into the broadcast.
			    		broadcastError(filename, null);
			    	} else if(playlist == null) {
			    		// Failed or stale . . . notify:
			    		Intent notLoadedIntent = new Intent();
			    		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// The status here is STALE, NOT_FOUND or ERROR_LOADING. ERROR_LOADING also
			    		// covers a loader that reports failure without throwing.
			    		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			    		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			    		broadcastManager.sendBroadcast(notLoadedIntent);		    		
			    	} else {
						// Send a broadcast for the loaded playlist:
			    		broadcastPlaylistLoaded(filename, playlist);
			    	}	    	
	    		} else {
			    	// A null or empty filename never reaches the loader.
			    	setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);	    			
	    		}
			} else if(ACTION_EXPAND.equals(action)) {
				// ------- ACTION_EXPAND
				setStatus(PlaylistStatus.EXPANDING);
		    	// Expansion reads the static current playlist, so a LOAD or setCurrentPlaylist
		    	// must come first; otherwise ERROR_EXPANDING is broadcast.
		    	final Playlist inputPlaylist = currentPlaylist;
		    	Playlist outputPlaylist = null;
		    	String prevId = null;
		    	String outputPlaylistFilename = null;
		    	boolean saveAfterExpanding = false;
		    	
		    	if(inputPlaylist == null) {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);	
		    		return;
		    	} else {
		    		// Kept so the error broadcasts below can still name the input playlist.
		    		prevId = inputPlaylist.id;
			    	
			    	// Each resource id is 0 when its extra is absent.
			    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	outputPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
			    	// An empty filename blocks the save here; a null one passes this test and is
			    	// then rejected by savePlaylist with ERROR_SAVING.
			    	saveAfterExpanding = !"".equals(outputPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	
			    	if(cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, inputPlaylist.id);
			    		return;
				    } else if(inputPlaylist != null) {
				    	Resources res = getResources();
				    	if(res != null) {
				    		expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
				    		if(expander != null) {
					    		// The four arrays are passed to expand in this same order: files,
					    		// titles, descriptions, track types.
					    		String[] files = res.getStringArray(filesResId);
					    		String[] titles = res.getStringArray(titlesResId);
					    		String[] descriptions = res.getStringArray(descriptionsResId);
					    		String[] trackTypes = res.getStringArray(trackTypesResId);
					    		expander.title = inputPlaylist.title;
					    		expander.source = inputPlaylist.source;
					    		expander.description = inputPlaylist.description;
					    		expander.layout = inputPlaylist.layout;
					    		outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				    		}
				    	}
				    }
		    	}
		    	
			    // Cancellation outranks both success and failure in the status reported.
			    if(expander != null && expander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, prevId);
			    } else if(outputPlaylist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, prevId);
			    } else {
			    	// The output replaces currentPlaylist inside broadcastPlaylistExpanded, before
			    	// any save runs.
			    	setStatus(PlaylistStatus.EXPANDED);
			    	
			    	// Notify the audio service about the expansion:
		    		AudioService.onPlaylistExpanded(inputPlaylist);
				    
				    // Broadcast the new playlist:
			    	broadcastPlaylistExpanded(outputPlaylist);

			    	if(saveAfterExpanding) {
						// Runs on the same worker thread, so the status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(outputPlaylist, outputPlaylistFilename);
					}
				}
				
			} else if(ACTION_SAVE.equals(action)) {
				// ------- ACTION_SAVE
				setStatus(PlaylistStatus.SAVING);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist is current: the last one loaded, expanded or set.
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so onDestroy and a CANCEL can reach the loader while load runs.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000, a timestamp 90,000,000 ms old gives
					// STALE; a future timestamp (negative age) is also STALE, and maxAgeMillis 0
					// skips the check.
					if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
				    	// Hand the loaded playlist to the audio service:
				    	AudioService.onPlaylistLoaded(playlist);
					}
				} else if(loader.hasFailed() && !loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException fnf) {
		    	// FileNotFoundException is a subclass of IOException, so its catch must come first
		    	// to map to NOT_FOUND.
		    	setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException io) {
	    		io.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
		// Reached only after an exception, so the result here is null.
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Missing input is reported without touching the loader field.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which is why onDestroy leaves it alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
			    	// SAVED is written before the broadcast, so receivers that query the status
			    	// already see it.
			    	setStatus(PlaylistStatus.SAVED);
			    	// Then send a broadcast to indicate that the playlist has been saved.
			    	broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Each change goes to the field, which broadcastError reads, and to the preference, which the
	 * static queries read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(PREF_STATUS_KEY, status);
	}
		
	private void writeStatusPref(String key, PlaylistStatus status) {
    	SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    	if(pref != null) {
	    	SharedPreferences.Editor editor = pref.edit();
	    	if(editor != null) {
	    		editor.putString(key, status.name());
		    	// commit() writes synchronously, so the status is stored before the next step or
		    	// broadcast.
		    	editor.commit();
	    	}
    	}
    }
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes current only here, so a null playlist leaves the
			// previous one in place.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the input as the current playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Only the filename is sent; save broadcasts carry no playlist id.
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was last set, so callers set the failure status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {		
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {		
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
