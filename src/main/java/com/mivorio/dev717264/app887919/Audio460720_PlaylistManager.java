/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus twice: in
 * a field, and in private SharedPreferences so that the static readStatus helpers can report
 * progress to other components. A successful load stores its result in the static currentPlaylist.
 * A later expand reads and replaces that playlist, and a save writes it out, so expand and save
 * rely on an earlier successful load or a setCurrentPlaylist call. Cancel requests are handled in
 * onStartCommand, before they are queued, so they can stop a loader or expander that is already
 * working.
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

/**
 * @see IntentService
 */
public class Audio460720_PlaylistManager extends IntentService {

	// region fields

	/**
	 * The most recently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * @see Playlist.PlaylistLoader
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * @see Playlist.PlaylistExpander
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * @see LocalBroadcastManager
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * @see PlaylistStatus
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set once a cancel request has arrived.
	 */
	private volatile boolean cancelled;

	// endregion

	// region constructors

	public Audio460720_PlaylistManager() {
		// name of the worker thread
		super("Audio460720_PlaylistManager");
	}

	// endregion

	// region overrides

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper below uses this instance. IntentService calls onCreate before any
		// onHandleIntent, so it is always set by then.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is not marked cancelled while status is SAVING, because savePlaylist reuses the
	 * loader field for the save in progress.
	 */
	@Override
	public void onDestroy() {
		// cancel a running loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.expander != null)
			if (this.expander.isRunning() || this.expander.isPending())
				this.expander.cancel();

		super.onDestroy();
	}

	/**
	 * Chooses a branch by action. CANCEL, and any action not listed, does nothing here and leaves
	 * the status unchanged.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null)
			return;

		final String action = workIntent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			// A null or empty filename fails at once with ERROR_LOADING. When the filename is
			// null, the error broadcast carries no filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
			// returns null for every outcome except fresh.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// A cancel can arrive on the main thread while the load runs, so the flag and the
			// loader are checked after it returns. CANCELLED_LOADING then replaces whatever status
			// loadPlaylist set.
			if (cancelled ||
					(this.loader != null && this.loader.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}

			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only on success, so a failed load leaves the previous
				// playlist in place for later expand or save requests.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcast);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Kept in a local so that this run keeps working on the same playlist even if the
			// static field is replaced meanwhile.
			final Playlist rounds = currentPlaylist;
			if (null == rounds) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = rounds.id;

			// A missing resource id extra reads as 0.
			final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int namesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename still lets the flag through, and
			// savePlaylist then reports ERROR_SAVING with no filename.
			final boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			// A cancel that arrived before this request was handled ends it here, before any
			// resource arrays are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rounds.id);
				return;
			} else if (rounds != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// Stored in the field so that onStartCommand and onDestroy can cancel it
					// during expansion.
					this.expander = new Playlist.PlaylistExpander(rounds.id, rounds.name);
					if (this.expander != null) {
						final String[] fileNames = resources.getStringArray(filesResId);
						final String[] names = resources.getStringArray(namesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] types = resources.getStringArray(typesResId);

						this.expander.sourceId = rounds.sourceId;
						this.expander.name = rounds.name;
						this.expander.sourceUrl = rounds.sourceUrl;
						this.expander.source = rounds.source;

						expandedPlaylist = this.expander.expand(fileNames, names, descriptions, types).build();
					}
				}

			}

			// Checked after expand returns, because cancel() may have been called from the main
			// thread while it ran. A cancellation wins over a non-null result.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}

			// EXPANDED is recorded and broadcast before any save, so the status then moves on to
			// SAVING and then SAVED or ERROR_SAVING.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(rounds);

				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				}

				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// If there is no current playlist or no filename, savePlaylist sets ERROR_SAVING and
			// broadcasts an error.
			setStatus(PlaylistStatus.SAVING);
			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			final Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// we don't handle this in onHandleIntent
		}
	}

	/**
	 * Runs on the main thread for every start request, before the intent is queued, so a cancel
	 * takes effect while onHandleIntent is still busy. The code only ever sets cancelled to true,
	 * so after a cancel this instance also cancels any later load or expand it handles.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	// endregion

	// region static methods

	/**
	 * Create the intent for this service, with the filename to load.
	 * @param filename The name of the file to load as the playlist.
	 * @return Intent to start the service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent startIntent = new Intent(ACTION_LOAD, null, context, Audio460720_PlaylistManager.class);
		startIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started with
		// this intent is never reported STALE.
		startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return startIntent;
	}

	/**
	 * Reads the last persisted status.
	 * @return the stored status, or UNKNOWN if none was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			String value = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// Returns the value that setStatus committed. A stored string that is not the name of
			// a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
			result = PlaylistStatus.valueOf(value);
		}

		return result;
	}

	/**
	 * @return the prefix of this service's action and broadcast names.
	 */
	public static String getKeyPrefix() {
		// Every ACTION_ and BROADCAST_ constant begins with this string.
		return "com.mivorio.dev717264.app887919.Audio460720.PlaylistManager.";
	}

	/**
	 * Is the playlist being expanded?
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the service field, so callers need no reference
		// to the service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the playlist loading or being expanded currently?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the playlist saving or being expanded currently?
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets a caller supply the playlist that a following expand or save request works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// endregion

	// region helper methods

	/**
	 * Get the playlist outside of the UI.
	 * @param fileName The file to read.
	 * @param maxAgeMillisecs How many milliseconds is 'not stale'.
	 * @return the loaded playlist, or null if it was not loaded.
	 * @see Playlist.PlaylistLoader#load(Context, String)
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// A loader that is cancelled but has not failed leaves the status at LOADING here,
				// and onHandleIntent then reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Elapsed is the time from the loader's timestamp to the start of this load.
					// For example, a timestamp 1,000 ms before start with a max age of 86,400,000
					// gives 1,000, which counts as fresh. A future timestamp gives a negative
					// value, which counts as stale unless the max age is 0 or less.
					long elapsedMillisecs = startTime - loader.timestamp;
					boolean willNotExpire = maxAgeMillisecs <= 0L ||
							(elapsedMillisecs >= 0L && elapsedMillisecs <= maxAgeMillisecs);
					if (willNotExpire) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist only when it is fresh.
						AudioService.onPlaylistLoaded(result);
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

		return result;

	}

	/**
	 * Send the current playlist to disk.
	 * @param playlist The playlist to save!
	 * @param filename The file to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is rejected before any loader is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces this.loader, which is why onDestroy checks for SAVING before cancelling it.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(Audio460720_PlaylistManager.this, filename);
			// SAVED is committed before the broadcast, so a receiver that calls readStatus sees
			// it.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes processing status to some persistent storage.
	 * @param playlistStatus The information to write.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field supplies broadcastError's status extra, and the preferences copy supplies
		// readStatus.
		this.status = playlistStatus;
		this.saveStatus(STATUS, playlistStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Send a local broadcast to tell any interested receivers that the
	 * file has been created on disk.
	 */
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Notify the UI that a big problem occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets its error status just before calling this, so this extra names the
		// failure.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	// endregion

	// region constants

	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460720.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460720.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460720.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460720.PlaylistManager.action.CANCEL";

	private static final String PREFERENCES_NAME = "com.mivorio.dev717264.app887919.Audio460720.PlaylistManager";

	private static final String STATUS = "STATUS";

	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460720.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460720.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460720.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460720.PlaylistManager.broadcast.ERROR";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, used when a load intent has no max age extra.
	 * The product fits in an int before it is widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	// endregion

}
