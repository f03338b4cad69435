/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Callers send ACTION_LOAD, ACTION_EXPAND or
 * ACTION_SAVE intents. A load fills the static currentPlaylist, an expand builds a new playlist
 * from four string-array resources and replaces it, and a save writes currentPlaylist to a file.
 * Each branch records a PlaylistStatus both in a field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving checks work without a service instance. ACTION_CANCEL
 * is handled at once on the calling thread by flagging the loader or expander, and the worker
 * checks those flags once the load or expand returns.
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

public class Audio460744_PlaylistManager extends IntentService {
	// Broadcast actions
	public static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460744.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast events
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	// The name of the shared pref file (the action prefix without its trailing '.').
	private static final String PREF_FILE_NAME = ACTION_PREFIX.replace("-", ".").replaceFirst("\\.$", "");

	// State refs
	private static Playlist currentPlaylist = null;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * only true is ever written, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader ran last, whether for a load or for a save, so a cancel or onDestroy
	 * on another thread can reach it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a running expand makes both
	 * checks true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return s;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio460744_PlaylistManager() {
		super("Audio460744_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// or expander the worker is busy with instead of waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent has no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With this default of 86,400,000 ms, a file saved 90,000,000 ms ago is STALE; a
				// value of 0 or less turns the age check off.
				final long millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // Default: 24 hours (= 1 day)
				Playlist playlist = null;
				// A null or empty name fails with ERROR_LOADING before any loader is made.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, millis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is tested before the result, since a cancelled loader leaves
				// playlist null and would otherwise be reported as not loaded.
				if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent data = new Intent();
						data.setAction(BROADCAST_PLAYLIST_LOADED);
						data.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						data.putExtra(EXTRA_FILENAME, filename);
						data.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(data);
					}
				} else {
					// Reached when loadPlaylist returned null, for example with status STALE,
					// NOT_FOUND or ERROR_LOADING, which the receiver reads from EXTRA_STATUS.
					Intent data = new Intent();
					data.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					data.addCategory(Intent.CATEGORY_DEFAULT);
					data.putExtra(EXTRA_STATUS, status.name());
					data.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(data);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist left by an earlier load or expand; with none, it
				// fails at once with ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id; // the original playlist id
				// Each resource-id extra defaults to 0, which is not a valid resource id, so
				// getStringArray throws Resources.NotFoundException unless all four are supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpand = false;
				// A null filename still reads the save flag, because "".equals(null) is false;
				// savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] types = res.getStringArray(typesResId);
							
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;

							newPlaylist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// Checked after expand returns, since a cancel from onStartCommand or onDestroy
				// can land while it runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the source playlist, and this happens before
					// currentPlaylist is swapped for the expanded one.
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null) {
						// Send the broadcast.
						Intent data = new Intent();
						data.setAction(BROADCAST_PLAYLIST_EXPANDED);
						data.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						data.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(data);
					}
					// Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
					// first and then PLAYLIST_SAVED or an error.
					if (saveAfterExpand)
						savePlaylist(newPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled, which may come
				// from a load or expand queued before it.
				savePlaylist(Audio460744_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver, so it is left to finish; otherwise a
		// pending or running load is told to cancel.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long millis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of this
				// request; a negative age, meaning a timestamp after that moment, also counts as
				// stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.isCancelled()) {
						long age = now - loader.timestamp;
						if (millis > 0 && (age < 0 || age > millis)) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						} else {
							playlist = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one because FileNotFoundException is
				// its subclass; that order makes a missing file report NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, final String filename) {
		boolean filenameIsBad = filename == null || "".equals(filename);
		if (playlist == null || filenameIsBad) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field so that a cancel or onDestroy during the save can
		// reach it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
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

	/** Broadcast a message Intent to tell what file the playlist was saved as.  */
	private void broadcastPlaylistSaved(String filename) {
		Intent data = new Intent();
		data.setAction(BROADCAST_PLAYLIST_SAVED);
		data.addCategory(Intent.CATEGORY_DEFAULT);
		data.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(data);
	}

	/**
	 * Sends the current status name, so setStatus must run first; the filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent data = new Intent();
		data.setAction(BROADCAST_ERROR);
		data.addCategory(Intent.CATEGORY_DEFAULT);
		data.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			data.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			data.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(data);
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus("STATUS", s);
	}
	
	private void putStatus(String key, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows is sent.
				editor.commit();
			}
		}
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460744_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so a saved playlist loads however old it
		// is.
		long millis = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, millis);
		return intent;
	}
}
