/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Cancel requests act at once in
 * onStartCommand on the main thread. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so the static query helpers can read progress without a
 * service instance. Results and errors go out as local broadcasts whose actions start with NS. The
 * playlist from a load or expand is kept in the static currentPlaylist, which expand and save
 * requests read, so one of those (or setCurrentPlaylist) has to come first.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460794_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile; its
	 * name is sent as EXTRA_STATUS in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and read by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance and is what getCurrentPlaylist and
	 * setCurrentPlaylist read and write.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, so both helper fields are volatile.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private static final String NS = "com.mivorio.dev717264.app887919.Audio460794.PlaylistManager.";

	private static final String ACTION_LOAD = NS + "action.LOAD";

	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460794.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_ERROR = NS + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = NS + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = NS + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = NS + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = NS + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_EXPAND = NS + "action.EXPAND";
	private static final String ACTION_SAVE = NS + "action.SAVE";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_CANCEL = NS + "action.CANCEL";

	static Intent createLoadIntent(Context context, String filename) {
		Intent _intent = new Intent(ACTION_LOAD, null, context, Audio460794_PlaylistManager.class);
		_intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the stored file is used
		// however old it is; without this extra onHandleIntent falls back to one day.
		_intent.putExtra(EXTRA_MAX_AGE, 0L);
		return _intent;
	}

	public Audio460794_PlaylistManager() {
		super("Audio460794_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is the one writing the file, so it is left
		// running; otherwise a pending or running loader is marked cancelled. An active expander
		// is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

				// A null or empty filename ends the load at once with ERROR_LOADING and an error
				// broadcast carrying no playlist id.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist sets the status itself (STALE, NOT_FOUND, ERROR_LOADING or
					// FRESH) and returns null on every path but a fresh read.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// if already cancelled
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// Any cancel flag wins over a result, so a playlist that finished reading
						// just before the cancel is dropped without a LOADED broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent _intent = new Intent();
								_intent.setAction(BROADCAST_PLAYLIST_LOADED);
								_intent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								_intent.putExtra(EXTRA_FILENAME, filename);
								_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(_intent);
							}
						} else {
							final Intent _intent = new Intent();
							_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist, for example STALE or NOT_FOUND,
							// tells receivers why nothing was loaded.
							_intent.putExtra(EXTRA_STATUS, status.name());
							_intent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(_intent);
						}
					}

				}
			} else {
				if (ACTION_EXPAND.equals(action)) {

					setStatus(PlaylistStatus.EXPANDING);

					// Read once into a local so the whole expand works on one playlist even if the
					// static field changes.
					final Playlist oldPlaylist = currentPlaylist;

					if (oldPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {

						final String playlistId = oldPlaylist.id;
						// Each ID must name a string array resource; the four arrays are passed to
						// expand as per-track lists. A missing extra yields 0, which
						// getStringArray rejects with Resources.NotFoundException.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename passes this test and then makes savePlaylist report
						// ERROR_SAVING; an empty filename skips saving altogether.
						final boolean saveAfterExpanding = !"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						Playlist expandedPlaylist = null;

						// A cancel that arrived before expanding starts reports
						// CANCELLED_EXPANDING and leaves currentPlaylist unchanged.
						if (this.cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, oldPlaylist.id);
							return;
						} else if (oldPlaylist == null) {
						} else {
							final Resources r = getResources();
							if (r == null) {
							} else {

								playlistExpander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (playlistExpander != null) {
									final String[] paths = r.getStringArray(filesResId);
									final String[] titles = r.getStringArray(titlesResId);
									final String[] descriptions = r.getStringArray(descriptionsResId);
									final String[] trackTypes = r.getStringArray(trackTypesResId);

									// Copies the old playlist's metadata so the built playlist
									// keeps its name, image, source and shuffle mode.
									playlistExpander.name = oldPlaylist.name;
									playlistExpander.imageUrl = oldPlaylist.imageUrl;
									playlistExpander.source = oldPlaylist.source;
									playlistExpander.shuffleMode = oldPlaylist.shuffleMode;

									final Playlist _expandedPlaylist = playlistExpander
											.expand(paths, titles, descriptions, trackTypes).build();

									if (_expandedPlaylist != null) {
										expandedPlaylist = _expandedPlaylist;
									}
								}
							}
						}

						// A cancel during expand wins over a built playlist, so a finished
						// expansion is still discarded.
						if (playlistExpander != null && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told with the old playlist, before currentPlaylist
							// is switched to the expanded one below.
							AudioService.onPlaylistExpanded(oldPlaylist);
							if (expandedPlaylist != null) {
								final Intent _intent = new Intent();
								_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								_intent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(_intent);
							}

							// Saving runs on the same worker pass, so the status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}

					}
				} else {
					if (ACTION_SAVE.equals(action)) {

						setStatus(PlaylistStatus.SAVING);

						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Saves whatever currentPlaylist holds; if nothing has been loaded,
						// savePlaylist reports ERROR_SAVING.
						savePlaylist(currentPlaylist, filename);

					} else if (ACTION_CANCEL.equals(action)) {

					}
				}
			}

		}

	}

	/**
	 * Writes the playlist through a PlaylistLoader and reports SAVED or ERROR_SAVING with a
	 * broadcast; a null playlist or a null or empty filename fails before any writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a cancel request can reach it while it writes.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
			} else {
				try {
					playlistLoader.save(this, filename);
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

	private void broadcastSaved(String filename) {
		Intent _intent = new Intent();
		_intent.setAction(BROADCAST_PLAYLIST_SAVED);
		_intent.addCategory(Intent.CATEGORY_DEFAULT);
		_intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(_intent);
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name; filename and playlist id are added only
	 * when non-null, so receivers must allow for either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent _intent = new Intent();
		_intent.setAction(BROADCAST_ERROR);
		_intent.addCategory(Intent.CATEGORY_DEFAULT);
		_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			_intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			_intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(_intent);
	}

	/**
	 * Reads the stored playlist, rejecting it as STALE when its timestamp is older than maxAge or
	 * lies in the future; maxAge 0 or below accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		playlistLoader = new PlaylistLoader();

		if (playlistLoader == null) {
		} else {

			try {
				// Taken before loading so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled loader reads nothing, so null is returned and the status is left as
				// it was. A failed one reads nothing either and sets ERROR_LOADING.
				if (playlistLoader.isCancelled()) {

				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {

					long age = now - playlistLoader.timestamp;

					// With maxAge 86400000 (one day), a file stamped 90000000 ms before now has
					// age 90000000 and is STALE; a timestamp later than now gives a negative age
					// and is STALE too.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// too old
						setStatus(PlaylistStatus.STALE);
						return playlist;

					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status instead of ERROR_LOADING, and no
				// stack trace is printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every status change goes through here so the field and the stored copy read by readStatus
	 * stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp == null) {

		} else {
			final SharedPreferences.Editor spe = sp.edit();

			if (spe == null) {

			} else {
				spe.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				spe.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored string, always
	 * written by putStatus as an enum name, is turned back into a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_KEY_STATUS)) {
			final String statusString = sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			_status = PlaylistStatus.valueOf(statusString);
		}

		return _status;
	}

	/**
	 * Every action and broadcast name in this class starts with this prefix, so receivers can
	 * build or match them.
	 */
	static public String getActionPrefix() {
		return NS;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any component
	 * without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
