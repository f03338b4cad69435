/*
 * Runs playlist work on a background IntentService queue: loading a saved playlist file, expanding
 * the current playlist with tracks listed in string-array resources, and saving a playlist back to
 * a file. The intent action picks the branch in onHandleIntent, while a cancel intent is acted on
 * at once in onStartCommand by flagging the running loader or expander. Progress is a
 * PlaylistStatus that setStatus keeps both in a field and in shared preferences, so the static
 * isLoading, isSaving and isExpanding helpers can read it from any context. Results go out as
 * local broadcasts, and the loaded or expanded playlist is kept in a static field that
 * getCurrentPlaylist exposes.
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

public class Audio460576_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast helper below uses it, so no broadcast can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
	// store current playlist
	private static Playlist currentPlaylist;
	// playlist handling status
	// for reporting loading/saving status to receivers
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// file loader
	private volatile Playlist.PlaylistLoader playlistFile;
	// expander
    private volatile Playlist.PlaylistExpander expander;
	// cancel flag
	private volatile boolean cancelled;
	
	private final static String INTENT_ACTION_PREFIX =
		"com.mivorio.dev717264.app887919.Audio460576.PlaylistManager.action.";
	public final static String INTENT_BROADCAST_PREFIX =
		"com.mivorio.dev717264.app887919.Audio460576.PlaylistManager.broadcast.";
	public final static String EXTRA_PREFIX =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.";
	
	public final static String ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";
	public final static String ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
	public final static String ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
	public final static String ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
	/**
	 * Success broadcasts; the loaded and expanded ones go out only after currentPlaylist has been
	 * replaced, so receivers can read the new playlist at once.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = INTENT_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = INTENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = INTENT_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String INTENT_BROADCAST_ERROR = INTENT_BROADCAST_PREFIX + "ERROR";
	
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * A value of zero or less turns the age check in loadPlaylist off; when the extra is absent,
	 * onHandleIntent uses 86400000 ms, that is 24 hours.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String PREFS_PREFIX = "com.mivorio.dev717264.app887919." +
			"Audio460576.PlaylistManager.";
	private static final String PREFS_NAME =
			"com.mivorio.dev717264.app887919.Audio460576.PlaylistManager";
	/**
	 * The one key under which the status name is stored in the PREFS_NAME preferences file.
	 */
	private static final String STATUS_PREF_FORMAT = "STATUS";

	public Audio460576_PlaylistManager() {
		super(Audio460576_PlaylistManager.class.getSimpleName());
	}

    /**
     * The max age is set to 0 here, so a load started through this intent accepts the saved file
     * however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio460576_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	//
	// load playlist from file
	//
	
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist;
        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load is still running on the worker thread.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before loading, so the age is measured from when the request began, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename); 
                // loader cancelled or failed?
                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                    return null;
                
                // age of the saved playlist
                long fileAge = now - playlistFile.timestamp;
                
                // playlist old?
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
                    // fileAge is 90000000, above the limit, so the file is stale; a timestamp
                    // later than now gives a negative age and is rejected the same way.
                    setStatus(PlaylistStatus.STALE); 
                    return null;
                }
                
                // load and return it
                playlist = playlistFile.readPlaylist(this);
                // Status becomes FRESH before the AudioService hook runs, so the hook already sees
                // a completed load.
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers of the not-loaded broadcast can
                // tell it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

		// Reached on cancel, loader failure or an exception. On cancel the status is left as
		// LOADING.
		return null;
	}
	
	//
	// get playlist handling status
	//

	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Returned unchanged when no status has been stored yet, for example before the service
		// has handled any request.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_FORMAT)) {
			// The stored string must be the name of a PlaylistStatus constant, since valueOf
			// throws IllegalArgumentException for any other text.
			status = PlaylistStatus.valueOf(
				prefs.getString(STATUS_PREF_FORMAT, status.name()));
		}

		return status;
	}
	
	public static String getPrefsName() {
		return PREFS_PREFIX;
	}
	
	/**
	 * Replaces the shared playlist that the expand and save actions work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
        // Needs a playlist and a non-empty filename; otherwise nothing is written and the error
        // path at the end runs.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field too; onDestroy does not cancel it while status is
            // SAVING, so the write can finish.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // notify receivers that playlist has been saved
                broadcastPlaylistSaved(filename);
                // Returning here skips the error status and error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
	 * The field serves this instance and broadcastError; the preference serves the static readers,
	 * and commit writes it synchronously, so a readStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatusPref(STATUS_PREF_FORMAT, value);
	}

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every call in this class passes STATUS_PREF_FORMAT, so only one status value is ever kept.
     */
    private void saveStatusPref(final String name, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field as it stands, so each caller sets the error status first and then
     * calls this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // notify receivers of errors
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
	 * throughout an expansion.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	//
	// service lifecycle events
	//
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    // IntentService calls onCreate before handing any intent to onHandleIntent, so the manager
	    // is ready for every broadcast there.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// stop loader/expander and cleanup on destroy
	@Override 
	public void onDestroy() {
		// loader running?
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null && 
				(playlistFile.isPending() || playlistFile.isRunning())) {
			// stop it
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// expander running?
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			// stop it
			expander.cancel();
		}
		// Cancellation is signalled before the base class stops its worker thread; a loader is
		// left alone while status is SAVING.
		super.onDestroy();
	}

	// async loading of playlist file and expanding of contained folders
	@Override protected void onHandleIntent(Intent intent) {
        // Intents reach this method one at a time on the worker thread, in the order they were
        // started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // starting loading
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The extra overrides the 24-hour default; createLoadIntent passes 0, which
                // disables the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;
                // No file to read, so the load fails at once without touching the loader.
                if (filename == null || "".equals(filename)) {
                    // no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // load the playlist from disk (return it if not too old)
                    playlist = loadPlaylist(filename, maxAge);

                    // check if cancelled
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            expander != null && expander.isCancelled()) {
                        // Any of the three cancel signals wins over the result, even when
                        // loadPlaylist already returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // check if successful
                        if (playlist != null) {
                            // notify receivers that playlist has been loaded
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist gets this playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // notify receivers of errors
                            Intent broadcastIntent = new Intent();
                            // Sent for a null result that was not cancelled.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever status loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // starting expanding
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;

                // Read once into a local, so a setCurrentPlaylist call from another thread cannot
                // swap the playlist partway through expansion.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // The four ids default to 0 when absent; each must name a string-array
                    // resource, because getStringArray is called on all four.
                    int expand_filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int expand_titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int expand_descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int expand_trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // if cancelled
                    if (cancelled) {
                        // notify receivers of error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Returns before any expander is created, so the cancel check further down
                        // is not reached.
                        broadcastError(null, current.id);
                        return;
                    } else {
                        // expand playlist with the tracks from resources
                        if (current != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so a cancel intent or onDestroy can stop it
                                // while expand runs.
                                expander = new Playlist.PlaylistExpander(current.id, current.name);
                                if (expander != null) {
                                    final String[] expand_files =
                                            resources.getStringArray(expand_filesResId);
                                    final String[] expand_titles =
                                            resources.getStringArray(expand_titlesResId);
                                    final String[] expand_descriptions =
                                            resources.getStringArray(expand_descriptionsResId);
                                    final String[] expand_track_types =
                                            resources.getStringArray(expand_trackTypesResId);

                                    final Playlist.PlaylistExpander currentExpander = expander;
                                    // The expander is built from only the id and name, so the
                                    // remaining metadata is copied across by hand.
                                    currentExpander.author = current.author;
                                    currentExpander.link = current.link;
                                    currentExpander.description = current.description;
                                    currentExpander.imageUrl = current.imageUrl;

                                    // expand takes the four parallel arrays and build produces a
                                    // new Playlist; current itself is not replaced until the
                                    // broadcast step.
                                    expanded = currentExpander.
                                            expand(expand_files, expand_titles,
                                                    expand_descriptions, expand_track_types).build();
                                }
                            }
                        }
                    }
                    // check if cancelled
                    if (expander != null && expander.isCancelled()) {
                        // notify receivers of error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // check if successful
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Receives the playlist as it was before expansion, since
                            // currentPlaylist is only replaced a few lines below.
                            AudioService.onPlaylistExpanded(current);

                            // notify receivers that playlist has been expanded
                            if (expanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // save expanded playlist to disk?
                            if (savePlaylist) {
                                // Moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                                // after a save the stored status no longer reads EXPANDED.
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            // notify receivers of errors
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // notify receivers of errors
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No current playlist to expand; neither a filename nor a playlist id is known
                    // to send.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null currentPlaylist ends in
                // ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
	}
	
	// handle custom cancel command
	@Override
	public int onStartCommand(android.content.Intent intent, int flags,
			int startId) {
		// should we cancel?
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy with an earlier load or expand.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then repeats the cancel signals.
				stopSelf(); 
			}
		}
		// The base call still queues this intent, which is why onHandleIntent keeps an empty
		// ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
}
