/*
 * Runs playlist work off the main thread as an IntentService, taking one queued intent at a time:
 * loading a cached playlist, expanding the current playlist with tracks from string-array
 * resources, or saving it to a file. Each step persists its status in shared preferences through
 * setStatus, so the static isExpanding and related checks can read progress from outside the
 * service. Outcomes go out as local broadcasts. The static currentPlaylist is the hand-off between
 * steps: load and expand replace it, and expand and save read it. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader or expander.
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


public class Audio460582_PlaylistManager extends IntentService {

	/**
	 * PREFIX includes the audio id, so action and broadcast names are distinct per audio;
	 * PREFS_NAME is the same string without the trailing dot.
	 */
	private static final String PREFIX = "com.mivorio.dev717264.app887919.Audio460582.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460582.PlaylistManager";
	// Extras use a prefix without the audio id
	private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance, which stops once its queue is empty. Callers
	 * read it through getCurrentPlaylist after a LOADED or EXPANDED broadcast.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Broadcasts report this field's value, so it must be set before each broadcast is built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load or save, and reached from onStartCommand and onDestroy on the main
	 * thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The max age is stored as a long so getLongExtra finds it. A value of 0 makes loadPlaylist
	 * accept a cached playlist of any age, so the one-day default applies only to intents that
	 * lack this extra.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
						context, Audio460582_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		int maxAgeMillisecs = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) maxAgeMillisecs);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPrefs != null)) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * This and the two helpers below read only the persisted status, not the in-memory field, so
	 * they work from any component.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio460582_PlaylistManager.currentPlaylist = playlist;
	}

	public Audio460582_PlaylistManager() {
		super("Audio460582_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager. It is created here because the framework
		// calls onCreate before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left running while the status is SAVING, so destroying the service does
		// not interrupt a write. Any pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								24L * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The expander checked here can be left over from an earlier expand handled by
					// this same instance. Any of the three signals turns the outcome into
					// CANCELLED_LOADING.
					if (!cancelled &&
									(loader == null || !loader.isCancelled()) &&
									(expander == null || !expander.isCancelled())) {
						// For a null playlist, the status sent is whatever loadPlaylist left:
						// STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers calling getCurrentPlaylist
								// see the new playlist.
								Audio460582_PlaylistManager.setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// When there is no current playlist, the outer else reports ERROR_EXPANDING with a
				// null playlist id.
				Playlist oldPlaylist = getCurrentPlaylist();
				Playlist newPlaylist = null;
				String playlistId = null;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) ?
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
							false;
					// A cancel that arrived before expansion started ends the action here, and no
					// expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id,
											oldPlaylist.name);
							if (expander != null) {
								String[] audioFiles = resources.getStringArray(filesResId);
								String[] audioTitles = resources.getStringArray(titlesResId);
								String[] audioDescriptions = resources.getStringArray(descriptionsResId);
								String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
								// Copies the old playlist's metadata so the expanded playlist
								// keeps its author, image, description and year; the four arrays
								// supply the added tracks.
								expander.author = oldPlaylist.author;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.description = oldPlaylist.description;
								expander.year = oldPlaylist.year;
								newPlaylist = expander.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
							}
						}
					}
					// Cancellation is checked before success, so a playlist that was built but
					// then cancelled is reported as cancelled and never installed.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the old playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
											BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(
											Intent.CATEGORY_DEFAULT);
							Audio460582_PlaylistManager.setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
											newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs on the same worker call, so the status goes EXPANDED, SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever load or expand last stored; if there is none, savePlaylist
				// reports ERROR_SAVING.
				Playlist newPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(newPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can mark this load cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading. For example, at now = 1,000,000 with a cache
				// timestamp of 900,000, the age is 100,000 ms, which is within a one-day limit, so
				// the playlist is FRESH.
				long currentTimestampMillis = System.currentTimeMillis();
				loader.load(this, filename );
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMillisecs =
									currentTimestampMillis - loader.timestamp;
					// a max age of zero or less accepts a cached playlist of any age
					if (maxAgeMillisecs <= 0  || (playlistAgeMillisecs >= 0 &&
									playlistAgeMillisecs <= maxAgeMillisecs)) {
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

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null & !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy acts on this save loader
			// and not on the earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status and the persisted copy in step. commit writes synchronously, so
	 * readers see the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so each caller sets the status before calling this.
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
				Audio460582_PlaylistManager.this.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and it reaches the empty CANCEL branch
		// of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
