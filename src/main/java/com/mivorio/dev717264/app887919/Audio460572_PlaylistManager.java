/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * CANCEL is acted on in onStartCommand on the main thread. Each step records its status both in a
 * field and in private SharedPreferences, so other components can poll it through the static
 * readStatus and is* helpers. Outcomes go out as local broadcasts. The static currentPlaylist ties
 * the actions together: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it, so EXPAND
 * and SAVE act on whatever a prior LOAD or setCurrentPlaylist left there.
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
 * This class does playlist stuff in the background
 */
public class Audio460572_PlaylistManager extends IntentService {
	/**
	 * Preferences file shared by putStatusPref and the static readStatus, so any context can see
	 * the service's last status.
	 */
	private static final String prefsName = "com.mivorio.dev717264.app887919.Audio460572.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Static so it outlives each service instance. It is replaced only on a successful LOAD or
	 * EXPAND, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile fields are written on the main thread by onStartCommand and onDestroy and read on
	 * the worker thread by onHandleIntent.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * read this copy, not the preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio460572_PlaylistManager() {
		super("Audio460572_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the expiry check in loadPlaylist, which needs a positive life to
	 * mark anything stale. Without this extra, onHandleIntent falls back to 86400000 ms (24 h).
	 */
	static Intent createLoadIntent(Context context, String nameOfArchive) {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.action.LOAD", null,
				context, Audio460572_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", nameOfArchive);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Gives UNKNOWN when there are no prefs or no key; setStatus writes the key only with an
		// enum name(), so valueOf can parse it back.
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, so a caller that checks either sees an
		// expansion in progress.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null on expiry (STALE), a missing file (NOT_FOUND), an IOException or a failed
	 * loader (ERROR_LOADING), or a cancelled loader. In the last case the status is left as the
	 * caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long topicLifeMilliSecs) {
		Playlist playlist;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load runs, so the age is measured from the request
				// rather than from when loading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with a life of 86400000: an age of 90000000 is stale, and a
					// timestamp 1000 ms in the future gives an age of -1000, also stale. A life of
					// 0 never expires.
					long topicAgeMilliSecs = now - loader.timestamp;
					boolean expired = (topicLifeMilliSecs > 0) &&
					                  ((topicAgeMilliSecs < 0) || (topicAgeMilliSecs > topicLifeMilliSecs));
					if (expired) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else {
					// A cancelled loader that has not failed leaves the status at LOADING;
					// onHandleIntent then reports CANCELLED_LOADING.
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		else {
			playlist = null;
		}

		return playlist;
	}

	/**
	 * Matches the start of the action and broadcast names, but not the extra keys, which use a
	 * different prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.";
	}

	/**
	 * Lets callers seed the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast sent later depends on this being set first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any current loads that have not finished, but don't cancel while saving.
		if (status == PlaylistStatus.SAVING) {
			// do nothing
		}
		else if (loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, a running expander is cancelled even while saving.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intents are handled serially, in arrival order, on a single worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist loadedPlaylist;

		if (intent != null) {

			final String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
				final long topicLifeMilliSecs = intent.getLongExtra(
						"com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, topicLifeMilliSecs);

					// Cancellation wins over a result. A load that reached FRESH, and had already
					// notified AudioService, is still reported as CANCELLED_LOADING, and
					// currentPlaylist is not updated.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// load cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on this success path.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						// load failed
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This can be STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					Playlist expandedPlaylist = null;

					String expandedPlaylistId = playlistToExpand.id;
					// Each id must name a string-array resource; the extras default to 0 when
					// absent.
					final int fileListId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleListId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descList = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typeList = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savePath = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
					// A null savePath passes the empty-string test. With the flag set,
					// savePlaylist then gets null and reports ERROR_SAVING with no filename.
					final boolean saveAfterExpanding = !"".equals(savePath) && intent.getBooleanExtra(
							"com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

					// A CANCEL that arrived before this intent ran ends the expansion here, before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander takes the id and name, and then copies the other
							// metadata from the current playlist.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								final String[] trackUrls = res.getStringArray(fileListId);
								final String[] trackTitles = res.getStringArray(titleListId);
								final String[] trackDescriptions = res.getStringArray(descList);
								final String[] trackTypes = res.getStringArray(typeList);
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.link = playlistToExpand.link;

								// The four arrays are passed in title, url, description and type
								// roles in this order; build produces the expanded playlist.
								Playlist.PlaylistExpander pExpander =
										expander.expand(trackUrls, trackTitles, trackDescriptions, trackTypes);
								expandedPlaylist = pExpander.build();
							}
						}
					}

					// expander stays null only if there were no Resources; expandedPlaylist is
					// then null, giving ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the playlist before expansion, not
							// expandedPlaylist.
							AudioService.onPlaylistExpanded(playlistToExpand);

							// Broadcast that the playlist was expanded
							if (expandedPlaylist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing currentPlaylist means a later SAVE writes the expanded
								// version.
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(
										"com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}

							// save the expanded playlist
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, savePath);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// Uses the id captured before expansion, so the error still names the
							// playlist.
							broadcastError(null, expandedPlaylistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
				else {
					// No current playlist: the error broadcast carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				loadedPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist or filename ends as ERROR_SAVING inside savePlaylist.
				savePlaylist(loadedPlaylist, filename);
			}
			else if ("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a job already running
	 * on the worker thread. super still queues the intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel loads and expansions
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping leads to onDestroy, which repeats the cancellation of any pending or
				// running loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the loader field is replaced, so an onDestroy during the save
			// skips cancelling it.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				}
				catch (IOException e) {
					saved = false;
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		// Any null or empty playlist or filename, or an IOException, reaches ERROR_SAVING;
		// broadcastError leaves out a null filename.
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the status field, so callers set the failure status first; filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field and the preference are updated together, so broadcasts and readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREFS_KEY_STATUS, status);
	}

	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}
}
