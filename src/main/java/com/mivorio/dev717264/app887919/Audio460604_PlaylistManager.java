/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * selected by action strings built from getActionPrefix(). Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, which other components poll through the static
 * readStatus helpers, and reports outcomes as local broadcasts. A loaded or expanded playlist is
 * kept in a static field that later EXPAND and SAVE requests read, so EXPAND needs a prior LOAD or
 * setCurrentPlaylist call. CANCEL is intercepted in onStartCommand, which flags the running loader
 * or expander instead of waiting in the queue.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460604_PlaylistManager extends IntentService {
	
	public Audio460604_PlaylistManager() {
		super("Audio460604_PlaylistManager");
	}
	
	/**
	 * The trailing dot lets callers append "action.X" or "broadcast.X"; with the dot removed, the
	 * same string names the SharedPreferences file used by writeStatus and readStatus.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460604.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio460604_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 makes loadPlaylist skip the staleness check, so this intent loads the
		// file however old it is, unlike a LOAD intent without this extra, which gets the one-day
		// default.
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Replaced on every load or save and read from onStartCommand on another thread, hence
	 * volatile so a cancel reaches the current instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	// PlaylistStatus stored in SharedPreferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives this service, which stops itself once its queue is empty, and so other
	 * classes can reach it through the static getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set once by a CANCEL and never reset in this class, so every later request handled by this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			
			String action = intent.getAction();
			
			// Handled here, before the intent is queued, because onHandleIntent runs requests one
			// after another and would only see CANCEL after the current job ended.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
			
		}
		
		// CANCEL is still passed on and queued, which is why onHandleIntent has a branch that
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		
		// A loader that is saving is left alone so a save already under way is not cut short when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Keeps the field and the stored copy in step; broadcasts read the field, while the static
	 * query methods read the stored copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	/**
	 * Returns the playlist only when it loaded, was not cancelled and is fresh enough; every null
	 * return has already set a status except on cancel, which onHandleIntent detects from the
	 * loader itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return null;
		}
		
		try {
			long now = System.currentTimeMillis();
			
			// The time is taken before loading, so a long load does not count toward the file's
			// age.
			loader.load(this, filename);
			
			// A failure sets ERROR_LOADING. A cancel leaves the status unchanged here; the caller
			// checks for cancellation itself.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// a maximum age of zero or less skips the last modified check
			if (maxAgeMillisecs > 0) {
				// Example: with the one-day default of 86400000 ms and a timestamp 90000000 ms
				// before now, age exceeds the limit and the result is STALE; a timestamp later
				// than now gives a negative age, which is also treated as stale.
				long age = now - loader.timestamp;
				if (age < 0 || age > maxAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			
			Playlist playlist = loader.readPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			// The audio service is told before the PLAYLIST_LOADED broadcast goes out from
			// onHandleIntent.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		String error = null;
		
		// A missing playlist or empty filename goes straight to ERROR_SAVING without touching the
		// loader; the error broadcast then carries the filename, which may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			error = filename;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
				error = filename;
			}
		}
		
		// Reached only on bad input or an IOException; a successful save returns early after its
		// own broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(error, null);
	}
	
	/**
	 * Both identifiers are optional and only added when non-null; the STATUS extra always comes
	 * from the current field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null) {
        	intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistID != null) {
        	intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        
        broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		// Dropping the prefix's last character turns it into the preferences file name, which
		// readStatus derives the same way.
		SharedPreferences prefs = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call from another component after
				// this returns sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been written yet; the stored text must be the name of a
	 * PlaylistStatus constant, as writeStatus stores it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				Audio460604_PlaylistManager.getActionPrefix().substring(0, Audio460604_PlaylistManager.getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			
			// LOADING is stored before the filename is checked, so pollers see activity even for a
			// request that fails at once.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
			
			// 60 * 60 * 24 * 1000 = one day
			final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
			
			Playlist playlist = null;
			
			// A null and an empty filename both count as missing.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// check for cancellation
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// Any of the three cancel signals overrides the load result, even if a playlist
				// was read before the cancel arrived.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The loaded playlist becomes the current one before listeners hear of it, so a
			// receiver may call getCurrentPlaylist directly.
			if (playlist != null) {
				Intent bi = new Intent();
		        bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		        bi.addCategory(Intent.CATEGORY_DEFAULT);
		        setCurrentPlaylist(playlist);
		        bi.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		        bi.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        broadcaster.sendBroadcast(bi);
			}
			else {
				Intent bi = new Intent();
		        bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		        bi.addCategory(Intent.CATEGORY_DEFAULT);
		        // The status here is whichever one loadPlaylist set last: NOT_FOUND, STALE or
		        // ERROR_LOADING.
		        bi.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
		        bi.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		        broadcaster.sendBroadcast(bi);
			}
			
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// if expanding after loading, we _should_ have a playlist object
			final Playlist playlist = getCurrentPlaylist();
			
			// Without a current playlist there is nothing to copy metadata from, so expansion
			// fails with no ID in the broadcast.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistID = playlist.id;
			
			Playlist expandedPlaylist = null;
			
			final int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
			// An empty filename turns off save-after-expanding even when the extra asks for it.
			final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
					"com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			// check for cancellation
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			else {
				final Resources resources = getResources();
				
				if (resources != null) {
					// The expander starts from the current playlist's ID and name; the four
					// resource string arrays give the tracks, and the remaining metadata is copied
					// below.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						expander.description = playlist.description;
						expander.genre = playlist.genre;
						expander.author = playlist.author;
						expander.link = playlist.link;
						
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			
			// check for cancellation
			if (expander != null && expander.isCancelled()) {
				// A cancel during expansion discards any result, and the playlist ID is sent so
				// listeners can match the failure.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
			}
			else if (expandedPlaylist != null) {
				// On success the expanded playlist replaces the current one, and is then saved if
				// requested, so a save failure is reported after PLAYLIST_EXPANDED has gone out.
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(playlist);
				
				if (expandedPlaylist != null) {
					Intent bi = new Intent();
			        bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			        bi.addCategory(Intent.CATEGORY_DEFAULT);
			        setCurrentPlaylist(expandedPlaylist);
			        bi.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			        broadcaster.sendBroadcast(bi);
				}
				
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
			
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			
			// SAVING is stored before the filename is read; savePlaylist sets it again and then
			// moves to SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
			
			// Saves whatever playlist is current, which is the last one loaded, expanded or set
			// from outside.
			savePlaylist(getCurrentPlaylist(), filename);
			
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// ignore, handled by onStartCommand()
		}
		
	} // action handler
	
}
