/*
 * An IntentService that loads a playlist file, expands the current playlist with tracks taken from
 * string-array resources, and saves a playlist, handling one request at a time on its worker
 * thread. Each step records a PlaylistStatus twice: in the status field and in private
 * SharedPreferences. Other components can therefore poll the status through readStatus and the
 * static is...() helpers. Results go out as local broadcasts whose EXTRA_STATUS is read from the
 * status field, so every path sets the status before it broadcasts. The static currentPlaylist
 * hands data between requests: a successful load or expand stores it, and EXPAND and SAVE read it.
 * A CANCEL intent is acted on in onStartCommand on the main thread, which sets volatile flags that
 * the worker checks around loading and expanding.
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

public class Audio460658_PlaylistManager
    extends IntentService
{
	public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460658.PlaylistManager.action.LOAD";

	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it. savePlaylist also puts its saving loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private LocalBroadcastManager localBroadcastManager;

	private volatile Playlist.PlaylistExpander expander;

	public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460658.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460658.PlaylistManager.action.SAVE";

	/**
	 * Shared by every caller in the process and every instance of the service. It is set before
	 * the loaded or expanded broadcast is sent, so a receiver that calls getCurrentPlaylist sees
	 * the new playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * even when no service instance exists.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public void onCreate()
	{
		super.onCreate();

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy()
	{
		// While the status is SAVING, this.loader is the writer created by savePlaylist, so the
		// check leaves it running. Only a loader still pending or running a load is marked
		// cancelled.
		if ((this.status != PlaylistStatus.SAVING) && // don't cancel saving
				(this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();

		super.onDestroy();
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeInMS)
	{
		// when maxAgeInMS = 0, we don't check on the age of file

		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) // didn't get cancelled and didn't get errors while loading
				{
					final long fileLoadAgeInMS = (now - loader.timestamp);

					// Example: with maxAgeInMS 86400000 and a loader timestamp 90000000 ms before
					// now, the age exceeds the limit, so the status becomes STALE and null is
					// returned. A timestamp later than now gives a negative age and is also STALE.
					if ((maxAgeInMS > 0) && ((fileLoadAgeInMS < 0) || (fileLoadAgeInMS > maxAgeInMS))) // file too old
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					// FRESH is stored only after the playlist has been read. AudioService is
					// notified before onHandleIntent broadcasts the result.
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
				else if (!loader.isCancelled()) // failed while loading without an exception
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// A cancelled load, a stale file and every caught failure all return null. The status set
		// above tells them apart in the broadcast, or, for a cancel, the CANCELLED_LOADING that
		// onHandleIntent sets afterwards.
		return playlist;
	}

	/**
	 * The field is set first, then committed to preferences, so both the broadcast extras built
	 * next and the static readers see the same value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * A missing key yields UNKNOWN. A stored value is turned back into the enum by the same name
	 * that saveStatus writes.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null)
			if (preferences.contains(STATUS))
				return PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

		return PlaylistStatus.UNKNOWN;
	}

	public static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460658.PlaylistManager.";

	private static final String PREFERENCES_NAME = "com.mivorio.dev717264.app887919.Audio460658.PlaylistManager";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Starts as UNKNOWN for each new instance until the first setStatus. The broadcast methods
	 * copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String STATUS = "STATUS";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460658.PlaylistManager.action.CANCEL";

	/**
	 * Creates an intent that starts this service with action LOAD for the
	 * given file.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio460658_PlaylistManager.class);

		intent.putExtra(Audio460658_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 means loads started this way skip the age check. An intent without this
		// extra gets DEFAULT_MAX_AGE_MILLISECS instead.
		intent.putExtra(Audio460658_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio460658_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Broadcast actions are the action prefix plus "broadcast." plus a name, which keeps them
	 * apart from the request actions that contain "action.".
	 */
	public static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";

	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so later requests
	 * handled by the same instance also see it.
	 */
	private volatile boolean cancelled;

	public static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";

	public Audio460658_PlaylistManager()
	{
		super("Audio460658_PlaylistManager");
	}

	/**
	 * Runs on the IntentService worker thread and dispatches on the action. A null intent or an
	 * unknown action does nothing.
	 */
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename check, so isLoadingOrExpanding reports
				// true as soon as the request starts.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. An explicit 0 turns the age check
				// off.
				final long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeInMS);

				// Three cancel sources are checked: the flag set by onStartCommand, a loader
				// marked cancelled, and an expander left cancelled by an earlier expand request.
				if (!cancelled && ((this.loader == null) || !this.loader.isCancelled()) && // didn't get cancelled while loading
						((this.expander == null) || !this.expander.isCancelled())) // didn't get cancelled while expanding
				{
					// A null playlist is reported with whatever status loadPlaylist left, such as
					// STALE or NOT_FOUND.
					if (playlist != null)
						broadcastPlaylistLoaded(filename, playlist);
					else
						broadcastPlaylistNotLoaded(filename);
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Expansion starts from whatever playlist the last load or expand stored. With
				// none, there is nothing to expand and the request ends as ERROR_EXPANDING.
				final Playlist origPlaylist = currentPlaylist;

				if (origPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				final String origPlaylistId = origPlaylist.id;

				// FILES
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// SAVE
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename other than "". A null filename still sets
				// save, and savePlaylist then ends it as ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel that arrived before expansion began stops here, and the error broadcast
				// carries the original id.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				}
				else if (origPlaylist != null)
				{
					final Resources resources = getResources();

					if (resources != null)
					{
						this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);

						if (this.expander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypeNames = resources.getStringArray(trackTypesResId);

							final Playlist.PlaylistExpander playlistExpander = this.expander;

							// The expander is built from the original id and name. These four
							// fields are copied so the expanded playlist keeps the original's
							// format, source, version and options.
							playlistExpander.format = origPlaylist.format;
							playlistExpander.source = origPlaylist.source;
							playlistExpander.version = origPlaylist.version;
							playlistExpander.options = origPlaylist.options;

							final Playlist.PlaylistExpander playlistExpander2 = playlistExpander.expand(files, titles, descriptions, trackTypeNames);
							final Playlist expandedPlaylist = playlistExpander2.build();

							playlist = expandedPlaylist;
						}
					}
				}

				// This is checked before the result, so an expander cancelled mid-expand reports
				// CANCELLED_EXPANDING even when build returned a playlist.
				if ((this.expander != null) && this.expander.isCancelled()) // was cancelled
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// notify AudioService with the original playlist before saving
					AudioService.onPlaylistExpanded(origPlaylist);

					// broadcastPlaylistExpanded replaces currentPlaylist with the expanded
					// playlist, so a later ACTION_SAVE writes the expanded one.
					broadcastPlaylistExpanded(playlist);

					if (save)
					{
						// savePlaylist moves the status from EXPANDED to SAVING and then to SAVED
						// or ERROR_SAVING, each outcome with its own broadcast.
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist the last load or expand stored. If none is stored, the
				// request ends as ERROR_SAVING.
				final Playlist playlist = currentPlaylist;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, a null or empty filename, or an IOException from save all fall through
		// to ERROR_SAVING and an error broadcast carrying the filename.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The new loader replaces this.loader, so onDestroy sees it while the status is SAVING
			// and does not cancel it.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader == null)
				return;

			try
			{
				this.loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistNotLoaded(final String filename)
	{
		final Intent intent = new Intent();

		intent.setAction(Audio460658_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status here is whatever loadPlaylist set, such as STALE or NOT_FOUND, which tells
		// receivers why nothing was loaded.
		intent.putExtra(Audio460658_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Audio460658_PlaylistManager.EXTRA_FILENAME, filename);

		this.localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// the broadcast that follows setStatus.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();

		intent.setAction(Audio460658_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// EXTRA_STATUS carries the status set just before the call, which tells receivers which
		// step failed. Filename and playlist id are added only when known.
		intent.putExtra(Audio460658_PlaylistManager.EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(Audio460658_PlaylistManager.EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(Audio460658_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

		this.localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();

		intent.setAction(Audio460658_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Audio460658_PlaylistManager.EXTRA_FILENAME, filename);

		this.localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();

			intent.setAction(Audio460658_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;

			intent.putExtra(Audio460658_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio460658_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

			this.localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();

			intent.setAction(Audio460658_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;

			intent.putExtra(Audio460658_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

			this.localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, before the intent is queued for the
	 * worker. This lets a CANCEL interrupt a load or expand already in progress. The CANCEL intent
	 * is still queued afterwards, and onHandleIntent ignores it.
	 */
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (this.expander != null)
				this.expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =

	ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
}
