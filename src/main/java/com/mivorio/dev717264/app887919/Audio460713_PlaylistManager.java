/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist from four string-array resources, or saves it, and reports each outcome as a
 * local broadcast. Progress is kept as a PlaylistStatus name in private SharedPreferences, so the
 * static helpers can read it from any context without a service instance. Expand and save both
 * work on the static currentPlaylist, so a successful load or a setCurrentPlaylist call has to
 * come first. A cancel action is handled in onStartCommand as the intent arrives, which sets flags
 * that the worker checks once each step returns.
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

public class Audio460713_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy change loader and expander from the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader      loader       = null;
	private volatile Playlist.PlaylistExpander    expander     = null;
	private LocalBroadcastManager         broadcastManager;
	/**
	 * Holds the value last passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so setStatus has to run before they are sent.
	 */
	private volatile PlaylistStatus       status       = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so a loaded or expanded playlist outlives this service instance and later intents
	 * can expand or save it.
	 */
	private static    Playlist            currentPlaylist;
    /**
     * Set by onStartCommand on a cancel action; the load and expand branches read it only at fixed
     * checkpoints.
     */
    private volatile  boolean             cancelled    = false;
	
	/**
	 * Name of the preferences file where the status is stored under the key "STATUS".
	 */
	private static final String PREFS         = "com.mivorio.dev717264.app887919.Audio460713.PlaylistManager";
	private static final String PREFIX        = "com.mivorio.dev717264.app887919.Audio460713.PlaylistManager.";
	/**
	 * Each action picks a branch in onHandleIntent; ACTION_CANCEL takes effect in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD   = "com.mivorio.dev717264.app887919.Audio460713.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460713.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.mivorio.dev717264.app887919.Audio460713.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460713.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String PLAYLIST_LOADED_ACTION    = "com.mivorio.dev717264.app887919.Audio460713.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION= "com.mivorio.dev717264.app887919.Audio460713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION  = "com.mivorio.dev717264.app887919.Audio460713.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION     = "com.mivorio.dev717264.app887919.Audio460713.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION              = "com.mivorio.dev717264.app887919.Audio460713.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME            = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS   = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS              = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID         = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	
	public Audio460713_PlaylistManager()
	{
		super("Audio460713_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs a value above 0;
	 * without this extra onHandleIntent would use one day (86400000 ms).
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460713_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Status is
	 * left at its earlier value when the loader is cancelled without an exception.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Stored in the field before load runs so that a cancel or onDestroy on the main thread
		// can mark it cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{	
				// Taken before loading, so the age is measured from the start of this load.
				final long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = time - loader.timestamp;
					// Example with maxAge 86400000: time 1000000000 and timestamp 900000000 give
					// age 100000000, which is over the limit, so the result is STALE and null is
					// returned; a timestamp later than time gives a negative age and is also
					// stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent decides whether to broadcast
						// the result.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException x)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException x)
			{
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value instead of the status field, so it works without a running
	 * instance; with no stored value it returns UNKNOWN, and a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
			result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING plus an
	 * error broadcast; only a successful save returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the loader field; onDestroy leaves it running because the status is
			// SAVING at this point.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException x)
			{
				x.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the in-memory field and the stored preference together, so broadcasts and the static
	 * helpers see the same value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void broadcastSaved(final String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(PLAYLIST_SAVED_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
	}
	
	private void putStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences pref = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes to storage before returning, which is acceptable here because
				// every caller runs on the worker thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(ERROR_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field as it stands when called, so callers set the error status first.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel loader or expander if one is in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only to intents built without createLoadIntent,
				// which always puts 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a result: even when loadPlaylist returned a playlist,
					// an error broadcast with CANCELLED_LOADING is sent instead of the loaded one.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
	                {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                }
	                else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_LOADED_ACTION);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            broadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						final Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcastManager.sendBroadcast(localIntent);
					}
				}
				else
				{
					// A missing or empty filename ends with ERROR_LOADING and never reaches the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist; if it is null the else branch
				// reports ERROR_EXPANDING with no playlist id.
				final Playlist original = currentPlaylist;
				if (original != null)
				{
					Playlist playlist = null;
					final String playlistId = original.id;
					// All four resource ids are read with 0 as the default, so the intent has to
					// supply each of them.
					final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename       = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename turns saving off here, but a null filename passes, and
	                // savePlaylist then rejects it with ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false;
	                // A cancel that arrived before expansion begins returns at once, without
	                // touching resources.
	                if (cancelled)
	                {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, original.id);
	                    return;
	                }
					else if (original != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The expander gets the original's id and name, then its author,
							// genre, album and image URL, so the built playlist keeps the same id.
							expander = new Playlist.PlaylistExpander(original.id, original.name);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = original.author;
								expander.genre = original.genre;
								expander.album = original.album;
								expander.imageUrl = original.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
	                // Checked after expand returns, so a cancel during expansion discards the
	                // result.
	                if (expander != null && expander.isCancelled())
	                {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
	                else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(original);
						if (playlist != null)
						{
							final Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist before the broadcast and the optional save
							// means both see the expanded playlist.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            broadcastManager.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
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
				// Saves whatever is in currentPlaylist; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand().
				;
			}
		}
	}

	/**
	 * Inspects the intent for an action that tells if the instance should end
	 * or not.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onHandleIntent takes intents one at a time, so a queued cancel
			// would only run after the current work had finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// Cancel loader or expander if one is in progress.
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf ends the service once the work in hand returns, which in turn runs
				// onDestroy.
				stopSelf();
			}
		}
		// The cancel intent is still queued by super; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
