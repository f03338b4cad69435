/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the last loaded or expanded playlist in a static field that other components read and
 * replace through getCurrentPlaylist and setCurrentPlaylist. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static helpers can report
 * progress from outside the service. Results go out as local broadcasts: loaded, not loaded,
 * expanded, saved, or an error carrying the status at that moment. A CANCEL intent is acted on in
 * onStartCommand on the main thread, flagging the volatile loader, expander and cancelled fields
 * that the worker checks after each step.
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

public class Audio460657_PlaylistManager extends IntentService {
	/**
	 * Action names are built from this prefix, but extras use a different literal prefix, so extra
	 * keys must be written exactly as they appear rather than derived from it.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460657.PlaylistManager.";
	}

	/**
	 * Same string as the LOAD literal compared in onHandleIntent; changing one without the other
	 * stops load requests from matching.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

	private static final String EXTRA_MAX_AGE = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The max age of 0 makes loadPlaylist accept the file whatever its timestamp, because any
	 * maxAge at or below zero skips the age check.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio460657_PlaylistManager.class);
		result.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", playlistFilename);
		result.putExtra(EXTRA_MAX_AGE, 0L);
		return result;
	}

	/**
	 * Reads the status last persisted by setStatus, so it works from any component without a
	 * running service; it falls back to UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460657.PlaylistManager",
			Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
				prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Shared by every instance of the service and by callers of getCurrentPlaylist; LOAD and
	 * EXPAND replace it only on success, and SAVE writes whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist;

	// Set in onCreate
	private LocalBroadcastManager broadcastManager;

	/**
	 * Kept in memory as well as in preferences because broadcastError and the not-loaded broadcast
	 * read it; volatile since onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The same field also holds the saver created in savePlaylist, so it may refer to a save in
	 * progress; onDestroy uses status to tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset in this class, so any later LOAD or EXPAND handled by
	 * the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio460657_PlaylistManager() {
		super("Audio460657_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation has to happen here, because the worker handles intents one by one and would
		// only reach a queued CANCEL after the running request finished.
		if (intent != null &&
			"com.mivorio.dev717264.app887919.Audio460657.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent is still passed to super below and queued, where onHandleIntent
			// does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the loader or expander that we may still be using.
		if (status != PlaylistStatus.SAVING) {
			// Skipped while SAVING because the loader field then holds the saver from
			// savePlaylist, which this method does not cancel.
			if (loader != null &&
				(loader.isPending() || loader.isRunning())) {

				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {

			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist loadedPlaylist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460657.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
					"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
				// Falls back to 86400000 ms, one day, only when the extra is missing;
				// createLoadIntent always supplies 0, which disables the age check.
				long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE,
					86400000L);

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAge);

					// Cancellation wins over any result: after a cancelled load loadPlaylist
					// leaves status at LOADING, and this branch replaces it with CANCELLED_LOADING
					// before broadcastError reads it.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460657.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(
									"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra(
									"com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null result without cancellation carries the status loadPlaylist
							// set, for example STALE, NOT_FOUND or ERROR_LOADING, so receivers can
							// tell why nothing was loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
								filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460657.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local once, so a setCurrentPlaylist call from elsewhere cannot
				// change the source during expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					// Each resource id defaults to 0 when its extra is missing; the four arrays
					// are read together and passed to expand in this order.
					int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
						0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
						0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
					String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename leaves the flag as sent,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
	
					// Cancelled before expanding started
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						expandedPlaylist = null;
						// Returns before any expander is built, so the result checks below never
						// run for this case.
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Expand the playlist
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
								sourcePlaylist.name);
				
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The source's title, description, author and link are handed to
								// the expander alongside the resource arrays before expand and
								// build run.
								expander.title = sourcePlaylist.title;
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.link = sourcePlaylist.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled expander is reported as CANCELLED_EXPANDING even when build
					// returned a playlist, so currentPlaylist is left unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service that the playlist was expanded
						AudioService.onPlaylistExpanded(sourcePlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist becomes the expanded playlist only after
							// AudioService has been given the source playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
								"com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the EXPANDED broadcast, moving status through SAVING
						// to SAVED or ERROR_SAVING and sending its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.mivorio.dev717264.app887919.Audio460657.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(
					"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");

				// Saves whatever currentPlaylist holds; if nothing has been loaded or expanded
				// yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev717264.app887919.Audio460657.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null unless the file opens without cancel or error and its age is within maxAge. On
	 * cancel, status stays LOADING; on loader error it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age runs from the loader's timestamp to the start of this load: with maxAge
					// 86400000, a timestamp two hours earlier gives 7200000 and is FRESH, while
					// one 25 hours earlier, or any timestamp after startTime, is STALE.
					long age = startTime - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.readPlaylist(this);
						// FRESH is stored before AudioService is notified, so a readStatus call
						// made from that callback would already see it.
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(result);
					} else {
						// No playlist to return; just set the status
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * A null playlist and a null or empty filename both end in ERROR_SAVING without touching the
	 * loader field.
	 */
	private void savePlaylist(final Playlist sourcePlaylist, String filename) {
		// Check to see that a filename was specified before proceeding
		if (sourcePlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field with one wrapping the playlist to save, which is why
			// onDestroy checks for SAVING before cancelling it.
			loader = new Playlist.PlaylistLoader(sourcePlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is stored before the broadcast, so receivers that call readStatus see
					// it.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change goes through here so the in-memory field and the stored preference stay
	 * in step; broadcastError reads the field, so callers set status before broadcasting.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Also keep it in the preferences
		putStatus("STATUS", newStatus);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460657.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before the next step or broadcast.
				edit.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460657.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts the current error status of a playlist operation.
	 * @param filename The filename of the playlist being loaded/saved, or null
	 *        if not known.
	 * @param playlistId The id of the playlist being expanded, or null if not
	 *        known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460657.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at call time, so the caller's preceding setStatus decides what
		// receivers see.
		broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
