/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through
 * getStatus and the is... helpers. Successful loads and expansions replace the process-wide static
 * currentPlaylist, which expand and save then read back, and an expansion can also save its
 * result. ACTION_CANCEL is caught in onStartCommand on the main thread, where it flags the running
 * loader or expander; onHandleIntent checks those flags once the work returns.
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

/**
 * An {@link IntentService} subclass for managing an
 * {@link com.mivorio.dev717264.app887919.Playlist}.
 */
public class Audio460644_PlaylistManager extends IntentService {
	/**
	 * Actions of the broadcasts sent through LocalBroadcastManager, each with CATEGORY_DEFAULT;
	 * the error and not-loaded broadcasts carry the status name in EXTRA_STATUS so receivers can
	 * tell the cause.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Request actions read in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand as it
	 * arrives, because onHandleIntent would only reach it after the current request ends.
	 */
	private static final String ACTION_LOAD = getPrefix()	+ "action.LOAD";
	private static final String ACTION_SAVE = getPrefix()	+ "action.SAVE";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Private preferences file holding the latest status as an enum name under PREF_KEY_STATUS, so
	 * it can be read without a reference to this service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460644.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Intent extra keys shared by request intents and broadcasts; the RES_ID extras must name
	 * string-array resources used by expansion.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	
	//Playlist currently held by the app
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read from onDestroy and onStartCommand on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand; onHandleIntent checks it after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate, which runs before any onHandleIntent call, so every broadcast helper
	 * can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio460644_PlaylistManager() {
		super("Audio460644_PlaylistManager");
	}

	/**
	 * Zero as the age limit turns the staleness check off, so any readable file loads; the
	 * DAY_IN_MILLIS fallback in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		return createLoadIntent(context, filename, 0);
	}

	private static Intent createLoadIntent(Context context, String filename,
		long maxAgeMillis) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio460644_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}

	/**
	 * Returns the read playlist only when the loader finished without cancel or failure and the
	 * file is young enough; otherwise it returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist ret = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);					
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured against the time taken before load ran. Example: with
					// maxAgeMillis 3,600,000 and a timestamp two hours old, fileAge is 7,200,000,
					// above the limit, so the status becomes STALE and null is returned.
					long fileAge = now - loader.timestamp;
					// Reads as maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis),
					// since && binds tighter than ||; a negative age is therefore STALE unless the
					// limit is zero or less.
					if (maxAgeMillis <= 0 || fileAge >= 0 && fileAge <= maxAgeMillis) {
						ret = loader.readPlaylist(this);
						// FRESH is set only after read succeeds. If the loader was cancelled,
						// status stays LOADING and null is returned.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, while other IO errors map to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Reads the persisted status, so it reflects the latest setStatus even when called from
	 * another component; it is UNKNOWN until something is stored, and Enum.valueOf throws if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * This check and the two below all read the persisted status through getStatus and compare it
	 * against fixed sets of values.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Called by the static field initializers above; it only returns a literal, so it works before
	 * the class has finished initialising.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460644.PlaylistManager.";
	}

	/**
	 * Replaces the process-wide playlist that ACTION_EXPAND and ACTION_SAVE read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast carrying the filename; only a completed save returns early with SAVED and a
	 * saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			//Set SAVING status before the slow write
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so onDestroy sees it; the SAVING status set just before
			// keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return; //Successfully saved
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each status change is written through to preferences with a synchronous commit, so getStatus
	 * callers see it once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, value.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as EXTRA_STATUS, so callers must set the failure status
	 * first; a null filename or playlistId is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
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

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//Cancel a load in progress (but not save)
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		//Cancel an expansion in progress
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles one queued intent at a time on the worker thread; each branch first sets a working
	 * status, so pollers see LOADING, EXPANDING or SAVING while it runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; intents from createLoadIntent always
				// carry the extra.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation wins over any result: even a loaded playlist is dropped and
				// reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The receiver learns why from EXTRA_STATUS: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);						
				} else if (playlist != null) { 
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes current before the broadcast, so receivers can
					// fetch it with getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist; without one it ends as
				// ERROR_EXPANDING with no playlist id.
				Playlist srcPlaylist = currentPlaylist;
				String playlistId = null;
				if (srcPlaylist != null) {
					playlistId = srcPlaylist.id;
					// A missing resource id extra reads as 0, and Resources.getStringArray throws
					// for an id that names no string array.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty check, so the flag alone decides;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// Catches a cancel that arrived before this expansion started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else if (srcPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypesStrings = res.getStringArray(trackTypesResId);
								// Index and playback modes are copied from the source so that
								// expand(...).build() receives them along with the resource
								// arrays.
								expander.currentIndex = srcPlaylist.getCurrentIndex();
								expander.repeatMode = srcPlaylist.repeatMode;
								expander.shuffleMode = srcPlaylist.shuffleMode;
								expander.sortOrder = srcPlaylist.sortOrder;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypesStrings).build();
							}							
						}
					}

					// A cancel during expand takes precedence over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(srcPlaylist);
						
						//Broadcast the new playlist before saving the file
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before broadcasting its id, as the
							// load branch does.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs in this same worker call after EXPANDED was reported, so a
						// failed save moves the status on to ERROR_SAVING afterwards.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist uses currentPlaylist as it stands when this request runs, so a save
				// queued after a load or expand writes that result.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Nothing to do here, cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the running loader or
	 * expander at once; super still queues the cancel intent, and onHandleIntent ignores it.
	 * stopSelf then ends the service, and onDestroy repeats the cancel for any work still pending
	 * or running that is not a save.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
