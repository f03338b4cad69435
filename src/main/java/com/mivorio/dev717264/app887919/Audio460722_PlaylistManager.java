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
 * Loads, expands and saves Playlists on a background thread so the
 * foreground UI will be free to attend to user interaction.
 * Upon success the loaded or expanded Playlist is kept as the
 * current Playlist of this class.
 */
public class Audio460722_PlaylistManager extends IntentService {

	// Default maximum age of a Playlist that is loaded
	private static final long ONE_DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
	
	/**
	 * Static so the Playlist outlives this service instance, which stops once its queue is empty.
	 * EXPAND and SAVE later read it back through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;


	/**
	 * Used to expand a Playlist
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Used to load a Playlist
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Used to send local broadcasts
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Status of a Playlist: expanded, expanding, loading, saved, error, etc
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written by onStartCommand on the main thread and read in onHandleIntent on the worker
	 * thread, hence volatile. Once true, it stays true for this instance.
	 */
	private volatile boolean cancelled;
	
	public Audio460722_PlaylistManager() {
		super("Audio460722_PlaylistManager");
		cancelled = false;
	}

	/**
	 * Common prefix of the action strings handled below.
	 */
	public static String actionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.";
	}
	
	/**
	 * Max age 0 makes LOAD read the file however old it is. An intent without this extra gets
	 * ONE_DAY_IN_MILLIS instead.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.action.LOAD", 
				null, 
				context, 
				Audio460722_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 means the Playlist never gets stale
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		
		return loadIntent;			
	}
	
	/**
	 * Reads the status that setStatus persists, so other components can poll it without binding.
	 * Returns UNKNOWN if nothing was stored yet. valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				"com.mivorio.dev717264.app887919.Audio460722.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			currentStatus = PlaylistStatus.valueOf(
					settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This method is called when the service is first created
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while SAVING, so a write in progress can finish.
	 */
	@Override
	public void onDestroy() {
		// This method is called when the system or application decides
		// to destroy the service.
		//
		// Tell the loader or expander to stop working.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() ||
				expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}	

	
	/**
	 * Returns null when the file is missing, unreadable, empty, stale or cancelled. After
	 * cancelled, the status is still the LOADING set by the caller.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		// If the playlist is stale we return null as well.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled()) {
					// Nothing to do here: cancel message received while loading
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long lastUpdate = loader.timestamp;
					// With maxAgeMillis 86400000 (one day), a file written 90000000 ms ago is
					// stale. A timestamp later than now gives a negative age, which is also stale.
					// A maxAgeMillis of 0 or less skips the check.
					long age = now - lastUpdate;
					// Is the playlist stale?
					if (maxAgeMillis > 0 && 
							(age < 0 || age > maxAgeMillis)) {
						// Yes it is. Return null; the status tells
						// why it wasn't loaded.
						setStatus(PlaylistStatus.STALE);						
					}
					else {
						playlist = loader.readPlaylist(this);
						
						// Record status of loaded Playlist
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the Playlist before PLAYLIST_LOADED is broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must stay before the
				// next one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);								
			}
		}

		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename writes nothing and broadcasts ERROR_SAVING.
	 * Success returns early, so the code after the if runs only on failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && 
				filename != null && 
				!"".equals(filename)) {
			
			// Set before writing so onDestroy does not cancel the loader mid-write.
			setStatus(PlaylistStatus.SAVING);
			
			// Do the save
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					// Record status (saved)
					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(filename);
					return;
				}
				catch (IOException e) {
					// Fall through and broadcast error
					e.printStackTrace();
				}
			}
		}
			
		// Record status (error saving)
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Fall through to broadcast error
		broadcastError(filename, null);
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// The work to do depends on the action of the incoming Intent.
		if (workIntent != null) {
			String action = workIntent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted before any work, so isLoadingOrExpanding reports true while this
				// request runs.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				String filename = workIntent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = workIntent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
						ONE_DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					// No file name: don't even try
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}				
				else { // doLoad
					playlist = loadPlaylist(filename, maxAgeMillis);
						
					// Loading was cancelled; the status is
					// available to be checked
					if (cancelled ||
							(loader  != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// Notify them of the new Playlist
						// Playlists that are null could have failed to load
						// for legitimate reasons. Broadcast that negative
						// message while specifically *excluding* the error
						// broadcast. 
						if (playlist != null) {
							if (playlist != null) {
								Intent messageIntent = new Intent();
								messageIntent.setAction(
										"com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.broadcast.PLAYLIST_LOADED");
								messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before broadcasting, so receivers can fetch it through
								// getCurrentPlaylist.
								Audio460722_PlaylistManager.currentPlaylist = playlist;

								messageIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
										filename);
								messageIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", 
										playlist.id);
								broadcaster.sendBroadcast(messageIntent);
							}
						}
						else {
							// Every uncancelled null result ends here, including IO errors. The
							// STATUS extra tells receivers which case it was.
							Intent messageIntent = new Intent();
							messageIntent.setAction(
									"com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Include enough state that the client can deal with it.
							messageIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
							messageIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(messageIntent);
						}
					}
				}
			} 
			else if ("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String fileName = null;
				Playlist expanded = null;
				// EXPAND works on the Playlist kept by an earlier LOAD or EXPAND, not on data in
				// the intent.
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					playlistId = playlist.id;
					// These ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException. So all four extras are required.
					int filesResId = workIntent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = workIntent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = workIntent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = workIntent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = workIntent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
					boolean saveToFile = false;
					// A null fileName passes this test. If saving is requested, savePlaylist then
					// records ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveToFile = workIntent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// Playlist-level fields are copied so the expanded Playlist keeps
								// the author, artwork, description and track type.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(typesResId);
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									expander.description = playlist.description;
									expander.trackType = playlist.trackType;
									expanded = expander.expand(files, titles, descriptions, types).build();
								}
							}

						}
					}
				
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
	
							// AudioService receives the source Playlist, not the expanded one.
							AudioService.onPlaylistExpanded(playlist);
							if (expanded != null) {
								Intent messageIntent = new Intent();
								// PLAYLIST_EXPANDED
								messageIntent.setAction(
										"com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Replaced before broadcasting and saving, so a later SAVE writes
								// the expanded Playlist.
								Audio460722_PlaylistManager.currentPlaylist = expanded;

								messageIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", 
										expanded.id);
								broadcaster.sendBroadcast(messageIntent);
							}
							
							// Runs after the EXPANDED broadcast. The status then moves on to
							// SAVING, then SAVED or ERROR_SAVING.
							if (saveToFile) {
								savePlaylist(expanded, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if ("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever currentPlaylist holds. A null Playlist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = workIntent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, fileName);
			}
			else if ("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent takes intents one at a time.
			// A queued CANCEL would otherwise wait behind the running load or expand.
			if ("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which quits the worker queue, so intents not yet
				// handled are dropped.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void storeStatus(String key, PlaylistStatus s) {
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev717264.app887919.Audio460722.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit writes before returning. setStatus is called only on the worker thread,
				// so the UI thread never waits here.
				editor.commit();
			}
		}
	}

	/**
	 * The field serves this instance's broadcasts, and the stored copy serves readStatus callers.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		storeStatus("STATUS", s);
	}
	
	private void broadcastSaved(String fileName) {
		Intent messageIntent = new Intent();
		// PLAYLIST_SAVED
		messageIntent.setAction(
				"com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.broadcast.PLAYLIST_SAVED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(messageIntent);
	}

	/**
	 * STATUS comes from the field, so setStatus must run before each call.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent messageIntent = new Intent();
	    messageIntent.setAction(
	    		"com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.broadcast.ERROR");
	    // Receivers listening with the default category get this broadcast.
	    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Include status so client can take appropriate action
	    messageIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());

	    if (fileName != null)
	    	// Include name of file being loaded or saved
	    	messageIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
	    if (playlistId != null)
	    	// Include id of Playlist being expanded
	    	messageIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    broadcaster.sendBroadcast(messageIntent);
	}

}
