/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome with a local broadcast. Every stage is written as a PlaylistStatus to
 * private SharedPreferences, so the static query methods can read it from any ContextWrapper.
 * onHandleIntent dispatches on the intent action: load reads a file through a PlaylistLoader with
 * an age check, expand builds a new playlist from four string-array resources, and save writes the
 * current playlist. The static currentPlaylist is shared state: loads and expansions replace it,
 * and expand and save read it. Cancel requests act in onStartCommand on the main thread against
 * the loader or expander that is already running.
 */
package com.mivorio.dev717264.app887919;

import static com.mivorio.dev717264.app887919.PlaylistStatus.*;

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
 * Background service that loads, expands and saves playlists and reports the
 * results through local broadcasts.
 */
public class Audio460601_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; a successful load or expansion replaces it,
	 * setCurrentPlaylist sets it from outside, and expand and save start from it.
	 */
	private static Playlist currentPlaylist = null;
	static final String PREFIX = "com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.";
	static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String APP_ID = "com.mivorio.dev717264.app887919.Audio460601.PlaylistManager";
	/**
	 * Key under which the enum name of the latest status is stored in the preferences file named
	 * by APP_ID.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent assigns and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only set, never cleared, so once a cancel arrives every later load or expand handled by this
	 * same instance reports cancellation; a new instance starts at false.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name as the reason.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * The string is the name given to the worker thread.
	 */
	public Audio460601_PlaylistManager() {
		super("Audio460601_PlaylistManager");
	}

	/**
	 * Creates an intent for the action "Load Playlist" with the given parameters.
	 * @param context context
	 * @param filename name of file to load playlist from
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns the staleness check off, because loadPlaylist only compares ages
		// when maxAge is positive; the one-day default in onHandleIntent applies only when this
		// extra is absent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460601_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. If the
	 * loader is cancelled, the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// A new loader is made for every request, so a cancel from onStartCommand reaches
		// whichever load is currently running.
		this.loader = new Playlist.PlaylistLoader();
		PlaylistStatus errorStatus = UNKNOWN;
		if (this.loader != null) {
			try {

				long loadRequestTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Example: request at 1,000,000 ms, file timestamp 900,000, maxAge 50,000
					// gives diff 100,000, which exceeds maxAge, so the status becomes STALE and
					// null is returned; a timestamp later than the request gives a negative diff
					// and is also stale.
					long diff = loadRequestTime - this.loader.timestamp;
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						setStatus(STALE);
					} else {
						result = this.loader.readPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is caught before IOException because it is a subclass; the
				// chosen status is applied after the try so exceptions from load or readPlaylist
				// both end up persisted.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != UNKNOWN) {
				setStatus(errorStatus);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status rather than an instance field, so callers outside the service can
	 * query it; an absent key gives UNKNOWN, and valueOf throws IllegalArgumentException for a
	 * stored string that is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			String statusString = prefs.getString(PREF_KEY_STATUS, UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * Returns application id and unique prefix for all actions/intents/broadcasts concerning
	 * the Playlist Manager
	 * @return PREFIX
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Lets other components supply the playlist that a later expand or save request will use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio460601_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException while writing all end in
	 * ERROR_SAVING plus an error broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist != null) {
			if (filename != null && ! "".equals(filename)) {
				// Sets SAVING here as well because the expand path calls this method directly
				// without passing through the save action.
				setStatus(SAVING);
				this.loader = new Playlist.PlaylistLoader(playlist);
				if (this.loader == null) return;

				try {
					this.loader.save(this, filename);
					setStatus(SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			} else {
				error = true;
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first and the preferences second; commit writes synchronously, so a
	 * getStatus call right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the failure status before calling, so this extra tells receivers why the
		// request failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These status checks depend on the persisted value alone, which stays in place across service
	 * instances until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager; onCreate runs before any intent is handled, so
		// it is set by then.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader, which is then writing the file, is not marked
		// cancelled.
		if (this.status != SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * @param intent request
	 */
	@SuppressWarnings({"ConstantConditions", "deprecation"})
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day, used only when the extra is
				// missing.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename != null && ! "".equals(filename)) {
					final Playlist result = loadPlaylist(filename, maxAge);

					// A cancel flag, a cancelled loader or a cancelled expander each discard the
					// result, so a playlist read just before a cancel is still reported as
					// CANCELLED_LOADING.
					boolean validResult = ! this.cancelled && (this.loader == null || ! this.loader.isCancelled()) && (this.expander == null || ! this.expander.isCancelled());
					if (! validResult) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (result != null) {
						if (result != null) {
							Intent intent1 = new Intent();
							intent1.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before sending, so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = result;
							intent1.putExtra(EXTRA_FILENAME, filename);
							intent1.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);
							broadcastManager.sendBroadcast(intent1);
						}
						return;
					} else {
						// Here the status sent as the reason is whatever loadPlaylist left, such
						// as STALE, NOT_FOUND or ERROR_LOADING.
						Intent intent1 = new Intent();
						intent1.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra(EXTRA_STATUS, this.status.name());
						intent1.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent1);
						return;
					}
				}
				// Reached only when the filename is null or empty.
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist result = null;
				boolean error = false;
				Playlist playlist = currentPlaylist;
				String playlistId = playlist != null ? playlist.playlistId : null;
				// Each of the four resource ids defaults to 0 when its extra is absent, and
				// getStringArray finds no resource for id 0, so callers must supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving, but a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (playlist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Checked before any work, so an expand queued after a cancel stops at once.
				if (this.cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							this.expander.baseUrl = playlist.baseUrl;
							this.expander.name = playlist.name;
							this.expander.source = playlist.source;
							this.expander.source = playlist.source;

							// expand applies the four arrays, and build produces a new Playlist;
							// the original in currentPlaylist is not the one returned.
							result = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// An expander cancelled from the main thread during expand discards the built
				// result.
				boolean validResult = this.expander == null || ! this.expander.isCancelled();
				if (! validResult) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (result != null) {
					setStatus(EXPANDED);
					// AudioService receives the playlist as it was before expansion, while
					// currentPlaylist becomes the expanded result below.
					AudioService.onPlaylistExpanded(playlist);
					if (result != null) {
						Intent intent1 = new Intent();
						intent1.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						intent1.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);
						broadcastManager.sendBroadcast(intent1);
					}
				} else {
					error = true;
				}
				if (error) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Saving happens after the expanded broadcast, and savePlaylist overwrites the
				// status, so the final persisted value is SAVED or ERROR_SAVING rather than
				// EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// Saves whatever currentPlaylist holds when this request reaches the front of the
				// queue, which may be a playlist set after the request was sent.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * @param intent request
	 * @return start mode from the superclass
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may be mid-task, so flipping the
			// flag and the live loader and expander is what stops current work; stopSelf then
			// leads to onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null) this.expander.cancel();

				stopSelf();
			}
		}
		// The superclass queues every intent, cancel ones included, for onHandleIntent, which does
		// nothing with a cancel.
		return super.onStartCommand(intent, flags, startId);
	}
}
