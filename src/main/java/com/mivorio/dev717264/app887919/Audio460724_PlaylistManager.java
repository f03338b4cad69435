/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread; the
 * intent's action picks the job. Each job moves a PlaylistStatus forward through setStatus, which
 * keeps it in a field and also persists it in SharedPreferences so that the static is* helpers can
 * read it from any context. Each job ends by sending a local broadcast with the outcome. The
 * loaded or expanded Playlist lives in a static field shared with callers, and expand and save
 * both read it, so a load (or setCurrentPlaylist) must come first. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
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

public class Audio460724_PlaylistManager extends IntentService {
	
	/**
	 * Request actions handled in onHandleIntent; CANCEL takes effect earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.action.CANCEL";

	/**
	 * Outcomes are sent through LocalBroadcastManager, so only receivers in this process get them;
	 * ERROR is also sent for cancellations.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = "com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylistFile; when the extra is missing,
	 * the load uses ONE_DAY_MILLISECS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds PlaylistStatus.name() of the status at the moment the broadcast is sent.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460724.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * 24 h x 60 min x 60 s x 1000 ms = 86,400,000.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; expand and save read the playlist from here instead of from the intent.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;

	/*
	 * Static methods
	 */

	public static String getActionPrefix()
	{
		// Every ACTION_ constant here starts with this prefix, so one prefix matches both requests
		// and broadcasts; the EXTRA_ keys use a different prefix.
		return "com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.";
	}

	/**
	 * Also true while EXPANDING, so it covers both the load job and the expand job.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460724_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// No age limit
		return intent;
	}

	/**
	 * Reads the persisted value rather than the instance field, so callers without a service
	 * instance see the last status written, even one from an earlier run. It returns UNKNOWN when
	 * nothing is stored, and a stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	/*
	 * Object
	 */

	public Audio460724_PlaylistManager() {
		super("Audio460724_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress keeps its loader running when the service is destroyed; a load is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
					(playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoading is true from the moment the job
				// starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent puts 0 here, which means no age limit; an intent without the
				// extra falls back to one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylistFile(filename, maxAge);
				// Cancellation is checked before the result is used, so a cancelled run reports
				// CANCELLED_LOADING even when a playlist came back, after loadPlaylistFile may
				// already have passed it to AudioService.onPlaylistLoaded.
				if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					handleLoadedPlaylist(playlist, filename);
				}
				else {
					handlePlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlistIn = getCurrentPlaylist();
				if (playlistIn == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlistIn.id;
				Playlist playlistOut = null;

				// Each id names a string array resource; an id left at the default 0 makes
				// getStringArray throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename extra is null, which passes this check; in that case
				// savePlaylist later reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Checked before any resources are read, so a cancel that arrives while this
				// intent waits in the queue skips the expansion.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistIn.id);
					playlistOut = null;
					return;
				}
				else if (playlistIn == null) {
					playlistOut = null;
				}
				else {
					Resources res = getResources();
					if (res == null) {
						playlistOut = null;
					}
					else {
						playlistExpander = new Playlist.PlaylistExpander(playlistIn.id, playlistIn.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander starts from the input's id and name and copies its
							// title, description, subtitle and image before expand runs over the
							// four arrays.
							Playlist.PlaylistExpander exp = playlistExpander;
							exp.title = playlistIn.title;
							exp.description = playlistIn.description;
							exp.subtitle = playlistIn.subtitle;
							exp.imageUrl = playlistIn.imageUrl;
							playlistOut = exp.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that lands during expansion is reported as CANCELLED_EXPANDING, and the
				// built result is dropped.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlistOut != null) {
					handleExpandedPlaylist(playlistOut, playlistIn, filename, saveAfterExpanding);
				}
				else {
					handlePlaylistNotExpanded(playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; a null current playlist or an empty or
				// missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can reach the job now
			// running on the worker thread; super.onStartCommand still queues the CANCEL intent
			// itself.
			if (ACTION_CANCEL.equals(action)) {
				// Break out of any loading/expanding/saving cycle
				cancelRequested = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Shutdown service
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Private methods
	 */

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so a getStatus call made right afterwards sees the new
		// value.
		putStatus(PREFS_KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void handlePlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status gives the reason nothing was loaded, such as NOT_FOUND, STALE or
		// ERROR_LOADING as set by loadPlaylistFile.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);

	}

	private void handleLoadedPlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before the broadcast goes out, so a receiver's
			// getCurrentPlaylist call returns it.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void handleExpandedPlaylist(Playlist playlist, Playlist playlistIn, String filename, boolean saveAfterExpanding) {
		if (playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService gets the playlist as it was before expansion; the expanded one becomes
			// current just below.
			AudioService.onPlaylistExpanded(playlistIn);
			if (playlist != null) {
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(playlist);
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(intent);
			}
			// Saving moves the status on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(playlist, filename);
			}
		}
	}

	private void handlePlaylistNotExpanded(String playlistId)
	{
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, playlistId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// Sets SAVING again for saves started from the expand path, whose status was EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onStartCommand can mark it cancelled while it saves.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					if (false) throw new IOException();
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException eIO) {
					eIO.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private Playlist loadPlaylistFile(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so time spent loading does not count toward the age.
				long maxTimestamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					long age = maxTimestamp - playlistLoader.timestamp;
					// With the default maxAge of 86,400,000, a file written 2 hours earlier has an
					// age of 7,200,000 and loads as FRESH. One written 25 hours earlier has an age
					// of 90,000,000 and becomes STALE, leaving the result null. A future timestamp
					// gives a negative age, which is also STALE unless maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException eFNF) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException eIO) {
				eIO.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status field, so every caller sets the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
}
