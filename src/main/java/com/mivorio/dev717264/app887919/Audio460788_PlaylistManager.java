/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step is recorded as a PlaylistStatus twice:
 * in a volatile field, and in private SharedPreferences, which the static readers use to let other
 * components query progress without the service. The loaded or expanded playlist is kept in a
 * static field that outlives each service instance. Expand and save both read that field, so a
 * load or setCurrentPlaylist must come first. Cancel requests are acted on in onStartCommand on
 * the main thread, which flags the in-flight loader or expander for the worker to see.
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

public class Audio460788_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460788.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460788.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460788.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460788.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PLAYLIST_LOADED = 
		"com.mivorio.dev717264.app887919.Audio460788.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev717264.app887919.Audio460788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev717264.app887919.Audio460788.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev717264.app887919.Audio460788.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
		"com.mivorio.dev717264.app887919.Audio460788.PlaylistManager.broadcast.ERROR";
	
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460788.PlaylistManager";
	public static String getKeyPrefix() {return PREFS_NAME + ".";}
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, well inside int range; a load intent without
	 * EXTRA_MAX_AGE uses this value.
	 */
	private static final int ONE_DAY = 1000 * 60 * 60 * 24;
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static so the playlist survives the service being destroyed after its queue empties; only
	 * successful loads, expansions and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing shown resets it once set.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Both worker objects are replaced on the worker thread but read from onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio460788_PlaylistManager() {
		super("Audio460788_PlaylistManager");
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; bad arguments and an IOException both
	 * end in ERROR_SAVING plus an error broadcast, while success returns before reaching that
	 * fallthrough.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns the playlist only if the loader finished without cancel or failure and its stored
	 * timestamp is within maxAgeMillis; otherwise returns null, and the status field gives the
	 * reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Collects the failure status from the branches and both catch blocks so that setStatus is
		// called once afterwards.
		PlaylistStatus statusResult = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// Read before load() so that the time spent loading doesn't count toward the
				// playlist's age.
				long timeNow = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// If the loader is cancelled without throwing, the status stays as the caller left
				// it, LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// Example: maxAge ONE_DAY and a playlist saved two days ago gives age
					// 172,800,000 > 86,400,000, so STALE. A timestamp later than now gives a
					// negative age, which is also STALE when maxAge is positive.
					long age = timeNow - playlistStore.timestamp;
					// a max age of zero or less accepts a playlist of any age
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistStore.hasFailed())
				{
					statusResult = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e)
			{
				statusResult = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				statusResult = PlaylistStatus.ERROR_LOADING;
			}
			if (statusResult != null)
			{
				setStatus(statusResult);
			}
		}
		return playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so its file write can finish; pending or running
		// loads and expansions are.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoadingOrExpanding reports true from
				// the start of the request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent passes 0, which accepts
				// any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked before the null result, because a cancelled load also returns null
					// and must report CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled || 
							(playlistStore != null && playlistStore.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced only on success, so a failed load leaves the previous
							// playlist in place.
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
					}
					else 
					{
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the reason: NOT_FOUND, STALE or ERROR_LOADING.
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(responseIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expands whatever the last load or setCurrentPlaylist left; if there is none, the
				// error broadcast carries no filename and no playlist id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String instanceId = playlist.id;
					
					// Missing ids default to 0. The four arrays go to expand in the order files,
					// titles, descriptions, track types, so the caller must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Save only when the flag is set and the filename is not empty; a null
					// filename passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					// Cancellation is checked before any resources are read; the return skips the
					// result handling below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] tracks = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeNames = resources.getStringArray(trackTypesResId);

								// Copies the source playlist's playback settings so that the
								// expanded playlist keeps them.
								expander.shuffleMode = playlist.shuffleMode;
								expander.autoPlay = playlist.autoPlay;
								expander.repeatMode = playlist.repeatMode;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypeNames).build();
							}
						}
					}
					// A cancel seen during expansion takes precedence over any result expand
					// produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, instanceId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = expandedPlaylist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
						// Runs on the same worker call after the expanded broadcast, so the status
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, instanceId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept the stored playlist whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460788_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus in another component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(KEY_STATUS, status);
	}
	
	/**
	 * Sends the status field as it is now, so each caller sets the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}
	
	private void broadcastSaved(String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(responseIntent);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Like the two checks below, this reads the persisted status, so it reflects the last recorded
	 * step even after the service instance is gone.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
