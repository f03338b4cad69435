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
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread. Every status change is written to
 * SharedPreferences, so the static is* methods can read it without a service instance.
 */
public class Audio460737_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because they are shared between the main thread (onStartCommand,
	 * onDestroy) and the worker thread (onHandleIntent).
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460737.PlaylistManager";
	private static Playlist currentPlaylist = null;

	public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460737.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460737.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460737.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460737.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460737.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460737.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460737.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460737.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS: 24 h = 86,400,000 ms.
	 * createLoadIntent always sets 0, so its loads skip the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = TimeUnit.HOURS.toMillis(24);

	/**
	 * Creates an intent that starts this service to load the playlist from the
	 * given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460737_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables the freshness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads a playlist from storage.
	 * If the saved file is found and it is "fresh" this method loads the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Kept in the field so a CANCEL handled in onStartCommand can mark this loader cancelled
		// while it is still reading.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Taken before reading, so the time spent loading is not counted toward the
				// playlist's age.
				long now = System.currentTimeMillis();

				// Read from storage
				playlistLoader.load(this, filename);

				// If the loader was cancelled or failed, return nothing
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// A cancel sets no status here; onHandleIntent reports it from its own checks.
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Example: saved 25 h ago with maxAge 86,400,000 gives thisAge 90,000,000, so the
				// playlist is STALE. A negative age, with the saved time later than now, is also
				// treated as STALE.
				long thisAge = now - playlistLoader.timestamp;

				// If maximum age is zero, don't check age and load regardless
				// Otherwise, just make sure the playlist is fresh
				if (maxAge > 0 && (thisAge < 0 || thisAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Load the playlist into memory
				playlist = playlistLoader.readPlaylist(this);
				// AudioService is notified here, before onHandleIntent stores currentPlaylist and
				// broadcasts.
				setStatus(PlaylistStatus.FRESH);

				// Hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public Audio460737_PlaylistManager() {
		super("Audio460737_PlaylistManager");
	}

	/**
	 * Retrieves the last saved status from the SharedPreferences for this class.
	 *
	 * @return The last set status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS")) {
			// The stored value must be a PlaylistStatus constant name. valueOf throws
			// IllegalArgumentException for any other string, so renaming a constant breaks reading
			// a previously saved status.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns the prefix used by intent actions and broadcasts. Uses the name of this class.
	 * 
	 * @return A prefix for intent actions and broadcasts.
	 */
	public static String getPrefix() {
		// The ACTION_ and BROADCAST_ constants start with this prefix; the EXTRA_ keys do not.
		return PREFS_NAME + ".";
	}

	/**
	 * Updates the current playlist to the one given.
	 * 
	 * @param playlist
	 *            The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to storage.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The filename used when saving the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Report an error if any of the required fields are invalid
		if (playlist == null || filename == null || "".equals(filename)) {
			// sendError reads the status field, so setStatus must run before it. A null filename
			// leaves EXTRA_FILENAME out of the error broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the field so onDestroy sees it; onDestroy leaves it running while the status
		// is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * Sets the current status for this service and saves it to persistent storage.
	 * 
	 * @param newStatus
	 *            The new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because sendError and the NOT_LOADED broadcast read it right
		// after this call.
		status = newStatus;

		saveStatusPref("STATUS", status);
	}

	/**
	 * Sends a broadcast for the {@code BROADCAST_PLAYLIST_SAVED} action.
	 * The extra {@code EXTRA_FILENAME} contains the filename of the saved playlist.
	 * 
	 * @param filename
	 *            The filename of the playlist that was saved.
	 */
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the selected key/value to persistent storage.
	 * 
	 * @param key
	 *            The pref keyword to set.
	 * @param status
	 *            The status to save in the pref.
	 */
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				// status must not be null, since name() is called on it.
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored status matches the field once
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends an error broadcast using {@code BROADCAST_ERROR}.
	 * The extra {@code EXTRA_FILENAME} is set to the filename, if one is given.
	 * The extra {@code EXTRA_PLAYLIST_ID} is set to the playlist's id, if one is given.
	 * The extra {@code EXTRA_STATUS} is set to the current status.
	 * 
	 * @param filename
	 *            The filename used when loading or saving, or null.
	 * @param playlistId
	 *            The id of the playlist being expanded, or null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Static method for testing if the status is {@code EXPANDING}.
	 * 
	 * @return {@code true} if this service is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static method for testing if the status is {@code LOADING} or {@code EXPANDING}.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);

		// EXPANDING counts as loading here and as saving in isSaving.
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Static method for testing if the status is {@code SAVING} or {@code EXPANDING}.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);

		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancellation of the service specially
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Never cleared, so every later intent handled by this service instance also sees it
			// as cancelled.
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Unless saving, cancel a loader that is still busy
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// A save in progress with status SAVING is left to finish. A loader that is saving
			// under another status is still cancelled.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel the expander if it is still running
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		// Single-slot holder for the playlist produced by whichever branch runs.
		final Playlist[] playlist = new Playlist[1];
		final String action = intent.getAction();

		// Action LOAD: load the playlist from the given file
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A value of 0 disables the freshness check; an absent extra means 24 h.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				// LOADING was already set above; it is replaced here before the error is sent.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);

				return;
			}

			playlist[0] = loadPlaylist(filename, maxAge);

			// If we were told to cancel, or the loader or expander was cancelled, then cancel
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {

				// The cancelled flag is checked as well, so a CANCEL that arrived after the loader
				// finished still discards the result.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);

				return;
			}

			// If no playlist was loaded, send a broadcast
			if (playlist[0] == null) {

				Intent completeIntent = new Intent();
				completeIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
				completeIntent.putExtra(EXTRA_STATUS, status.name());
				completeIntent.putExtra(EXTRA_FILENAME, filename);

				// The current playlist is left unchanged

				broadcastManager.sendBroadcast(completeIntent);

				return;
			}

			// Broadcast the new playlist now that we've loaded it
			if (playlist[0] != null) {
				Intent completeIntent = new Intent();
				completeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Update the global playlist now that it is loaded
				currentPlaylist = playlist[0];

				completeIntent.putExtra(EXTRA_FILENAME, filename);
				completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist[0].id);

				broadcastManager.sendBroadcast(completeIntent);
			}

			return;
		}
		// Action EXPAND
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Read once into a local, so the rest of this branch uses the same playlist even if
			// setCurrentPlaylist changes the static.
			Playlist current = currentPlaylist;

			// Without a loaded playlist there is nothing to expand
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);

				return;
			}

			final String id = current.id;

			// An absent extra yields 0, which is not a valid resource id. getStringArray then
			// throws Resources.NotFoundException, so all four ids are required.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns saving off. A null filename with the flag set still
			// reaches savePlaylist, which reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// If we were told to cancel, report it and stop
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, current.id);
				return;
			} else if (current != null) {
				// Expand the playlist from the string-array resources given in the intent
				Resources resources = getResources();

				if (resources != null) {
					// Stored in the field so CANCEL or onDestroy can stop a running expansion. The
					// expanded playlist keeps the current playlist's id and name, and the metadata
					// below is copied from it.
					playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);

					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);

						String[] titles = resources.getStringArray(titlesResId);

						String[] descriptions = resources.getStringArray(descriptionsResId);

						String[] trackTypes = resources.getStringArray(trackTypesResId);

						Playlist.PlaylistExpander expander = playlistExpander;
						expander.author = current.author;
						expander.imageUrl = current.imageUrl;
						expander.description = current.description;
						expander.genre = current.genre;

						playlist[0] = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// If the playlist was cancelled, send a cancelled intent and stop. The old playlist isn't updated.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, id);

				return;
			}

			// If the playlist could not be expanded, show error
			if (playlist[0] == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, id);

				return;
			}

			// At this point the playlist has been successfully expanded! Update globals and broadcast to listeners

			setStatus(PlaylistStatus.EXPANDED);

			// Receives the playlist as it was before expansion; currentPlaylist is replaced only
			// below.
			AudioService.onPlaylistExpanded(current);

			if (playlist[0] != null) {
				Intent completeIntent = new Intent();
				completeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

				currentPlaylist = playlist[0];
				completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist[0].id);

				broadcastManager.sendBroadcast(completeIntent);
			}

			if (saveAfterExpanding) {
				// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
				// then to SAVED or ERROR_SAVING.
				savePlaylist(playlist[0], filename);
			}

			return;
		}
		// Action SAVE
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again. With no current playlist or no filename, it reports
			// ERROR_SAVING instead.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(currentPlaylist, filename);

			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
}
