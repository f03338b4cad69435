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

/**
 * PlaylistManager loads, expands and saves playlists in the background. Use methods such as {@link Audio460593_PlaylistManager#createLoadIntent}to create intents that can
 * be used to start the service via <code>Context.startService()</code>.
 *
 * @see AudioService
 */
public class Audio460593_PlaylistManager extends IntentService {
	//enum to track the status of the service
	private volatile PlaylistStatus		status			= PlaylistStatus.UNKNOWN;

	//the playlist
	private static Playlist			sharedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
	 * loader the worker thread last created.
	 */
	private volatile Playlist.PlaylistLoader	loader; //used to load the playlist

	private volatile Playlist.PlaylistExpander	expander; //used to expand the playlist

	private LocalBroadcastManager		broadcastManager;

	/**
	 * Set by a CANCEL intent on the main thread and read on the worker thread. Once set, it stays
	 * true for the life of this service instance.
	 */
	private volatile boolean			cancelled;

	//KEYS

	private static class Keys {
		//filename to load

		private static final String	FILENAME				= "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
		//maximum age of the playlist in milliseconds

		private static final String	MAX_AGE_MILLISECS		= "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
		//id of the playlist

		private static final String	PLAYLIST_ID				= "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
		//resource id for array of file names

		private static final String	FILES_RES_ID			= "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
		//resource id for array of titles

		private static final String	TITLES_RES_ID			= "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
		//resource id for array of descriptions

		private static final String	DESCRIPTIONS_RES_ID		= "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		//resource id for array of track types

		private static final String	TRACK_TYPES_RES_ID		= "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		//whether to save the playlist after expanding it

		private static final String	SAVE_AFTER_EXPANDING	= "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		//status of the service sent with broadcasts

		private static final String	STATUS					= "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
		//preference key of the saved status

		private static final String	PREF_STATUS				= "STATUS";
	}

	//INTENT FILTERS

	private static class Actions {
		//load a playlist with specified file name (String extra)

		public static final String	LOAD	= "com.mivorio.dev717264.app887919.Audio460593.PlaylistManager.action.LOAD";
		//expand the shared playlist

		public static final String	EXPAND	= "com.mivorio.dev717264.app887919.Audio460593.PlaylistManager.action.EXPAND";
		//save the shared playlist

		public static final String	SAVE	= "com.mivorio.dev717264.app887919.Audio460593.PlaylistManager.action.SAVE";
		//cancel the operation in progress

		public static final String	CANCEL	= "com.mivorio.dev717264.app887919.Audio460593.PlaylistManager.action.CANCEL";
	}

	/**
	 * AppBroadcasts sent by {@link Audio460593_PlaylistManager}. Listen for these in your activities with a <code>BroadcastReceiver</code>. Note that these are
	 * <code>LocalBroadcasts</code> that can <em>only</em> be received by your own application! Use <code>LocalBroadcastManager</code> to register your receiver(s).
	 * 
	 */
	public static class Broadcasts {
		//broadcast to send when playlist is not loaded

		public static final String	PLAYLIST_NOT_LOADED	= "com.mivorio.dev717264.app887919.Audio460593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		//broadcast to send when playlist is loaded

		public static final String	PLAYLIST_LOADED		= "com.mivorio.dev717264.app887919.Audio460593.PlaylistManager.broadcast.PLAYLIST_LOADED";
		//broadcast to send when playlist is expanded

		public static final String	PLAYLIST_EXPANDED	= "com.mivorio.dev717264.app887919.Audio460593.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		//broadcast to send when playlist is saved

		public static final String	PLAYLIST_SAVED		= "com.mivorio.dev717264.app887919.Audio460593.PlaylistManager.broadcast.PLAYLIST_SAVED";
		//broadcast to send when some error occurs

		public static final String	ERROR				= "com.mivorio.dev717264.app887919.Audio460593.PlaylistManager.broadcast.ERROR";
	}

	/***
	 * Create an intent which can be used to start the service to load a playlist.
	 * 
	 * @param packageContext
	 *            a Context of the application package implementing this class.
	 * @param filename
	 *            the name of the playlist file to load
	 * @return the intent
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(Actions.LOAD, null, packageContext, Audio460593_PlaylistManager.class);
		intent.putExtra(Keys.FILENAME, filename);
		// A max age of 0 means no age limit, so loads started from this intent accept a file of
		// any age.
		intent.putExtra(Keys.MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	//load the playlist and return it

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// age.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel no status is set here, so the status stays LOADING and null is
				// returned. A reported failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = timestamp - loader.timestamp;
					// A non-positive limit accepts any age. Otherwise, if now is 10,000 and the
					// file stamp is 4,000, the age is 6,000. A 5,000 limit marks it STALE and an
					// 8,000 limit accepts it. A negative age, meaning a stamp later than now, is
					// always stale.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// The playlist stays null, so the caller reports PLAYLIST_NOT_LOADED with
						// status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from a read error, so receivers can
				// tell the two apart by the STATUS extra.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	//read the playlist status from preferences

	static PlaylistStatus readStatus(ContextWrapper c) {
		//try to read the saved status from preferences
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		// Same preferences file and key as saveStatus, so the status outlives this service and any
		// component can read it.
		SharedPreferences sp = c.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460593.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains(Keys.PREF_STATUS)) {
			// The stored name must match a PlaylistStatus constant, otherwise valueOf throws
			// IllegalArgumentException.
			s = PlaylistStatus.valueOf(sp.getString(Keys.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/** Get the action prefix appropriate for this application. */
	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460593.PlaylistManager.";
	}

	/**
	 * Used to provide the playlist information to this service without copying it.
	 */
	static void setSharedPlaylist(Playlist p) {
		// Static and shared by reference between this service and its callers. EXPAND and SAVE
		// work on whatever is set here when they run.
		sharedPlaylist = p;
	}

	//save the shared playlist after expanding
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The early return keeps the error status and broadcast below for failure paths
				// only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		//if we got here, something has gone wrong!
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//set the status and save it

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Written to preferences on every change so the static isLoading, isSaving and isExpanding
		// checks see it. commit writes synchronously.
		saveStatus(Keys.PREF_STATUS, newStatus);
	}

	//broadcast that playlist has been saved

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Broadcasts.PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Keys.FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	//save the status to shared preferences

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460593.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	//broadcast an error

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Broadcasts.ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers learn which step failed or was cancelled.
		broadcast.putExtra(Keys.STATUS, status.name());
		if (filename != null) broadcast.putExtra(Keys.FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(Keys.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/** Get the currently shared playlist. */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/** Is the playlist being expanded? */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/** Is the playlist loading or being expanded? */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Is the playlist being saved or expanded? */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Create the PlaylistManager */
	public Audio460593_PlaylistManager() {
		// Names the IntentService worker thread, which handles intents one at a time.
		super("Audio460593_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled. Every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//saving cannot be cancelled
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish. Otherwise only a loader that is still loading
			// or saving is marked CANCELLED.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent t) {
		if (t != null) {
			String action = t.getAction();
			if (Actions.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = t.getStringExtra(Keys.FILENAME);
				// A missing extra defaults to 86,400,000 ms, which is one day. createLoadIntent
				// always sends 0 instead.
				long maxAgeMillisecs = t.getLongExtra(Keys.MAX_AGE_MILLISECS, 86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancel wins even after a
					// playlist was loaded and FRESH was set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						//loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Broadcasts.PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only after a successful, fresh load.
							sharedPlaylist = playlist;
							broadcast.putExtra(Keys.FILENAME, filename);
							broadcast.putExtra(Keys.PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						//send notification the playlist has not been loaded
						Intent broadcast = new Intent();
						broadcast.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Keys.STATUS, status.name());
						broadcast.putExtra(Keys.FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Reached when the filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (Actions.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy so a concurrent setSharedPlaylist cannot swap the playlist during
				// expansion.
				Playlist original = sharedPlaylist;
				if (original != null) {
					Playlist p = null;
					String playlistId = original.id;
					// All four array resource ids are required. The 0 default is not a valid
					// resource id.
					int filesResId = t.getIntExtra(Keys.FILES_RES_ID, 0);
					int titlesResId = t.getIntExtra(Keys.TITLES_RES_ID, 0);
					int descriptionsResId = t.getIntExtra(Keys.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = t.getIntExtra(Keys.TRACK_TYPES_RES_ID, 0);
					String filename = t.getStringExtra(Keys.FILENAME);
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test and is then rejected by savePlaylist as ERROR_SAVING.
					boolean save = !"".equals(filename) && t.getBooleanExtra(Keys.SAVE_AFTER_EXPANDING, false);
					// Checked before building the expander, so an earlier CANCEL skips expansion
					// entirely.
					if (cancelled) {
						//expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(original.id, original.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander starts from the original playlist's tracks and
								// metadata before expand is given the resource arrays.
								expander.files = original.files;
								expander.titles = original.titles;
								expander.descriptions = original.descriptions;
								expander.trackTypes = original.trackTypes;
								p = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion returns without saving, even if a save was
					// requested.
					if (expander != null && expander.isCancelled()) {
						//expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, and this happens before
						// sharedPlaylist is switched to the expanded one.
						AudioService.onPlaylistExpanded(original);
						if (p != null) {
							//send notification the playlist has been expanded
							Intent broadcast = new Intent();
							broadcast.setAction(Broadcasts.PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = p;
							broadcast.putExtra(Keys.PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						//if save flag set write file
						if (save) {
							// savePlaylist sets SAVED or ERROR_SAVING, so the EXPANDED status is
							// overwritten.
							savePlaylist(p, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// There is no shared playlist to expand, so the error carries neither a filename
				// nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			else if (Actions.SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, t.getStringExtra(Keys.FILENAME));
			}

			else if (Actions.CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches work already
		// running on the worker thread instead of waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
			if (Actions.CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which repeats the cancellation for the
				// loader and expander.
				stopSelf();
			}
		}
		// CANCEL is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
