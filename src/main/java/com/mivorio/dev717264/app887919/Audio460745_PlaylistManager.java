/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread. Each
 * outcome is recorded as a PlaylistStatus in a volatile field and in private shared preferences,
 * and is announced through LocalBroadcastManager. A load reads a file through a
 * Playlist.PlaylistLoader, checks the file's timestamp against a maximum age and publishes the
 * result as the static current playlist. An expand needs that current playlist first: it builds a
 * new playlist from four resource string arrays and can then save it. Cancel requests arrive in
 * onStartCommand on the main thread and set volatile flags that the worker checks after its loader
 * or expander returns.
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
public class Audio460745_PlaylistManager extends IntentService {

    /**
     * Action names that onHandleIntent dispatches on; ACTION_CANCEL is acted on earlier, in
     * onStartCommand, and reaches onHandleIntent only to be ignored.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent only through the local broadcast manager, so only receivers registered
     * with it in this process get them; every one is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_LOADED = "com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys shared by request and result intents; EXTRA_MAX_AGE holds a long in milliseconds,
     * and the four *_ID keys hold resource ids of string arrays read by the expand branch, with 0
     * when absent.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    /**
     * Preferences file that keeps the last status under PREF_STATUS as the enum constant's name,
     * so readStatus can rebuild it with valueOf from any context.
     */
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460745.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, small enough for int arithmetic before widening to
     * long; used only when a load intent carries no EXTRA_MAX_AGE.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;   // 24 hours

    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so none may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, read and change these
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value passed to setStatus; sendErrorBroadcast and the not-loaded broadcast
	 * copy it, so the status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so that it outlives each service instance: a later expand or save request, possibly
     * handled by a new instance, still finds the playlist loaded earlier.
     */
    private static Playlist currentPlaylist;

    public Audio460745_PlaylistManager() {
        // The string passed to super names the worker thread that runs onHandleIntent.
        super("Audio460745_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context c, String filename) {
        // Explicit intent aimed at this class; the max age of 0 makes loadPlaylist skip its age
        // test, because that test accepts any age when maxAge <= 0.
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio460745_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L); // load the playlist file regardless of its age
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. A cancelled
     * open leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null on every path except a successful, fresh read.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before load runs, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent detects the cancellation
                // afterward and sets CANCELLED_LOADING.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    // Example: timestamp 10:00, now 11:00 gives an age of 3,600,000, which is
                    // within the 86,400,000 default, so the playlist is FRESH; a timestamp later
                    // than now gives a negative age, which counts as STALE unless maxAge <= 0.
                    long age = now - playlistLoader.timestamp;
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends its loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	/**
	 * Read the current status of the PlaylistManager from shared preferences.
	 *
	 * @param ctxt
	 * @return the {@code PlaylistStatus} representing the status
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			String val = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string names no constant.
			status = PlaylistStatus.valueOf(val);
		}
		return status;
	}

	/**
	 * Get the name prefix of the playlist manager
	 *
	 * @return the playlist manager's name prefix
	 */
	public static String getPrefsName() {
		// PREFS_NAME followed by a dot.
		return "com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.";
	}

	/**
	 * Set the current playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that expand and save requests work on; nothing is persisted.
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
	 * error broadcast; success ends in SAVED with a saved broadcast and returns early, and an
	 * IOException falls through to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onDestroy can see it, though onDestroy leaves the
			// loader alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
                return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * The field and the preference are written together so that in-process readers and readStatus
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);

	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// already sees the new value.
				prefsEditor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, which is why every caller sets the failure status
		// first.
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
     * Get the current playlist.
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if PlaylistManager is currently expanding a playlist.
     *
     * @param ctxt
     * @return true if the PlaylistManager is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper ctxt) {
        return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if PlaylistManager is currently either loading or expanding a playlist.
     *
     * @param ctxt
     * @return true if the PlaylistManager is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Check if PlaylistManager is currently either saving or expanding a playlist.
     *
     * @param ctxt
     * @return true if the PlaylistManager is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
        // A loader that is running or pending is cancelled by setting its state directly, unless a
        // save is in progress; a running expander is cancelled too.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent the Intent that started this service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours if the extra is absent; createLoadIntent always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Report a cancellation if this instance of PlaylistManager, its
                    // playlist loader or its expander has been cancelled
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancellation takes priority: even if a playlist was read, it is not
                        // published as the current playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename reaches here.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before the current playlist is checked, so it also precedes
                // the ERROR_EXPANDING path.
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the rest of this branch works on a single
                // snapshot even if setCurrentPlaylist runs on another thread.
                Playlist currentPlaylist = Audio460745_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Missing ids default to 0; Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve.
                    int filesResid = intent.getIntExtra(EXTRA_FILES_ID, 0);
                    int titlesResid = intent.getIntExtra(EXTRA_TITLES_ID, 0);
                    int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
                    int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename passes the empty-string test, so the flag alone
                    // decides, and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					// The cancel flag is checked only once, before expansion starts; a cancel that
					// arrives during expansion is seen through expander.isCancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the id, name, description, author, genre and
                            // image URL from the current playlist, and takes the four arrays in
                            // parallel order.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResid);
                                String[] titles = resources.getStringArray(titlesResid);
                                String[] descriptions = resources.getStringArray(descriptionsResid);
                                String[] trackTypes = resources.getStringArray(trackTypesResid);

                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.genre = currentPlaylist.genre;
                                expander.imageUrl = currentPlaylist.imageUrl;

                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // static field is switched to the expanded one just below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio460745_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the expanded broadcast, so the stored status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);

                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its inputs pass its checks.
                setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the request arrives, so a cancel does not wait behind
        // queued work; the intent is still handed to super and later reaches onHandleIntent, which
        // ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stops the service, which triggers onDestroy; the cancelled flag stays set for the
            // rest of this instance's life.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
