/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * shared current playlist from string-array resources, and saving a playlist to a file. Each stage
 * writes its status both to a field and to private SharedPreferences, so other components can poll
 * it through the static isLoading, isExpanding and isSaving without a reference to the service.
 * Outcomes go out as local broadcasts that carry the status name, filename or playlist id. Loaded
 * and expanded playlists become the static current playlist, which the expand and save actions
 * then read. A cancel intent is acted on in onStartCommand on the main thread, and the worker
 * checks the volatile flags once its load or expansion returns.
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

public class Audio460792_PlaylistManager extends IntentService {
	private static final String NAME = "com.mivorio.dev717264.app887919.Audio460792.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460792.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460792.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460792.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460792.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460792.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460792.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460792.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev717264.app887919.Audio460792.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it is shared by every instance and by callers of the static accessors; it is
	 * replaced by setCurrentPlaylist, broadcastLoaded and broadcastExpanded.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true only in onStartCommand and cleared nowhere here, so it stays true for later
	 * intents handled by this instance.
	 */
	private volatile boolean cancelled;

	public Audio460792_PlaylistManager() {
		super("Audio460792_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expansion may
	 * end with a save.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a playlist of any age, because it skips the age
	 * check when ttl <= 0.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio460792_PlaylistManager.ACTION_LOAD, null, context, Audio460792_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(Audio460792_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Assigning the loader field lets onDestroy see it; onDestroy leaves it alone while status is
	 * SAVING, so a save in progress is not cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Returns the playlist only when the loader finished and the data is fresh enough; otherwise
	 * it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. If the loader was
	 * cancelled, the status stays LOADING. Example: ttl 86,400,000 and a timestamp 90,000,000 ms
	 * before start gives an age above ttl, so the result is STALE. A timestamp after start gives a
	 * negative age, which is also STALE when ttl > 0.
	 */
	private Playlist loadPlaylist(String filename, long ttl) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = start - loader.timestamp;
					if (ttl <= 0 || (age >= 0 && age <= ttl)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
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
	 * commit() writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state directly, and only when no save is under
		// way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
				// absent; loadIntent always supplies 0.
				long ttl = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, ttl);
					// Cancellation is checked after the load returns and takes precedence, even
					// when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(filename, playlist);
					} else {
						// status here is NOT_FOUND, STALE or ERROR_LOADING.
						Intent ti = new Intent();
						ti.setAction(ACTION_PLAYLIST_NOT_LOADED);
						ti.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name lets receivers tell a missing file from stale data or a
						// read error.
						ti.putExtra(EXTRA_STATUS, status.name());
						ti.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(ti);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot of the static playlist, so a later change to the static value
				// does not affect this expansion.
				Playlist currentPlaylist = Audio460792_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist playlist = null;
					String playlistId = currentPlaylist.id;
					// Missing resource ids default to 0, which is not a valid resource id, so
					// getStringArray below would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename blocks the save; a null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the id and name from the current playlist, and
							// the lines below copy its remaining metadata.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// An expander cancelled from onStartCommand during expand() is reported as a
					// cancelled expansion, whether or not a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						// broadcastExpanded stores the built playlist as current before announcing
						// it, so a save that follows and any receiver both see the expanded
						// version.
						broadcastExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The status is set to SAVING before savePlaylist so that pollers see the save at
				// once; savePlaylist sets it again or records ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio460792_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets the static current playlist as a side effect, so receivers can fetch it with
	 * getCurrentPlaylist.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent ti = new Intent();
			ti.setAction(ACTION_PLAYLIST_LOADED);
			ti.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			ti.putExtra(EXTRA_FILENAME, filename);
			ti.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(ti);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent ti = new Intent();
			ti.setAction(ACTION_PLAYLIST_EXPANDED);
			ti.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			ti.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(ti);
		}
	}

	private void broadcastSaved(String filename) {
		Intent ti = new Intent();
		ti.setAction(ACTION_PLAYLIST_SAVED);
		ti.addCategory(Intent.CATEGORY_DEFAULT);
		ti.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(ti);
	}

	/**
	 * The status name is always included; the filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent ti = new Intent();
		ti.setAction(ACTION_ERROR);
		ti.addCategory(Intent.CATEGORY_DEFAULT);
		ti.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			ti.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			ti.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(ti);
	}

	/**
	 * Matches the prefix of the action and broadcast names, but not of the extra keys, which use a
	 * different prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460792.PlaylistManager.";
	}
}
