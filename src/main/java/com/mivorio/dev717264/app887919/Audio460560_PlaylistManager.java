/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread, handling queued
 * intents one at a time. LOAD, EXPAND and SAVE intents are dispatched in onHandleIntent to
 * loadPlaylist, the inline expansion path and savePlaylist. Each step records its progress through
 * setStatus into a private SharedPreferences file and reports results as app-local broadcasts. The
 * current playlist sits in a static field read through getPlaylist. EXPAND works on whatever that
 * field holds, so it needs an earlier successful LOAD or a setPlaylist call. CANCEL takes effect
 * in onStartCommand on the main thread by flagging the running loader or expander.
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
 * Because this extends IntentService, onHandleIntent runs each intent in turn on one background
 * thread, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio460560_PlaylistManager extends IntentService {
// Action names --------------------------------------------------------------------------------------------------------------------------------
	private static final String PREFIX =
			"com.mivorio.dev717264.app887919.Audio460560.PlaylistManager.";
	/**
	 * Action and broadcast names start with PREFIX, but extra keys use the separate EXTRA_PREFIX,
	 * so extra names do not start with this value.
	 */
	public static String getActionPrefix() { return PREFIX; }
	/**
	 * Names the preferences file whose "STATUS" key is written by saveStatusPref and read back by
	 * readStatus.
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev717264.app887919.Audio460560.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
// Extra names ---------------------------------------------------------------------------------------------------------------------------------
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev717264.app887919.PlaylistManager.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Maximum accepted age of a saved playlist file; a value of zero or less turns off the
	 * staleness check, and onHandleIntent uses 86400000 ms (24 hours) when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
// Broadcast action names ----------------------------------------------------------------------------------------------------------------------
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			PREFIX + "broadcast.PLAYLIST_SAVED";
// Private fields ------------------------------------------------------------------------------------------------------------------------------
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread but read in onDestroy and sendErrorBroadcast, hence volatile,
	 * as is the cancelled flag that CANCEL sets.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a service instance that stops after its queue empties and
	 * is shared by every caller of getPlaylist and setPlaylist.
	 */
	private static Playlist playlist;
	/**
	 * Replaced by each load and each save, so during a save this field holds the saving loader,
	 * not a reading one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
// Constructors --------------------------------------------------------------------------------------------------------------------------------
	public Audio460560_PlaylistManager() { super("Audio460560_PlaylistManager"); }
// Static methods ------------------------------------------------------------------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String filename) {
			// A max age of 0 disables the stale check in loadPlaylist, so any readable file is
			// accepted whatever its timestamp.
			Intent intent = new Intent(ACTION_LOAD, null, context,
					Audio460560_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return intent;
	}
	/**
	 * Reads the persisted status rather than the instance field, so callers outside a running
	 * service instance can query it; it stays UNKNOWN until the first status has been saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences settings =
					contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (settings != null && settings.contains("STATUS"))
					status = PlaylistStatus.valueOf(settings.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
			return status;
	}

   /* Returns true if playlist is being loaded or expanded */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /* Returns true if playlist is being expanded */
   static boolean isExpanding(ContextWrapper contextWrapper) {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   /* Returns true if playlist is being saved or expanded */
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Gets the current playlist.
    * @return The current playlist.
    */
   static Playlist getPlaylist() { return playlist; }

   /**
    * Sets the current playlist.
    * @param playlist The current playlist.
    */
   static void setPlaylist(Playlist playlist) {
      // Whatever is stored here becomes the template for the next EXPAND intent.
      Audio460560_PlaylistManager.playlist = playlist;
   }
// Methods -------------------------------------------------------------------------------------------------------------------------------------
	@Override public void onCreate() {
			super.onCreate();
			// Every broadcast from this service goes through this local manager, so only receivers
			// in this app get them.
			broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override public int onStartCommand(Intent intent, int flags, int startId) {

			// If it's a cancel intent then cancel loading and wind up manager service
			if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
					// Handled here because onHandleIntent would only see CANCEL after the current
					// job ends; marking the loader and expander lets the running job notice it.
					cancelled = true;
					if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					if (expander != null) expander.cancel();
					stopSelf();
			}
			// The intent is still passed to super, so CANCEL is also queued and later ignored by
			// onHandleIntent.
			return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * The loader is not cancelled while status is SAVING, because savePlaylist reuses the loader
	 * field for the save.
	 */
	@Override public void onDestroy() {

			// Cancel loading or expanding
			if (status != PlaylistStatus.SAVING && loader != null &&
									(loader.isPending() || loader.isRunning()))
							loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null && (expander.isPending() || expander.isRunning()))
					expander.cancel();
			super.onDestroy();
	}
	@Override protected void onHandleIntent(Intent intent) {
			if (intent != null) {
					final String action = intent.getAction();
					if (ACTION_LOAD.equals(action)) {
							// LOADING is stored before the filename is checked, so an empty name
							// moves the status from LOADING to ERROR_LOADING.
							setStatus(PlaylistStatus.LOADING);
							final String filename = intent.getStringExtra(EXTRA_FILENAME);
							final long maxAgeMillisecs =
									intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
											86400000L);
							if (filename != null && !"".equals(filename)) {
									Playlist loadedPlaylist = loadPlaylist(filename,
											maxAgeMillisecs);
									// Cancellation is checked before the result, so a playlist
									// that did load is discarded. A cancelled expander left from
									// an earlier EXPAND also counts.
									if (cancelled || (loader != null && loader.isCancelled()) ||
											(expander != null && expander.isCancelled())) {
											setStatus(PlaylistStatus.CANCELLED_LOADING);
											sendErrorBroadcast(filename, null);
									}
									else if (loadedPlaylist != null) {
											if (loadedPlaylist != null) {
													Intent broadcast = new Intent();
													broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
													broadcast.addCategory(
															Intent.CATEGORY_DEFAULT);
													// The static playlist is updated before the
													// broadcast, so receivers that call getPlaylist see
													// the new one.
													playlist = loadedPlaylist;
													broadcast.putExtra(EXTRA_FILENAME, filename);
													broadcast.putExtra(EXTRA_PLAYLIST_ID,
															loadedPlaylist.id);
													broadcastManager.sendBroadcast(broadcast);
											}
									}
									else {
											Intent broadcast = new Intent();
											broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
											broadcast.addCategory(Intent.CATEGORY_DEFAULT);
											// The status here is whatever loadPlaylist left:
											// STALE, NOT_FOUND or ERROR_LOADING.
											broadcast.putExtra(EXTRA_STATUS, status.name());
											broadcast.putExtra(EXTRA_FILENAME, filename);
											broadcastManager.sendBroadcast(broadcast);
									}
							}
							else {
									// Reached for a null or empty filename.
									setStatus(PlaylistStatus.ERROR_LOADING);
									sendErrorBroadcast(filename, null);
							}
					}
					else if (ACTION_EXPAND.equals(action)) {
							setStatus(PlaylistStatus.EXPANDING);

							// The template is copied to a local so it stays fixed for this
							// expansion even if setPlaylist is called meanwhile.
							Playlist playlistTemplate = playlist;
							if (playlistTemplate != null) {

									// Get playlist template id and resource ids
									String playlistId = playlistTemplate.id;
									// The four parallel string arrays are named by resource id; an
									// absent extra yields 0.
									int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
									int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
									int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
									int trackTypesResId =
											intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
									final String filename = intent.getStringExtra(EXTRA_FILENAME);
									// The save needs both the flag and a filename other than "". A
									// null filename passes this test, but savePlaylist then
									// rejects it and reports ERROR_SAVING.
									final boolean saveAfterExpanding =
											!"".equals(filename) && intent.getBooleanExtra(
													EXTRA_SAVE_AFTER_EXPANDING, false);
									// Expand given playlist
									Playlist expandedPlaylist = null;
									// A CANCEL that arrived before expansion started ends the job
									// here, before an expander is created.
									if (cancelled) {
											setStatus(PlaylistStatus.CANCELLED_EXPANDING);
											sendErrorBroadcast(null, playlistTemplate.id);
											return;
									}
									else if (playlistTemplate != null) {
											Resources res = getResources();
											if (res != null) {
													// Stored in the field so onStartCommand and
													// onDestroy can cancel it; the template's metadata
													// is copied onto it before expanding.
													expander = new Playlist.PlaylistExpander(
															playlistTemplate.id, playlistTemplate.name);
													if (expander != null) {
															String[] files = res.getStringArray(
																	filesResId);
															String[] titles = res.getStringArray(
																	titlesResId);
															String[] descs = res.getStringArray(
																	descsResId);
															String[] trackTypeStrings =
																	res.getStringArray(trackTypesResId);
															expander.description =
																	playlistTemplate.description;
															expander.ownerId = playlistTemplate.ownerId;
															expander.source = playlistTemplate.source;
															expander.timestamp =
																	playlistTemplate.timestamp;
															expandedPlaylist = expander
																	.expand(files, titles, descs,
																			trackTypeStrings).build();
													}
											}
									}
									// Cancellation wins over a built result, reporting the
									// template id.
									if (expander != null && expander.isCancelled()) {
											setStatus(PlaylistStatus.CANCELLED_EXPANDING);
											sendErrorBroadcast(null, playlistId);
									}
									else if (expandedPlaylist != null) {
											setStatus(PlaylistStatus.EXPANDED);
											// AudioService is told about the template, not the
											// expanded playlist.
											AudioService.onPlaylistExpanded(playlistTemplate);
											// If expansion was successful then broadcast expanded playlist event
											if (expandedPlaylist != null) {
													Intent broadcast = new Intent();
													broadcast.setAction(
															BROADCAST_PLAYLIST_EXPANDED);
													broadcast.addCategory(Intent.CATEGORY_DEFAULT);
													playlist = expandedPlaylist;
													broadcast.putExtra(EXTRA_PLAYLIST_ID,
															expandedPlaylist.id);
													broadcastManager.sendBroadcast(broadcast);
											}
											// If playlist is to be saved then save it
											if (saveAfterExpanding) {
													// savePlaylist stores SAVING and then SAVED or
													// ERROR_SAVING, so after expand-and-save the stored
													// status reflects the save, and a second broadcast
													// follows the expanded one.
													savePlaylist(expandedPlaylist, filename);
											}
									}
									else {
											setStatus(PlaylistStatus.ERROR_EXPANDING);
											sendErrorBroadcast(null, playlistId);
									}
							}
							else {
									// With no template there is neither filename nor id to report.
									setStatus(PlaylistStatus.ERROR_EXPANDING);
									sendErrorBroadcast(null, null);
							}
					}
					else if (ACTION_SAVE.equals(action)) {
							setStatus(PlaylistStatus.SAVING);
							final String filename = intent.getStringExtra(EXTRA_FILENAME);
							// Saves the static playlist; if it is null, savePlaylist reports
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
					}
					else if (ACTION_CANCEL.equals(action)) {

							// Action is handled in onStartCommand
					}
			}
	}
	/**
	 * Returns a playlist only when the file loads, is not cancelled and is fresh. Otherwise it
	 * returns null and leaves STALE, NOT_FOUND, ERROR_LOADING or, after a cancel, LOADING as the
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
			Playlist loadedPlaylist = null;
			loader = new Playlist.PlaylistLoader();
			if (loader != null) try {
					// The time is taken before loading, so age is measured from when the request
					// started.
					final long time = System.currentTimeMillis();
					loader.load(this, filename);
					// A cancelled open leaves the status at LOADING; a failed one sets ERROR_LOADING.
					if (!loader.isCancelled() && !loader.hasFailed()) {
							long age = time - loader.timestamp;
							// With maxAgeMillisecs 86400000, a file stamped 2 hours earlier is
							// FRESH and one stamped 25 hours earlier is STALE. A timestamp in the
							// future gives a negative age, which is also STALE.
							if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
									setStatus(PlaylistStatus.STALE);
							else {
									loadedPlaylist = loader.readPlaylist(this);
									setStatus(PlaylistStatus.FRESH);
									AudioService.onPlaylistLoaded(loadedPlaylist);
							}
					} else if (loader.hasFailed()) {
							setStatus(PlaylistStatus.ERROR_LOADING);
					}
			}
			catch (FileNotFoundException e) {
					// FileNotFoundException is a subclass of IOException, so it has to be caught
					// first to get its own status.
					setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return loadedPlaylist;
	}

			/**
			 * Sets status of playlist.
			 */
	private void setStatus(PlaylistStatus status) {

			// Save new status
			this.status = status;
			// Every status change is persisted, so readStatus and the isLoading helpers reflect
			// it.
			saveStatusPref("STATUS", status);
	}

			/**
			 * Saves only a non-null playlist under a non-empty filename, broadcasting
			 * PLAYLIST_SAVED on success or an error otherwise.
			 */
			private void savePlaylist(Playlist playlist, String filename) {

			// If playlist exists and a valid filename is supplied then save it
			if (playlist != null && filename != null && !"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);

					// Save playlist to given file
					loader = new Playlist.PlaylistLoader(playlist);
					if (loader == null) {
							return;
					}
					try {
							loader.save(
									this, filename);
							setStatus(PlaylistStatus.SAVED);
							sendSavedBroadcast(filename);
							return;
					}
					catch (IOException e) {
							e.printStackTrace();
					}
			}
			// Reached when the playlist or filename is missing, or when the save threw.
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
	}

	private void saveStatusPref(String preferenceName, PlaylistStatus status) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (settings != null) {
					SharedPreferences.Editor editor = settings.edit();
					if (editor != null) {
							editor.putString(preferenceName, status.name());
							// commit writes synchronously, so the new status is on disk before the
							// following broadcast is sent.
							editor.commit();
					}
			}
	}
	/**
	 * Carries the current status so receivers can tell which phase failed; filename and playlist
	 * id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String templateId) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			if (filename != null)
					broadcast.putExtra(EXTRA_FILENAME, filename);
			if (templateId != null)
					broadcast.putExtra(EXTRA_PLAYLIST_ID, templateId);
			broadcastManager.sendBroadcast(broadcast);
	}
	private void sendSavedBroadcast(String filename) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
	}
}
