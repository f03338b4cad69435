/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent chooses by action. LOAD goes through loadPlaylist. EXPAND
 * builds a new playlist from four resource string arrays plus the current playlist's metadata, and
 * may then call savePlaylist. SAVE writes the current playlist. Every step records progress with
 * setStatus, both in a volatile field and in a private SharedPreferences entry, so the static
 * helpers can read it through any ContextWrapper. The static currentPlaylist is shared by all
 * actions, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist; CANCEL is acted on in
 * onStartCommand.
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

public class Audio460742_PlaylistManager extends IntentService {

	// Public actions for messages to the intent service

	public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.action.CANCEL";

	public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.action.EXPAND";

	public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.action.SAVE";

	// Public actions for broadcasts

	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.broadcast.ERROR";

	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Public parameters

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Private statics

	private static Playlist currentPlaylist = null;

	// Private members

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile. It
	 * is only ever set to true, so once set, later LOAD and EXPAND requests to the same instance
	 * end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on each EXPAND; volatile so onStartCommand and onDestroy on the main thread see the
	 * instance the worker is using.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Replaced on each load and save; volatile for the same cross-thread cancel as the expander.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast report this value
	 * as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A constructor is required, and must call the super constructor with a name for the worker thread.
	 */
	public Audio460742_PlaylistManager() {
		// The name labels the single worker thread that runs queued intents one at a time.
		super("Audio460742_PlaylistManager");
	}

	// Public static utility methods

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio460742_PlaylistManager.class);
		intent.putExtra(Audio460742_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any stored playlist is
		// accepted; without this extra, onHandleIntent would default to one day (86,400,000 ms).
		intent.putExtra(Audio460742_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		// The trailing dot is stripped by readStatus and putStatus to form the preferences file
		// name, so both always use the same file.
		return "com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return Audio460742_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return Audio460742_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = Audio460742_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so both checks report true
		// during an expand.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = Audio460742_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio460742_PlaylistManager.currentPlaylist = playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(Audio460742_PlaylistManager.getPrefix()
				.substring(0, Audio460742_PlaylistManager.getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	// Private methods

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio460742_PlaylistManager.BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status so receivers can tell which operation failed (for example
		// ERROR_SAVING vs CANCELLED_EXPANDING).
		broadcastIntent.putExtra(Audio460742_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio460742_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio460742_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns null when the load is cancelled, fails, raises an exception, or finds stale data. On
	 * cancel it leaves the status at LOADING, and onHandleIntent then sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// A fresh loader per call lets onStartCommand cancel exactly this load through the loader
		// field.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus statusLocal;
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return null;
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				final long age = now - loader.timestamp;
				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
				// age exceeds the limit and the result is STALE. A timestamp in the future gives a
				// negative age, which is also STALE. A maxAgeMillis of 0 or less skips this check.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the playlist is returned and broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (final FileNotFoundException e) {
				statusLocal = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				statusLocal = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(statusLocal);
		}
		return playlist;
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(Audio460742_PlaylistManager.getPrefix().substring(0,
				Audio460742_PlaylistManager.getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows and readStatus sees it at once.
				editor.commit();
			}
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set here as well as by ACTION_SAVE because EXPAND calls this after setting EXPANDED.
			// onDestroy relies on SAVING to leave the loader running.
			Audio460742_PlaylistManager.this.setStatus(PlaylistStatus.SAVING);
			// The loader wraps the given playlist only to write it; it replaces any earlier loader
			// in the shared field.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio460742_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio460742_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(final PlaylistStatus status) {
		// The field and the stored preference are updated together so in-process reads and
		// readStatus agree.
		this.status = status;
		putStatus("STATUS", status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts depend on this manager, so every send happens after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not cut short. A
		// running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handle incoming intents to load, expand or save a playlist. Each sends a local broadcast on completion (or
	 * error).
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Callers that omit the extra get a one-day limit (24 × 60 × 60 × 1000 =
				// 86,400,000 ms).
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel sources ends the load as CANCELLED_LOADING, even if
					// loadPlaylist returned a playlist.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else {
						// Broadcast the playlist if we got one...
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before sending, so receivers calling
								// getCurrentPlaylist see the new list.
								Audio460742_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion reads the shared current playlist, so a LOAD or setCurrentPlaylist
				// must have run first.
				final Playlist listToExpand = Audio460742_PlaylistManager.currentPlaylist;
				if (listToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				final String listId = listToExpand.id;
				// A missing resource id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so callers must pass all four ids.
				final int filesResId = intent.getIntExtra(Audio460742_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audio460742_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Audio460742_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Audio460742_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Audio460742_PlaylistManager.EXTRA_FILENAME);
				// Saving needs both a non-empty filename and the flag; a null filename passes this
				// test but savePlaylist then reports ERROR_SAVING.
				final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(
						Audio460742_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, listToExpand.id);
					return;
				} else if (listToExpand != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current list's id and name, and the lines
						// below copy its author, image, album and genre, so the expanded list
						// keeps them.
						expander = new Playlist.PlaylistExpander(listToExpand.id, listToExpand.name);
						if (expander != null) {
							final String files[] = resources.getStringArray(filesResId);
							final String titles[] = resources.getStringArray(titlesResId);
							final String descriptions[] = resources.getStringArray(descriptionsResId);
							final String trackTypes[] = resources.getStringArray(trackTypesResId);
							expander.author = listToExpand.author;
							expander.imageUrl = listToExpand.imageUrl;
							expander.album = listToExpand.album;
							expander.genre = listToExpand.genre;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand returns, so a cancel that arrives during expansion wins
				// over a built playlist.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, listId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(listToExpand);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded list replaces the current one before the broadcast and
						// before the optional save.
						Audio460742_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, listId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared current playlist is; if there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(Audio460742_PlaylistManager.currentPlaylist,
						intent.getStringExtra(Audio460742_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so this can
				// stop work that onHandleIntent is doing right now.
				cancelled = true;
				if (loader != null) {
					// Setting the state directly is what loadPlaylist detects through isCancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
