/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It records each
 * step as a PlaylistStatus, both in a volatile field and in private SharedPreferences, so other
 * components can query it through readStatus and the is... helpers without a service instance.
 * onHandleIntent dispatches on the intent action. Load reads a saved playlist and checks its age,
 * expand builds a new playlist from four string-array resources and the static currentPlaylist,
 * and save writes currentPlaylist to a file. Results go out as local broadcasts carrying filename,
 * playlist id or status extras, while cancel intents are acted on in onStartCommand on the main
 * thread.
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

public class Audio460791_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below starts with this prefix, which getActionPrefix also
	 * exposes.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460791.PlaylistManager."; 
	
	static final String ACTION_CANCEL_ALL_ASYNCTASKS = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND"; 
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD"; 
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE"; 
		
	/**
	 * Read from incoming intents and also written into the outgoing saved, loaded, not-loaded and
	 * error broadcasts.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; 
	private static final String BROADCAST_PLAYLIST_EXPANDED= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; 
	private static final String BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * The status is stored in this preferences file under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460791.PlaylistManager";
	
	// Load intents created here never treat a saved playlist as stale
	private static final long MAX_AGE_MILLISECONDS = 0;
	// Used when a load intent carries no maximum age
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24L * 60L * 60L * 1000L;  // 24 hours
	/**
	 * Static, so it is shared by every instance of the service. It is set by successful loads and
	 * expands and by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader, expander and cancelled fields are volatile because the worker thread writes them
	 * while onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared here, so later intents handled by the same
	 * instance also see it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	 
	public Audio460791_PlaylistManager() {
		super("Audio460791_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the staleness test in loadPlaylist, because that test needs
	 * maxAgeMilliseconds > 0. The 24-hour default therefore applies only to load intents built
	 * without this extra.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio460791_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECONDS);
		
		return intent;
	}

	/**
	 * Returns the playlist only when the load finished, was not cancelled and passed the age test.
	 * Otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status, or the
	 * earlier status on cancellation.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMilliseconds) {
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		Playlist playlist = null;
		PlaylistStatus errorStatus;
		
		try
		{
			// Get current time as soon as possible after initializing the loader
			long now = System.currentTimeMillis();
			
			loader.load(this, path);
			if (!(loader.isCancelled() || loader.hasFailed())) {
				long age = now - loader.timestamp;
				// Example: with a 24-hour limit, a timestamp 25 hours old gives an age over the
				// limit and STALE. A timestamp in the future gives a negative age, which is also
				// treated as stale.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent stores the result in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// Null here means stale, cancelled or failed. Cancelled loads leave the status
			// unchanged.
			return playlist;
		}
		catch(FileNotFoundException ex) {
			// This catch must stay before the IOException catch, because FileNotFoundException is
			// a subclass of IOException and would otherwise be reported as ERROR_LOADING.
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(errorStatus);
    	return null;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet. valueOf throws if the stored text is
	 * not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;  // Default status
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			returnValue = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

    static void setCurrentPlaylist(Playlist playlist)
    {  
        currentPlaylist = playlist;
    }
    
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it saves through a loader, which onDestroy leaves running while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The field and the stored copy are kept in step. broadcastError reads the field, so callers
	 * set the status before broadcasting an error.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
	    Intent result = new Intent();
	    result.setAction(BROADCAST_PLAYLIST_SAVED);
	    result.addCategory(Intent.CATEGORY_DEFAULT);
	    result.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(result);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {

		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus after this
				// returns sees the new value.
				editor.commit();
			}
		}
		
	}

	/**
	 * The status extra always comes from the current field. Filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent result = new Intent();
	    result.setAction(BROADCAST_ERROR);
	    result.addCategory(Intent.CATEGORY_DEFAULT);
	    result.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
		    result.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	        result.putExtra(EXTRA_PLAYLIST_ID, playlistId);	    	
	    }
		broadcaster.sendBroadcast(result);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the stored status rather than the field, so callers can check progress
	 * without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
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
		// A running save is not cancelled here, so a write in progress can finish. Loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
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
		
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// LOADING is stored before the filename is checked, so an invalid request still passes
			// through LOADING before ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to 24 hours only when the extra is absent.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loadPlaylist returns. CANCELLED_LOADING then overrides
			// whatever status the load set.
			if (cancelled || (loader != null && loader.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
			    Intent result = new Intent();
			    result.setAction(BROADCAST_PLAYLIST_LOADED);
			    result.addCategory(Intent.CATEGORY_DEFAULT);
			    if (playlist != null) {
			    	// currentPlaylist is replaced only after a successful load.
			    	currentPlaylist = playlist;
				    result.putExtra(EXTRA_FILENAME, filename);
				    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    }
			    broadcaster.sendBroadcast(result);
			}
			else {
			    Intent result = new Intent();
			    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    result.addCategory(Intent.CATEGORY_DEFAULT);
			    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
			    result.putExtra(EXTRA_STATUS, status.name());
			    result.putExtra(EXTRA_FILENAME, filename);
			    broadcaster.sendBroadcast(result);
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// A local copy is taken so that later changes to the static field do not affect this
			// expansion.
			final Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = originalPlaylist.id;
			// Any missing resource id extra reads as 0.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The flag is false for an empty filename. A null filename passes this test, and
			// savePlaylist later rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			}
			else {
				Resources res = getResources();
				if (res != null) {
					
					// The new playlist keeps the original id and name, and the lines below copy
					// the other metadata across.
					expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
					if (expander != null) {
						
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						expander.description = originalPlaylist.description;
						expander.imageUrl = originalPlaylist.imageUrl;
						expander.author = originalPlaylist.author;
						expander.link = originalPlaylist.link;

						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the original playlist, before currentPlaylist is replaced
				// with the expanded one.
				AudioService.onPlaylistExpanded(originalPlaylist);

				if (playlist != null) {
				    Intent result = new Intent();
				    result.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    result.addCategory(Intent.CATEGORY_DEFAULT);
				    currentPlaylist = playlist;
				    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    broadcaster.sendBroadcast(result);
				}
				if (saveAfterExpanding) {
					// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, replacing EXPANDED
					// in the stored status.
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// A null currentPlaylist or a missing filename leads to ERROR_SAVING and an error
			// broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL_ALL_ASYNCTASKS.equals(action)) {
			// Handled in onStartCommand
		}
	}
	
	@Override
    public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread, so
		// setting these flags can stop work already in progress. The intent is still passed to
		// super and queued, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL_ALL_ASYNCTASKS.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf with no start id asks the service to stop, and onDestroy then repeats the
			// cancellation checks.
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
