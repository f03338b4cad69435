/*
 * Runs load, expand and save requests for a playlist one at a time as an IntentService and reports
 * each outcome through local broadcasts. It records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read
 * it from outside the service. A load stores its result in the static currentPlaylist. A later
 * expand reads that playlist, extends it with string-array resources and replaces it, and a save
 * writes it out. Cancel requests are handled in onStartCommand, which flags the running loader or
 * expander so onHandleIntent sees the cancel when that step returns.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460606_PlaylistManager extends IntentService {
	
	/**
	 * Shared prefix for every action and broadcast name below; the extra keys use their own
	 * literal prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460606.PlaylistManager.";
	}
	
	public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public final static String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Used by loads only: when absent it defaults to 86400000 ms (one day), and zero or a negative
	 * value turns the staleness check off.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used by expands only: when true and EXTRA_FILENAME is not empty, the expanded playlist is
	 * then saved to that file.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * readStatus and persistStatus must use the same preferences file name with this key for the
	 * static checks to see the service's status.
	 */
	private final static String PREF_STATUS = "STATUS";

	/**
	 * Returns UNKNOWN until some status has been stored; the stored string goes through valueOf,
	 * so it has to be an exact PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460606.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * EXPANDING counts here and also in isSaving, because an expand can end with a save.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus curStatus = readStatus(c);
		return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus curStatus = readStatus(c);
		return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus curStatus = readStatus(c);
		return curStatus == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	
	/**
	 * These are volatile because the worker thread running onHandleIntent writes them while
	 * onStartCommand and onDestroy use them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand for ACTION_CANCEL; checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so a loaded playlist outlives the intent and the service instance and can be read by
	 * other classes through the getter.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced by each load and save, so onStartCommand and onDestroy always reach the loader most
	 * recently started.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio460606_PlaylistManager() {
		super("Audio460606_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a save under way can finish; a
		// pending or running expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
			
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Status moves to LOADING first, so isLoading reports true while the file is read.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// This runs before the null test, so a cancelled load reports CANCELLED_LOADING
			// through BROADCAST_ERROR rather than PLAYLIST_NOT_LOADED.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers can fetch the playlist with
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left, for example STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing was loaded.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist ==  null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// All four ids name string-array resources and default to 0 when the extra is missing.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, but savePlaylist then reports
			// ERROR_SAVING instead of writing.
			final boolean saveAfterwards = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources r = getResources();
				if (r != null) {
					playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
					if (playlistExpander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						// The expander is given the current playlist's four lists before expand
						// receives the resource arrays, so the built playlist comes from both
						// sources.
						PlaylistExpander expander = playlistExpander;
						expander.files = playlist.files;
						expander.titles = playlist.titles;
						expander.descriptions = playlist.descriptions;
						expander.trackTypes = playlist.trackTypes;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				
			}
			// A cancel takes priority over a result: a cancelled expansion reports
			// CANCELLED_EXPANDING even if build returned a playlist.
			if ((playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast, and the optional save
					// below writes this expanded playlist.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// savePlaylist moves status on to SAVING and then SAVED or ERROR_SAVING, and sends
				// its own broadcast.
				if (saveAfterwards) {
					savePlaylist(expandedPlaylist, filename);
				}
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// savePlaylist checks both arguments, so a null current playlist or a missing filename
			// ends in ERROR_SAVING.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the file is stale, missing or failed to load, and leaves the reason in
	 * status for the caller's NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		playlistLoader = new PlaylistLoader();
		Playlist p = null;
		
		if (playlistLoader != null) {
			PlaylistStatus errorStatus = null;
			try {
				// now is taken before load, so age is measured from the start of loading. Example:
				// a timestamp 3600000 ms older than now with maxAge 86400000 is fresh. A timestamp
				// later than now gives a negative age and counts as stale.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// playlist is stale: avoid using it
						setStatus(PlaylistStatus.STALE);
						return p;
					}
					p = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
			
				} else if (playlistLoader.hasFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map to NOT_FOUND.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return p;
	}

	/**
	 * Every path that does not finish the save falls through to ERROR_SAVING and BROADCAST_ERROR:
	 * a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced so onDestroy sees the saving loader, which it skips while
			// status is SAVING.
			playlistLoader = new PlaylistLoader(p);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preferences together so that readers inside the service and the
	 * static checks agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREF_STATUS, newStatus);
	}

	/**
	 * Always carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460606.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				e.commit();
			}
		}
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable saved playlist
	 * is accepted.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio460606_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}


}
