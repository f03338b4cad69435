/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist from string-array
 * resources and can then save it, and SAVE writes the current playlist to a file. Each step
 * records its status in the volatile field and in a private SharedPreferences entry, so the static
 * getStatus, isLoading, isSaving and isExpanding queries can read progress from other components.
 * Results go out as local broadcasts carrying the filename, the playlist id or the status name.
 * The static currentPlaylist is shared by all three actions, so SAVE and EXPAND act on whatever
 * the last load, expand or setCurrentPlaylist left there. CANCEL is acted on in onStartCommand on
 * the main thread, so it reaches work that is already running instead of waiting in the queue.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460642_PlaylistManager extends IntentService
{	
	/**
	 * Common prefix of every action and broadcast name below, exposed through getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460642.PlaylistManager.";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	/**
	 * The status is persisted under this file and key so it outlives the service instance;
	 * getStatus reads it back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460642.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it persists between service instances and can be read or set without one; LOAD
	 * and EXPAND replace it and SAVE reads it.
	 */
	private static Playlist currentPlaylist;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset, so it stays true for the rest
     * of this instance.
     */
    private volatile boolean cancelled;

	/**
	 * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no limit; without
	 * this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460642_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on failure, cancellation, staleness or an I/O error, leaving the reason in
	 * status; the full playlist is read only once the timestamp has passed the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		PlaylistStatus errorStatus;
		// Kept in the field so onStartCommand and onDestroy can mark it cancelled while load runs.
		this.loader = new PlaylistLoader();
		if (this.loader == null)
			return playlist;
		try
		{
			// Taken before load, so the time spent loading does not count toward the age.
			long currentTime = System.currentTimeMillis();
			this.loader.load(this, filename);
			// A failure that coincides with a cancel is not recorded as ERROR_LOADING;
			// onHandleIntent then reports CANCELLED_LOADING instead.
			if (this.loader.hasFailed() && !this.loader.isCancelled())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (this.loader.isCancelled() || this.loader.hasFailed())
				return playlist;
			// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before currentTime,
			// age exceeds the limit and the result is STALE; a timestamp in the future gives a
			// negative age and is STALE too.
			long age = currentTime - this.loader.timestamp;
			// a maximum age of zero or less accepts a playlist of any age
			if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = this.loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException fileNotFoundException)
		{
			// A missing file is kept apart from other I/O errors so receivers see NOT_FOUND.
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(errorStatus);
		return playlist;
	}
	  
	public Audio460642_PlaylistManager()
	{
		super("Audio460642_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(PREF_STATUS)))
			result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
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
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is left alone while status is SAVING; otherwise a pending or running loader is
	 * marked cancelled, and a live expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
	    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
	      this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
	      this.expander.cancel();
	    }
	    super.onDestroy();
	  }
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
			// A null filename yields an error broadcast with no filename extra, while an empty one
			// is sent as is.
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after loading and overrides the result, so even a loaded
			// playlist is dropped; the expander check also sees one left from an earlier EXPAND in
			// this instance.
			if (this.cancelled || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				if (playlist == null)
					return;
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				loadedIntent.addCategory("android.intent.category.DEFAULT");
				// Replaced before the broadcast is sent, so a receiver calling getCurrentPlaylist
				// gets the new playlist.
				currentPlaylist = playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(loadedIntent);
				return;
			}
			else
			{
			Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			notLoadedIntent.addCategory("android.intent.category.DEFAULT");
			// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart. If the
			// header read failed without an exception, the status is ERROR_LOADING.
			notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(notLoadedIntent);
			return;
			}
		}
		// Rebuilds the current playlist from four string-array resource ids in the intent,
		// replaces it with the result and, if requested, saves it to the given file.
		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local so the whole branch works on one playlist even if
			// setCurrentPlaylist runs meanwhile.
			Playlist currentPlaylist = Audio460642_PlaylistManager.currentPlaylist;
			String playlistId;
			int filesResourceId;
			int titlesResourceId;
			int descriptionsResourceId;
			int trackTypesResourceId;
			String filename = null;
			boolean save = false;
			Playlist expandedPlaylist = null;
			if (currentPlaylist != null)
			{
				playlistId = currentPlaylist.id;
				filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still lets save be true, because "".equals(null) is false;
				// savePlaylist then reports ERROR_SAVING.
				save = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// A cancel that arrived before this point stops the expand before any resources
				// are read.
				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					expandedPlaylist = null;
					return;
				}
				else if (currentPlaylist == null)
				{
					expandedPlaylist = null;
				}
				else
				{
				Resources resources = getResources();
				if (resources == null)
				{
					expandedPlaylist = null;
				} else {
					this.expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if (this.expander != null)
					{
						// A missing resource id extra defaults to 0, and getStringArray throws
						// Resources.NotFoundException for it.
						String[] files = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						this.expander.currentIndex = currentPlaylist.getCurrentIndex();
						this.expander.repeatMode = currentPlaylist.repeatMode;
						this.expander.shuffleMode = currentPlaylist.shuffleMode;
						this.expander.position = currentPlaylist.position; 
						expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
					} else {
						expandedPlaylist = null;
					}
				}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// A cancel during expand discards the result, even one already built.
			if ((this.expander != null) && (this.expander.isCancelled()))
			{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
			}
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(currentPlaylist);
				if (expandedPlaylist != null)
				{
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory("android.intent.category.DEFAULT");
					Audio460642_PlaylistManager.currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(expandedIntent);
				}
                // The save runs inline on this worker thread, so the status goes EXPANDED, then
                // SAVING, then SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows the EXPANDED
                // broadcast.
                if (save)
                {
					savePlaylist(expandedPlaylist, filename);
					return;
				}
			} else {
			  setStatus(PlaylistStatus.ERROR_EXPANDING);
			  broadcastError(null, playlistId);
			  return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Writes through a new PlaylistLoader built from the playlist, and broadcasts PLAYLIST_SAVED
	 * or an error carrying the filename; a null playlist or a null or empty filename fails at
	 * once.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field, which onDestroy does not cancel while the status is
			// SAVING.
			this.loader=new PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try
			{
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		        broadcastPlaylistSaved(filename);
		        return;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			 broadcastError(filename, null);
			   return;
			}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL flags the loader and
	 * expander of work already running; super still queues the CANCEL intent itself.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			this.cancelled=true;
			if (this.loader != null)
				this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename)
	{
	  Intent intent = new Intent();
	  intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
	  intent.addCategory("android.intent.category.DEFAULT");
	  intent.putExtra(EXTRA_FILENAME, filename);
	  this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Callers must set the status first, since its name is the only sign of which step failed; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field and the persisted copy are updated together, so in-process and cross-component
	 * readers agree.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		putStatus(PREF_STATUS, newStatus);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences == null)
			return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
			return;
		editor.putString(key, value.name());
		// commit writes synchronously, so getStatus sees the new value once this returns.
		editor.commit();
	}
}
