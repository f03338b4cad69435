/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. setStatus keeps the status in a volatile field
 * and also writes it to private SharedPreferences, so the static helpers such as readStatus and
 * isBusyLoading can query it from other components without binding. The last playlist that loaded
 * or expanded successfully is held in a static field, and SAVE and EXPAND act on whatever LOAD or
 * setLoadedPlaylist left there. CANCEL requests are caught in onStartCommand before they are
 * queued: it sets a flag, marks the active loader or expander cancelled, and stops the service.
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

public class Audio460785_PlaylistManager extends IntentService {
	// how it all works
	//	1. static method use to create & populate Intent (this saves having to remember the names of keys etc.)
	//	2. starts this service
	//	3. in onHandleIntent we execute the command
	//  4. maintain current status so callers can query in onResume
	//  5. send local broadcast intent to advise command has completed

	// IntentService actions
	private static final String ACTION_LOAD =				"com.mivorio.dev717264.app887919.Audio460785.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 				"com.mivorio.dev717264.app887919.Audio460785.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = 			"com.mivorio.dev717264.app887919.Audio460785.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = 			"com.mivorio.dev717264.app887919.Audio460785.PlaylistManager.action.CANCEL";

	// IntentService intent extras
	private static final String EXTRA_FILENAME = 			"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 	"com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRAS_FILES_RES_ID = 		"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRAS_TITLES_RES_ID = 		"com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRAS_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRAS_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// broadcast intent keys
	private static final String EXTRA_STATUS = 				"com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 		"com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

	// broadcasts for local notifications
	private static final String PREFIX =					"com.mivorio.dev717264.app887919.Audio460785.PlaylistManager.";

	private static final String BROADCAST_PLAYLIST_LOADED =		PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =	PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =		PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 				PREFIX + "broadcast.ERROR";

	private static final String PREFS = 					"com.mivorio.dev717264.app887919.Audio460785.PlaylistManager";	// preferences file name
	private static final String STATUS_KEY = 				"STATUS";					// preferences key to get status

	/**
	 * Used for loading and, after savePlaylist replaces it, for saving; volatile because
	 * onStartCommand and onDestroy read it on the main thread while onHandleIntent writes it on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;			// playlist loader or null
	private volatile Playlist.PlaylistExpander expander = null;		// playlist expander or null
	/**
	 * Set only in onStartCommand on a CANCEL request; it is checked after a load finishes and
	 * before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance, which the IntentService stops once its queue
	 * is empty.
	 */
	private static Playlist loadedPlaylist = null;			// this is a singleton playlist of the last successfully loaded/expanded playlist

	// Status of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio460785_PlaylistManager() {
		super("Audio460785_PlaylistManager");
	}

	/**
	 * Lets receivers match the broadcast actions, which are all built from this prefix.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are absent; otherwise it maps the stored
	 * enum name back to its constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				s = PlaylistStatus.valueOf(statusName);
			}
		}
		return s;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy loading here, and isSaving also counts it, because an expansion may
	 * end with a save.
	 */
	static boolean isBusyLoading(final ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING ||
			   s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING ||
			   s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	* Called any time in response to a call to stopservice.
	* @see android.app.Service#onDestroy()
	* @see android.app.IntentService#onDestroy()
	*/
	@Override
	public void onDestroy() {
		// cancel outstanding tasks (a loader is left alone while saving)
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Called for each message sent from startService(intent) or AlarmClock Broadcast/etc.
	 *
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load a playlist synchronously
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing the default is 86400000 ms (24 × 60 × 60 × 1000).
				// createLoadIntent always passes 0, which turns the age check in loadPlaylist off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day by default

				if (fileName != null && !"".equals(fileName)) {
					final Playlist p = loadPlaylist(fileName, maxAge);

					// playlist possible null even if task was NOT cancelled

					if (cancelled ||
						loader != null && loader.isCancelled() ||
						expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (p != null) {
						// Notify possibly listening activity that we have arrived
						if (p != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success, so a failed load keeps the previous
							// playlist available to SAVE and EXPAND.
							loadedPlaylist = p;
							i.putExtra(EXTRA_FILENAME, fileName);
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist last set, for example STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded, p is null and savePlaylist reports ERROR_SAVING.
				final Playlist p = loadedPlaylist;
				final String path = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(p, path);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = loadedPlaylist;	// playlist to expand

				if (oldPlaylist!=null) {
					// Get the arguments
					final String playlistId = oldPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRAS_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRAS_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRAS_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRAS_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);	// where to save it (if save flag set in request)
					// A save needs both the flag and a filename that is not empty; a null filename
					// with the flag set still reaches savePlaylist, which then reports
					// ERROR_SAVING.
					final boolean saveAfterExpansion = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;

					// Bail if cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);	// the old id
						return;
					}
					else if (oldPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								final String[] fileNamesArray = res.getStringArray(filesResId);
								final String[] titlesArray = res.getStringArray(titlesResId);
								final String[] descriptionsArray = res.getStringArray(descriptionsResId);
								final String[] trackTypesArray = res.getStringArray(trackTypesResId);
								// copy the data from the old playlist to the expander
								expander.playerState = oldPlaylist.playerState;
								expander.metadata = oldPlaylist.metadata;
								expander.settings = oldPlaylist.settings;
								expander.attributes = oldPlaylist.attributes;
								final Playlist.PlaylistExpander useThisExpander = expander.expand(fileNamesArray, titlesArray, descriptionsArray, trackTypesArray);
								newPlaylist = useThisExpander.build();
							}
						}
					}

					// The expander can be cancelled from the main thread, by onStartCommand or
					// onDestroy, while expand runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);	// the old id
					}
					else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the old playlist before loadedPlaylist is
							// replaced; the broadcast below carries the new id.
							AudioService.onPlaylistExpanded(oldPlaylist);

							// Notify possibly listening activity that we have arrived
							if (newPlaylist != null) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = newPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}

							// save playlist to disk if required
							if (saveAfterExpansion) {
								// Runs after the EXPANDED broadcast, so the status then moves on
								// to SAVING and ends at SAVED or ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);	// the id of the old playlist
						}
					}
				}
				else {
					// No loaded playlist exists to expand, so the error broadcast has neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// do nothing, all handled in the onStartCommand() method
			}
		}
	}

	/**
	 * Sets the cancelled flag so no results are sent
	 * if the cancel action is recieved.
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running in onHandleIntent. The CANCEL intent is still passed to super and later arrives
		// in onHandleIntent as a no-op.
		if (intent != null) {
			final String action = intent.getAction();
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

	/**
	 * Returns null when the file is stale, failed to load, was cancelled, is missing or hit an IO
	 * error; the status set here says which. For example, with maxAge 86400000 and a timestamp
	 * 90000000 ms in the past, age is greater than maxAge, so the status is STALE. A timestamp in
	 * the future gives a negative age, which is also STALE. currentTime is captured before load,
	 * so the load's duration is not counted in the age.
	 */
	private Playlist loadPlaylist(final String path, final long maxAge) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentTime = System.currentTimeMillis();

				loader.load(this, path);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = currentTime - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// The cached playlist file is too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(p);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	private void savePlaylist(final Playlist p, final String path) {
		if (p == null || path == null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader while the status is SAVING means onDestroy leaves this save
			// alone.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, path);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(path);
				}
				catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(path, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the preferences stay in step;
	 * broadcastError reads the field, so callers set the status first.
	 */
	private void setStatus(final PlaylistStatus s) {
		status = s;
		saveStatus(STATUS_KEY, s);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other code choose which playlist the next SAVE or EXPAND acts on.
	 */
	static void setLoadedPlaylist(final Playlist p) {
		loadedPlaylist = p;
	}

	static Intent createLoadIntent(final Context context, final String path) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio460785_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, path);
		// A max age of 0 accepts a cached file of any age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private void broadcastSaved(final String fileName) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}
