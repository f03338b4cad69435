/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * in a volatile field and in private SharedPreferences, so the static helpers can read progress
 * from any context without the service instance. A loaded or expanded playlist is kept in a static
 * field that the expand and save actions then read, so they depend on a prior load or
 * setCurrentPlaylist. Cancel intents are caught in onStartCommand, which sets flags that the
 * worker checks after loading or expanding.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460738_PlaylistManager extends IntentService {
	private static final String NAME_PREFIX = "com.mivorio.dev717264.app887919.Audio460738.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";

	private static final String ACTION_LOAD = NAME_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = NAME_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = NAME_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = NAME_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * The status lives under this single key, so each setStatus overwrites the previous one, and
	 * the value outlasts this service instance.
	 */
	private static final String STATUS_PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460738.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = NAME_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = NAME_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = NAME_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";


	/**
	 * Written by setCurrentPlaylist, by a successful uncancelled load and by a successful expand.
	 * Read as the input of expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by onStartCommand on the main thread and read by the worker thread, hence volatile. The
	 * loader and expander below are likewise read from the main thread by onStartCommand and
	 * onDestroy.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio460738_PlaylistManager() {
		super("Audio460738_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, so the file is accepted whatever its age. An
	 * intent without this extra gets one day as the default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460738_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. For cancelled
	 * loads no status is set here, so the caller's LOADING stays in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// The clock is read before load, so age is measured from the start of the load.
			// Example: a timestamp of 1000, now 5000 and a max age of 3000 give an age of 4000 >
			// 3000, so STALE. A negative age, meaning a timestamp in the future, also counts as
			// stale.
			long nowMillis = System.currentTimeMillis();
			loader.load(this, filename);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				long loadedAtMillis = loader.timestamp;
				long ageMillis = nowMillis - loadedAtMillis;
				// A max age of zero or less disables the staleness check
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent's cancel
					// check, so it is notified even if the load is later reported as cancelled.
					AudioService.onPlaylistLoaded(playlist);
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

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN when nothing has been stored yet. valueOf throws
		// IllegalArgumentException if the stored string is not the name of a PlaylistStatus
		// constant.
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_PREFS_KEY)) {
			String statusStr = sharedPreferences.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN
					.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	public static String getNamePrefix() {
		return NAME_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty or null filename reports ERROR_SAVING without creating a
		// loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader field is replaced by a saving loader. onDestroy leaves it untouched while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first, then the preferences are committed synchronously, so getStatus sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS_PREFS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}

		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}

		editor.putString(key, status.name());
		editor.commit();
	}

	/**
	 * Carries the current status name, so callers set the status before calling this. The filename
	 * and playlist id are added only when they are non-null.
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the two helpers below, this reads the persisted status, so an activity can call it with
	 * any ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is in progress. A pending
		// or running expander is cancelled either way.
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
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set first, so isLoadingOrExpanding is true while the file is read. An
			// empty or null filename then overwrites it with ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation can come from the cancel flag, the loader or the expander. In any of
			// these cases a playlist that was read is discarded, and currentPlaylist keeps its old
			// value.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander
					.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if(playlist!=null){
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only after a load that succeeded and was not
					// cancelled. Receivers get the filename and the new playlist id.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status explains the failure to receivers: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// The base is copied into a local, so a later change to currentPlaylist does not
			// affect this expansion.
			final Playlist base = currentPlaylist;
			if (base == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String basePlaylistId = base.id;
			// Each resource id is 0 when its extra is absent.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag set and a filename other than "". A null filename passes this
			// test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, base.id);
				playlist = null;
				return;
			} else if (base != null) {
				Resources r = getResources();
				if (r == null) {
					playlist = null;
				} else {
					expander = new Playlist.PlaylistExpander(base.id, base.name);
					if (expander == null) {
						playlist = null;
					} else {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						expander.author = base.author;
						expander.copyright = base.copyright;
						expander.description = base.description;
						expander.imageUrl = base.imageUrl;
						playlist = expander.expand(files,
								titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during expand is checked before anything is published, so the
			// expanded result is dropped and currentPlaylist stays the base.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the base playlist. currentPlaylist is then replaced by the
				// expanded one, whose id is broadcast.
				AudioService.onPlaylistExpanded(base);
				if(playlist!=null){
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving happens within this same intent, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpand) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// The save uses whatever currentPlaylist holds when this intent is handled, not when
			// it was sent.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work that is already running on the worker. The intent is still passed to
			// super, so it later reaches onHandleIntent, which does nothing with it. stopSelf also
			// leads to onDestroy's own cancellation.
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
}
