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
import java.util.concurrent.TimeUnit;

/**
 * Queued in its own service so load, save and expand run one at a time on a worker thread. The
 * cancel action is the exception: it is handled on the main thread in onStartCommand.
 */
public class Audio460705_PlaylistManager extends IntentService {
	/**
	 * an {@link android.content.Intent} for loading a playlist
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.action.LOAD";

	/**
	 * an {@link android.content.Intent} for saving a playlist
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.action.SAVE";

	/**
	 * an {@link android.content.Intent} for expanding a playlist
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.action.EXPAND";

	/**
	 * an {@link android.content.Intent} for cancelling load, save, and expand tasks
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.action.CANCEL";

	/**
	 * a {@link android.content.Intent} broadcast that a playlist has been loaded from a file
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * a {@link android.content.Intent} broadcast that a playlist file has not been loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * a {@link android.content.Intent} broadcast that a playlist file has been saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * a {@link android.content.Intent} broadcast that a playlist has been expanded
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * a {@link android.content.Intent} broadcast that an error has occurred
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.broadcast.ERROR";

	/**
	 * a {@link android.content.Intent} extra with the playlist file name
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";

	/**
	 * a {@link android.content.Intent} extra with the playlist ID
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * a {@link android.content.Intent} extra with the maximum age (in milliseconds) the cached version of a playlist must not exceed
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * a {@link android.content.Intent} extra with the resource ID of a {@code string} array of track files
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * a {@link android.content.Intent} extra with the resource ID of a {@code string} array of track titles
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * a {@link android.content.Intent} extra with the resource ID of a {@code string} array of track descriptions
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * a {@link android.content.Intent} extra with the resource ID of a {@code string} array of track types
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * a {@link android.content.Intent} extra indicating if a playlist should be saved after being expanded
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * a {@link android.content.Intent} extra indicating the playlist operation status
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	/**
	 * the default maximum age in milliseconds (24 hours) for a cached playlist
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = TimeUnit.HOURS.toMillis(24);

	/**
	 * the name of the preferences file storing various values
	 */
	private static final String PREF_FILENAME = "com.mivorio.dev717264.app887919.Audio460705.PlaylistManager";

	/**
	 * the name of the preference storing the playlist-operation status
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * the last playlist loaded
	 */
	private static Playlist lastPlaylist;

	/**
	 * what the playlist-manager is currently doing
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * a reference to the loader, used during the load and save processes
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * a reference to the expander, used during the expansion process
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * @return the prefix of the {@code intent} actions
	 */
	public static String getActionPrefix() {
		// Matches the start of every ACTION_ and BROADCAST_ constant. The EXTRA_ keys use a
		// different prefix, so they don't match it.
		return "com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.";
	}

	/**
	 * creates a new intent that loads a playlist from the specified {@code filename}
	 * <p/>
	 * the intent specifies a maximum age of zero, so a cached version of any age is acceptable
	 *
	 * @param context  used to create the intent
	 * @param filename the file to be loaded
	 * @return the new intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio460705_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero means any cached age is accepted, since loadPlaylist only checks age when the
		// maximum is above zero.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * @return the most recently loaded playlist
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * sets the most recently loaded playlist
	 *
	 * @param playlist the playlist
	 */
	static void setLastPlaylist(Playlist playlist) {
		// This is static, so it outlives the service instance. EXPAND and SAVE both read it, so a
		// playlist must have been loaded or set first.
		lastPlaylist = playlist;
	}

	/**
	 * @return the playlist operation status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;

		// Status is read back from preferences rather than from the field, so other components can
		// query it while no service instance exists.
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				stat = PlaylistStatus.valueOf(statStr);
			}
		}

		return stat;
	}

	/**
	 * @return {@code true} if the playlist was loading
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		// EXPANDING counts as loading, and below also as saving, because an expansion may save its
		// result afterwards.
		return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
	}

	/**
	 * @return {@code true} if the playlist was being saved
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @return {@code true} if the playlist was expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * the means to send broadcasts
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * {@code true} if the load, save, or expansion task has been cancelled
	 */
	private volatile boolean cancelled;

	/**
	 * creates the playlist-manager
	 */
	public Audio460705_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audio460705_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued. Only here can a cancel reach a
		// task already running in onHandleIntent, which is why the flag and the references are
		// volatile.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared, so it also applies to any later intent handled by
				// this instance.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander that is still
				// busy.
				stopSelf();
			}
		}

		// The cancel intent is still queued through super, and onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// onHandleIntent runs asynchronously

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a 24-hour limit, which is 86,400,000 ms.
				final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// The status is set before every broadcastError call because the broadcast
					// carries the current status name.
					broadcastError(filename, null);
					return;
				}

				// attempt to load the cached playlist...
				Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

				// if the load operation was cancelled...
				if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						// broadcast that the cached playlist was loaded
						Intent msgIntent = new Intent();
						msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before broadcasting, so receivers calling
						// getLastPlaylist get the new one.
						lastPlaylist = playlist;
						msgIntent.putExtra(EXTRA_FILENAME, filename);
						msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(msgIntent);
					}
				} else {
					// the playlist was not loaded so broadcast failure
					Intent msgIntent = new Intent();
					msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
					// so receivers can tell the cases apart.
					msgIntent.putExtra(EXTRA_STATUS, status.name());
					msgIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(msgIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				// The playlist is read once so a concurrent setLastPlaylist cannot swap the input
				// partway through.
				Playlist inputPlaylist = lastPlaylist;

				if (inputPlaylist != null) {
					String id = inputPlaylist.id;

					// All four resource extras are required. A missing one yields 0, which is
					// never a valid resource ID, and getStringArray throws
					// Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then sets ERROR_SAVING
					// and broadcasts an error.
					boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// if the operation was cancelled...
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);

								this.expander.description = inputPlaylist.description;
								this.expander.imageUrl = inputPlaylist.imageUrl;
								this.expander.author = inputPlaylist.author;
								this.expander.link = inputPlaylist.link;
								newPlaylist = this.expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// A cancel during expand is checked before the result, so a partly built
					// playlist is never published.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// let the audio service know about the expansion
						AudioService.onPlaylistExpanded(inputPlaylist);

						if (newPlaylist != null) {
							// broadcast that the playlist was expanded
							Intent msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, lastPlaylist is replaced before the broadcast is
							// sent.
							lastPlaylist = newPlaylist;
							msgIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(msgIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// no-op
			}
		}
	}

	@Override
	public void onDestroy() {
		// if the task was not saving and the loader is still busy, cancel it
		if (status != PlaylistStatus.SAVING && (loader != null && (loader.isPending() || loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// if there was an expander that was executing... - then cancel it
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * loads a playlist from the specified {@code filename}
	 * <p/>
	 * a cached version older than {@code maxPlaylistAgeMillisecs} is treated as stale and not loaded; a maximum age of zero or less accepts any age
	 *
	 * @param filename                the cached playlist file
	 * @param maxPlaylistAgeMillisecs the maximum age in milliseconds of an acceptable cached version
	 * @return the loaded playlist, or {@code null} if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				// The time is taken before the read, so a slow load does not add to the file's
				// age.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a file written 3,600,000 ms ago with a 24-hour maximum is FRESH.
					// One written 25 hours ago is STALE and returns null. A negative age, from a
					// timestamp later than the load time, is also STALE unless the maximum is zero
					// or less.
					long age = loadTime - loader.timestamp;
					if ((maxPlaylistAgeMillisecs <= 0) || ((age >= 0) && (age <= maxPlaylistAgeMillisecs))) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// apply the newly loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * attempt to save the cached playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This replaces the field, so a cancel or onDestroy during the save targets this saver and
		// not an earlier loader.
		this.loader = new Playlist.PlaylistLoader(playlist);

		if (this.loader == null) {
			return;
		}

		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * sets the current playlist operation status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is updated first for broadcasts in this instance. The preference copy is what
		// readStatus sees.
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * a convenience method to save a preference
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before the next step runs.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(msgIntent);
	}

	private void broadcastError(String filename, String inputPlaylistID) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msgIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (inputPlaylistID != null) {
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, inputPlaylistID);
		}
		// LocalBroadcastManager delivers only to receivers registered in this process.
		broadcastManager.sendBroadcast(msgIntent);
	}
}
