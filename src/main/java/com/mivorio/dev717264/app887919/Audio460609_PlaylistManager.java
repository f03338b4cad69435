/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and answers each with a local broadcast. Every step records a PlaylistStatus in a volatile field
 * and in private shared preferences, so other components can query it through readStatus and its
 * helpers. Loads go through loadPlaylist, which accepts a file only within a maximum age. Expands
 * merge string-array resources into the static current playlist and may then call savePlaylist.
 * Cancel intents are caught in onStartCommand on the main thread, so they can flag the loader and
 * expander of work already running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio460609_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and checked by the worker between steps of a load
     * or expand.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

	// Single playlist instance available at any given time
	private static Playlist currentPlaylist = null;

	public Audio460609_PlaylistManager() {
        super("Audio460609_PlaylistManager");
    }

    /**
     * Prefixes both actions and broadcasts; extras use a different prefix, so receivers should use
     * the constants rather than build keys from this one.
     */
    private static final String ACTION_BASE = "com.mivorio.dev717264.app887919.Audio460609.PlaylistManager.";

	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

	private static final String EXTRA_BASE = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";

	/**
	 * Same preferences file that readStatus opens, so status written here is visible to callers of
	 * the static helpers.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460609.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// Actions
    static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    // Broadcast
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    // Extra parameters and results
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	/**
	 * Builds an intent that makes this service load the given playlist file,
	 * whatever its age.
	 * 
	 * @see IntentService
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460609_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file at any age, because its check passes
		// whenever the limit is <= 0; load intents without this extra get the one-day default
		// instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the persisted value, so it works from any component with a context, even when the
	 * service is not running. A missing key yields UNKNOWN; stored strings come from saveStatus as
	 * enum names, which valueOf turns back into constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus statusCopy = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			statusCopy = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN
					.name()));
		}

		return statusCopy;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    /**
     * The broadcast manager must exist before any intent is handled; onCreate runs before
     * onHandleIntent.
     */
    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left alone;
        // otherwise a pending or running load is marked cancelled. The expander is cancelled in
        // either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;

        long maxAgeMillisecs;
        String action;
        Intent broadcastIntent;
		Resources r;
		Playlist playlist;
		Playlist original;
		String[] playlistFiles;
		String[] playlistTitles;
		String[] playlistDescriptions;
		String[] playlistTrackTypes;
		int filesResourceId;
		int titlesResourceId;
		int descriptionsResourceId;
		int trackTypesResourceId;
		boolean saveAfterExpanding;
	
		String playlistId;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				playlist = null;

				// A missing or empty filename sets ERROR_LOADING and sends an error with no
				// filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
	
					// A cancel may show up in the flag, the loader or the expander; any one of
					// them turns the outcome into CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// No playlist and no cancel means loadPlaylist left STALE, NOT_FOUND or
						// ERROR_LOADING, which is passed in EXTRA_STATUS so receivers can tell
						// why.
						if (playlist == null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastLoaded(filename, playlist);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the static current playlist, so a successful load or a
				// setCurrentPlaylist call must come first.
				original = currentPlaylist;

				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = original.id;

					playlist = null;

					// Each ID defaults to 0 when absent, which is not a valid resource ID, so
					// callers must supply all four.
					filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = intent.getIntExtra(Audio460609_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename disables saving, but a null one passes this test; with the
					// flag set, savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio460609_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {				
						if (original != null && (r = getResources()) != null) {
							expander = new Playlist.PlaylistExpander(original.id, original.name);
	
							if (expander != null) {
								playlistFiles = r.getStringArray(filesResourceId);
								playlistTitles = r.getStringArray(titlesResourceId);
								playlistDescriptions = r.getStringArray(descriptionsResourceId);

								playlistTrackTypes = r.getStringArray(trackTypesResourceId);

								// The original's arrays are handed to the expander so expand gets
								// both the existing entries and the resource arrays.
								expander.files = original.files;
								expander.descriptions = original.descriptions;
								expander.titles = original.titles;
								expander.trackTypes = original.trackTypes;

								playlist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}

					// The expander's own flag is set by onStartCommand or onDestroy while expand
					// runs, and takes priority over the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
	    					setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the original playlist; broadcastExpanded
							// then replaces the current playlist with the expanded one.
							AudioService.onPlaylistExpanded(original);
	
							broadcastExpanded(playlist);
	
							// Saving runs in the same worker call, so status moves from EXPANDED
							// to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Already done in onStartCommand()
			}	     
        }
    }

	/**
	 * Returns a playlist only when it is fresh enough, setting FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING. It returns null on cancel, with the status left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;

		long loadTime;
		long ageMillis;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				loadTime = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed: no playlist. A failure sets ERROR_LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Number of milliseconds since the playlist was written
					ageMillis = loadTime - loader.timestamp;

					// && binds tighter than ||, so a limit <= 0 accepts any age. Example: a limit
					// of 86,400,000 and a file written 3,600,000 ms before the load gives age
					// 3,600,000, hence FRESH. A timestamp later than loadTime gives a negative age
					// and STALE unless the limit is <= 0.
					if (maxAgeMilliseconds <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMilliseconds) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Tell the audio service about the new data
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ffex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field with one that writes the given playlist; onDestroy does
			// not cancel it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the preferences in step; commit writes synchronously, so readStatus sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		saveStatus(STATUS_KEY, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before sending so receivers calling getCurrentPlaylist get the playlist just
			// announced.
			currentPlaylist = playlist;

			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The expanded playlist becomes the current one that later expands and saves work on.
			currentPlaylist = playlist;

			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// filename, playlistId may be null
	private void broadcastError(String filename, String playlistId) {
		// Takes the current status field, so callers must call setStatus before this, as every
		// caller does.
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

	/**
	 * Runs on the main thread for every start request, so a cancel takes effect at once instead of
	 * waiting behind the queued job it cancels.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service triggers onDestroy, which cancels the loader and expander
				// again through the same checks.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent,flags, startId);
    }
}
