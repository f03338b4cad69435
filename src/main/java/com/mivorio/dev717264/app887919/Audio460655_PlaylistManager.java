/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a playlist file and may reject it
 * as stale, EXPAND merges string-array resources into the playlist held in the static
 * currentPlaylist, and SAVE writes that playlist back to a file; EXPAND can chain into a save.
 * Each status change is kept both in a field and in private SharedPreferences, so the static
 * helpers can answer status queries from a ContextWrapper without a service instance. A CANCEL
 * intent is acted on in onStartCommand on the main thread, setting volatile flags that the running
 * request checks once its work returns.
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

public class Audio460655_PlaylistManager extends IntentService {
	
	/**
	 * Name of the SharedPreferences file that holds the persisted status; getPrefix builds a key
	 * prefix from it.
	 */
	private static final String SHARED_PREFERENCES_KEY = "com.mivorio.dev717264.app887919.Audio460655.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Action strings matched in onHandleIntent and onStartCommand; LOAD, SAVE and CANCEL are
	 * visible to the package, EXPAND only inside this class.
	 */
	protected static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String BROADCAST_PREFIX = "com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Static, so it is shared by every instance and by static callers: it is set after a
	 * successful load or expand, read as the input of EXPAND and SAVE, and replaceable through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; it mirrors the value last passed to setStatus and is what error
	 * broadcasts report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent and checked after loading and before expanding.
	 */
	private volatile boolean cancelled;

	public Audio460655_PlaylistManager() {
		super("Audio460655_PlaylistManager");
	}

		
    /**
     * Builds a LOAD request whose max age of 0 switches off the staleness check in loadPlaylist,
     * so the file is accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460655_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
    }

	/**
	 * Loads and parses the file, returning null when it is missing, unreadable, cancelled or
	 * stale, and leaving the matching status for the caller's broadcast. A cancelled load that has
	 * not failed keeps the LOADING status; onHandleIntent then turns that into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
	
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try 
			{
				// Captured before load, so the age is measured from when this request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// if we're using maxAge and maxAge has expired, then we say that the playlist
					// is stale and don't return it
					long age = now - loader.timestamp;
					// Example: maxAge 86,400,000 (24 hours) and a timestamp 90,000,000 ms before
					// now give an age of 90,000,000, which is over the limit, so the status
					// becomes STALE and null is returned. A negative age, meaning a timestamp
					// later than now, also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Only a file that passed the age check is parsed, and AudioService is told
					// about the playlist before the LOADED broadcast goes out.
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) 
			{
				// FileNotFoundException is caught before IOException because it is a subclass of
				// it; this lets a receiver tell NOT_FOUND apart from ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
		if (null != prefs && prefs.contains(STATUS)) 
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    public static String getPrefix() {
		return SHARED_PREFERENCES_KEY + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to filename and broadcasts SAVED on success. A null playlist, a null or
	 * empty filename, or an IOException ends in ERROR_SAVING and an error broadcast that carries
	 * the filename.
	 */
	private void savePlaylist(Playlist savedPlaylist, String filename) {
		if (savedPlaylist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(savedPlaylist);
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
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
	 * Keeps the field and the persisted copy in step. Call it before broadcastError or the
	 * NOT_LOADED broadcast, because those read the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		saveStatus(STATUS, status);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus value) 
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
		if (null != prefs) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) 
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made right afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name, and adds the filename and playlist id
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they need only a ContextWrapper
	 * and not the running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context ) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context ) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every result broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The expander is cancelled whatever the status, unlike the loader.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel the loader while saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the intent action. An intent with no action or an unknown action does nothing,
	 * and CANCEL is a no-op here because onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;
		Playlist saved;
		if (null != intent) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the max age defaults to 24 hours (24*60*60*1000 =
				// 86,400,000 ms); buildLoadIntent always sets it to 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				setStatus(PlaylistStatus.LOADING);
				if (null != filename && !"".equals(filename)) 
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a cancelled request
					// reports CANCELLED_LOADING even if loadPlaylist produced a playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return; 
					}
					if (playlist != null)
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist replaces currentPlaylist and becomes the input for
						// later EXPAND and SAVE requests.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells the receiver why no playlist came back, for
						// example STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever currentPlaylist holds, so a LOAD must have succeeded
				// first. With no playlist, the request ends in ERROR_EXPANDING and an error
				// broadcast with neither a filename nor an id.
				Playlist unexpanded = currentPlaylist;
				if (unexpanded != null)
				{
					String playlistId = unexpanded.playlistId;
					int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so a save can still be requested;
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.playlistId);
						playlist = null;
						return;
					}
					else if (unexpanded != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							// The expander starts from the current playlist's four lists; expand
							// then receives the four resource arrays, and build returns the
							// resulting Playlist.
							playlistExpander = new Playlist.PlaylistExpander(unexpanded.playlistId, unexpanded.folder);
							if (playlistExpander != null)
							{
								// Each resource id must name a string-array resource; each id
								// defaults to 0 when its extra is missing.
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								playlistExpander.files = unexpanded.files;
								playlistExpander.titles = unexpanded.titles;
								playlistExpander.descriptions = unexpanded.descriptions;
								playlistExpander.trackTypes = unexpanded.trackTypes;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived during expand is caught here and takes priority over
					// any result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(unexpanded);
						if (playlist != null)
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist only after the status
							// has become EXPANDED.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// When saving was requested, the expanded playlist is written at once, and
						// the save's own broadcasts follow the EXPANDED one.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
							return;
						}
					}					
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves currentPlaylist; if it is null, savePlaylist reports ERROR_SAVING.
				saved = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(saved, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued for
	 * onHandleIntent, which is why CANCEL can reach a request that is still in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Marks the loader and expander cancelled so the worker thread sees it through the
				// volatile fields, then stops the service; the CANCEL intent is still passed to
				// super and queued.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
