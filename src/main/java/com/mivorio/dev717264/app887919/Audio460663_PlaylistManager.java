/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests on the main thread in onStartCommand. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can check progress through readStatus and its helpers. Results go out as local broadcasts. The
 * loaded or expanded playlist is kept in a static field that getCurrentPlaylist exposes. The
 * loader and expander fields are shared with onStartCommand and onDestroy, so those can mark them
 * cancelled while the worker thread is inside them.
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

public class Audio460663_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; null until the first expand.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the loader from the latest load or save; each load or save replaces it, so a cancel
	 * reaches only the current one.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private LocalBroadcastManager localBroadcaster;
	
	/**
	 * In-memory copy of the last status written by setStatus; sendError and the not-loaded
	 * broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so every instance of the service in the process shares it and it is gone when the
	 * process ends; set after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist; // NOT persisted
	
	public Audio460663_PlaylistManager() {
		super("Audio460663_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// make sure that we don't leave a loading thread running
		// unless we are waiting to write out the playlist
		if ((status != PlaylistStatus.SAVING)
				&& (playlistFile != null) 
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, including while saving.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460663.PlaylistManager.";
	}
	
	private static final String STATUS_PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460663.PlaylistManager";

	/**
	 * Retrieves the current Playlist status from persistent properties
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when the key was never written; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(STATUS_PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			status =PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here as well as in isLoading, so both return true during an expand.
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.mivorio.dev717264.app887919.Audio460663.PlaylistManager.action.LOAD", null, context,
				Audio460663_PlaylistManager.class);
		i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24 hour default
		// used when the extra is missing.
		i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return i;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Keeps the field and the stored preference in step; call it before sendError, which reports
	 * the field's current value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key,  value.name());
				// commit writes synchronously on the calling thread, here the worker thread, and
				// its boolean result is ignored.
				spe.commit();
			}
		}
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev717264.app887919.Audio460663.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		// LocalBroadcastManager delivers only to receivers registered with it inside this process.
		localBroadcaster.sendBroadcast(intent);
	}

	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev717264.app887919.Audio460663.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before, for example ERROR_SAVING or
		// CANCELLED_LOADING.
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcaster.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if ((playlist != null) && (filename != null) 
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onStartCommand can cancel it during the save; onDestroy leaves
			// it running while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
				saved = false;
			}
			if (saved) {
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	
	/**
	 * Returns null unless the file loads, is fresh enough and is read; the status set here says
	 * why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return playlist;
		}
		try {
			// The time is taken before load, so time spent loading does not add to the age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				long age = now - playlistFile.timestamp;
				// Example: maxAge 86400000 and a timestamp 25 hours old give an age of 90000000,
				// which is over the limit, so the result is STALE; a timestamp in the future (age
				// below 0) is stale too; maxAge 0 skips the check.
				if ((maxAge > 0)
						&& ((age < 0)
								|| (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.mivorio.dev717264.app887919.Audio460663.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
			// defaults to 24 hours
			long maxAge = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked before the result, so a cancel during the load wins even if a playlist was
			// read.
			if (cancelled
					|| ((playlistFile != null) && playlistFile.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}
			if (playlist != null) {
				Intent loaded = new Intent();
				loaded.setAction("com.mivorio.dev717264.app887919.Audio460663.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so receivers can fetch it through getCurrentPlaylist.
				currentPlaylist = playlist;
				loaded.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
				loaded.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				localBroadcaster.sendBroadcast(loaded);
				return;
			}
			Intent notLoaded = new Intent();
			notLoaded.setAction("com.mivorio.dev717264.app887919.Audio460663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			// STATUS carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
			// ERROR_LOADING.
			notLoaded.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
			notLoaded.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
			localBroadcaster.sendBroadcast(notLoaded);
			return;
		}
		if ("com.mivorio.dev717264.app887919.Audio460663.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read into a local once, so a concurrent setCurrentPlaylist cannot swap it midway.
			Playlist current = currentPlaylist;
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			String playlistId = current.id;
			// Each id names a string array read below and defaults to 0 when the extra is missing.
			int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
			// An empty filename turns off the save; a null one passes this test, and savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, current.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(
							current.id, 
							current.name);
					if (expander != null) {
						String files[] = res.getStringArray(filesResId);
						String titles[] = res.getStringArray(titlesResId);
						String descriptions[] = res.getStringArray(descriptionsResId);
						String types[] = res.getStringArray(trackTypesResId);
						// Copies the volatile field into a local so every later call uses the same
						// expander.
						Playlist.PlaylistExpander playlistExpander = expander;
						// The expanded playlist inherits platform, player type, format and media
						// type from the current one.
						playlistExpander.platform = current.platform;
						playlistExpander.playerType = current.playerType;
						playlistExpander.format = current.format;
						playlistExpander.mediaType = current.mediaType;
						playlist = playlistExpander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			// Catches a CANCEL that arrived through onStartCommand while expand was running on
			// this thread.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the playlist as it was before expanding; currentPlaylist becomes the
				// expanded one just after.
				AudioService.onPlaylistExpanded(current);
				Intent expanded = new Intent();
				expanded.setAction("com.mivorio.dev717264.app887919.Audio460663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				expanded.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				expanded.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				localBroadcaster.sendBroadcast(expanded);
				if (saveAfterExpanding) {
					// The status then moves to SAVING and then to SAVED or ERROR_SAVING, after the
					// expanded broadcast has gone out.
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
			}
			return;
		}
		if ("com.mivorio.dev717264.app887919.Audio460663.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again, and with no current playlist it ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME"));
		}
		// CANCEL is handled in onStartCommand
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy; the CANCEL intent still goes to super and later reaches onHandleIntent,
		// where no branch matches it.
		if ((intent != null)
				&& "com.mivorio.dev717264.app887919.Audio460663.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
