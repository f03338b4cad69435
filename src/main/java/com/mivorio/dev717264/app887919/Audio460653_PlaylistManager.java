/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD reads a playlist file, rejects it if it is
 * too old, and publishes it in the static loadedPlaylist. EXPAND builds a fuller playlist from
 * that stored one plus four string-array resources, and can then save it. SAVE writes the stored
 * playlist to a file. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * so static helpers can query progress without a service instance. A CANCEL intent is acted on at
 * once in onStartCommand, flagging the loader, expander and cancelled field that the worker checks
 * after each long call.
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

public class Audio460653_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD   = "com.mivorio.dev717264.app887919.Audio460653.PlaylistManager.action.LOAD";	
	public static final String ACTION_SAVE   = "com.mivorio.dev717264.app887919.Audio460653.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460653.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460653.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME                 = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS        = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID             = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID            = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS                   = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID              = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED      = "com.mivorio.dev717264.app887919.Audio460653.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.mivorio.dev717264.app887919.Audio460653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED       = "com.mivorio.dev717264.app887919.Audio460653.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED    = "com.mivorio.dev717264.app887919.Audio460653.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR                = "com.mivorio.dev717264.app887919.Audio460653.PlaylistManager.broadcast.ERROR";
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * These volatile fields cross threads: the worker thread in onHandleIntent assigns status,
	 * loader and expander, while onStartCommand and onDestroy run on the main thread, read loader
	 * and expander, and set cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance, which an IntentService stops once its queue
	 * drains; EXPAND and SAVE depend on an earlier LOAD or setLoadedPlaylist call having stored a
	 * playlist here.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Every ACTION_ and BROADCAST_ constant starts with this string; the EXTRA_ keys use a prefix
	 * without Audio460653 and do not match it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460653.PlaylistManager.";
	}
	
	public Audio460653_PlaylistManager() {
		// The name passed up becomes the name of the worker thread that runs onHandleIntent.
		super("Audio460653_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast below relies on it being non-null.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while the worker may still be busy with an
			// earlier intent, so CANCEL takes effect here instead of waiting its turn; the super
			// call still queues the CANCEL intent, but it matches no branch in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which also cancels a pending or running
				// expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			// if we're saving, we won't cancel because we want to give it a chance to finish
			// otherwise, cancel any pending action that is still in progress
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
	
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// set status to indicate we're loading
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// max age defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// An empty or missing filename fails at once; with a null filename broadcastError adds
			// no EXTRA_FILENAME.
			if ( (filename == null) || ("".equals(filename)) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// This local shadows the static field, which is updated below only after the cancel
			// check.
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// A cancel that arrived during the load wins over any playlist the loader returned, so
			// nothing is published.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}			
			
			if (loadedPlaylist != null) {
				// Storing the playlist in the static field before broadcasting lets receivers
				// fetch it with getLoadedPlaylist; the broadcast itself carries only the filename
				// and playlist id.
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				Audio460653_PlaylistManager.setLoadedPlaylist(loadedPlaylist); //write out loaded playlist
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			}
			else {
				// status is whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
				// so receivers can tell why no playlist came back.
				Intent statusIntent = new Intent();
				statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				statusIntent.putExtra(EXTRA_STATUS, status.name());
				statusIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(statusIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist a previous LOAD stored; without one it reports
			// ERROR_EXPANDING with neither filename nor id.
			final Playlist loadedPlaylist = Audio460653_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = loadedPlaylist.id;
			
			// get params from intent
			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			// All four ids must be supplied: a missing extra leaves 0, and
			// Resources.getStringArray throws Resources.NotFoundException for an id it cannot
			// find.
			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving follows only when the flag is set and the filename is not empty; a null
			// filename still passes here, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			Playlist expandedPlaylist = null;
			
			// Checked before any resource work, so a cancel that came in while this intent waited
			// in the queue skips the expansion.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			}
			else if (loadedPlaylist != null) {
		        Resources resources = getResources();
		        if (resources != null) {
			        // Kept in the field so that onStartCommand and onDestroy can cancel it from
			        // the main thread while expand runs.
			        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
			        if (expander != null) {
						// get string arrays for all params
				        String files[] = resources.getStringArray(filesResourceId);
					    String titles[] = resources.getStringArray(titlesResourceId);
					    String descriptions[] = resources.getStringArray(descriptionsResourceId);
					    String trackTypes[] = resources.getStringArray(trackTypesResourceId);
					    
				        // set minor params
				        expander.author = loadedPlaylist.author;
				        expander.imageUrl = loadedPlaylist.imageUrl;
				        expander.album = loadedPlaylist.album;
					    expander.year = loadedPlaylist.year;
						expandedPlaylist = expander
			               	.expand(files, titles, descriptions, trackTypes)
			                .build();
			        }
		        }
			}
			
			// A cancel during expand discards the result, so the stored playlist stays the
			// unexpanded one.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			}			
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The listener receives the playlist as it was before expansion; the static field
				// switches to expandedPlaylist only in the lines that follow.
				AudioService.onPlaylistExpanded(loadedPlaylist);

				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio460653_PlaylistManager.setLoadedPlaylist(expandedPlaylist); //write out loaded playlist
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				// save if necessary
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
			}
			else {
				// playlistId was captured before expanding, so the error still names the playlist
				// that failed.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is stored, loaded or expanded; with none stored,
			// savePlaylist reports ERROR_SAVING.
			Playlist loadedPlaylist = Audio460653_PlaylistManager.getLoadedPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, filename);
		}
	}
	
	/**
	 * A max age of 0 turns off the age test in loadPlaylist, so a load started with this intent
	 * accepts a file of any age, unlike the default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460653_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);			
		return intent;
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// start the loader
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		
		try {
			final long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns null without touching status, which stays as the caller set
			// it; a failed load sets ERROR_LOADING.
			if (loader.isCancelled()) return null;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Age runs from the loader's timestamp to the start of this load. With maxAgeMillisecs
			// 86400000 and a timestamp 90000000 ms before startTime, the age of 90000000 exceeds
			// the limit and gives STALE; a timestamp after startTime gives a negative age, also
			// STALE; a limit of 0 or less skips the test.
			final long ageMillisecs = startTime - loader.timestamp;
			if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}	
			// The Playlist object is built only after the age test passes, and AudioService is
			// told about it before it is returned.
			final Playlist loadedPlaylist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
			return loadedPlaylist;
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, separate from ERROR_LOADING for other I/O
			// errors; this catch must come first because FileNotFoundException is an IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}
		
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field feeds this instance's broadcasts; the preference copy is what readStatus and
		// the static helpers below see.
		this.status = status;
		writeStatusPref("STATUS", status);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; // default
		// Must use the same preference file and key as writeStatusPref. With no stored STATUS the
		// result is UNKNOWN; a stored name is turned back into the constant by
		// PlaylistStatus.valueOf.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460653.PlaylistManager", Context.MODE_PRIVATE);
		if (   (prefs != null)
		    && (prefs.contains("STATUS"))) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;		
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio460653_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * This and the two helpers below read the persisted status, so they report the last step
	 * written, even with no service instance running.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a null playlist or a null or empty filename with ERROR_SAVING before any loader
		// is created.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}		

		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field, so onDestroy, seeing status SAVING, leaves this save running
		// instead of cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
				
		try {
			loader.save(this, filename);
			// SAVED is set and the broadcast sent only if save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set status before calling, so EXTRA_STATUS carries the cause, such as
		// ERROR_SAVING or CANCELLED_LOADING; filename and id are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);		
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void writeStatusPref(String prefsKey, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460653.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefsKey, status.name());
				// commit writes synchronously, so once setStatus returns, readStatus anywhere in
				// this process sees the new value.
				editor.commit();
			}		
		}
	}
}
