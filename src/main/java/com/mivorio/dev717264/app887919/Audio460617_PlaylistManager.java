/*
 * Runs playlist work on a background worker thread: each queued Intent is handled in
 * onHandleIntent, which loads a playlist file, expands the in-memory playlist from string-array
 * resources, or saves it. Results go out as local broadcasts that carry only a filename, playlist
 * id and status name. The playlist itself is handed over through the static currentPlaylist, which
 * callers read with getCurrentPlaylist after a loaded or expanded broadcast. Every status change
 * goes through setStatus, which also writes it to SharedPreferences so the static
 * isExpanding-style checks can read it without a service instance. Cancellation arrives in
 * onStartCommand on the main thread and reaches the running job through volatile flags on the
 * service, loader and expander.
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
 * An {@link IntentService} which loads, expands, and saves playlists in the background off the main UI thread.  It is
 * started and stopped using Intents.  It sends Intents to notify the main UI thread (the Activity) of progress or errors.
 */
public class Audio460617_PlaylistManager extends IntentService {
    /**
     * Action names select the branch taken in onHandleIntent; ACTION_CANCEL is acted on in
     * onStartCommand before the Intent is queued.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
     * see them; each is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by the request Intents and the result broadcasts; EXTRA_STATUS holds a
     * PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    /**
     * Static so the Activity can read the loaded or expanded playlist through getCurrentPlaylist;
     * it is also the input for expand and save requests, so it must be set before those are sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * in onHandleIntent creates and uses these objects.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
     * read it, so status must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an Intent that makes this service load a playlist into memory.
     * @param context The UI context
     * @param filename The name of the file to load the playlist from
     * @return The Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio460617_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylistFile accept the file at any age instead of the 24-hour
        // default applied in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Instantiates a new Audio460617_PlaylistManager (name is used to name worker thread)
     */
    public Audio460617_PlaylistManager() {
        super("Audio460617_PlaylistManager");
    }

    /**
     * Returns null unless the file loads and is fresh. Status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader is cancelled, status stays LOADING as
     * set by the caller.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken as the current time before loading; the age is this minus the timestamp
                // the loader read from the file.
                long fileSaveDate = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Example: with maxAgeMilliSecs 86400000 and a file saved 3600000 ms earlier,
                    // age is 3600000 and the playlist is FRESH; a timestamp later than now gives a
                    // negative age, which counts as STALE unless the max age is 0 or less.
                    long ageMilliSecs = fileSaveDate - loader.timestamp;

                    // Check for old playlist
                    if ((maxAgeMilliSecs <= 0) ||
                            ((ageMilliSecs >= 0) &&
                             (ageMilliSecs <= maxAgeMilliSecs))) {

                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is read and passed on to AudioService; a stale one
                        // is never read, so the caller gets null.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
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
     * Reads the status that setStatus persisted, from any context, so it works while no service
     * instance exists; returns UNKNOWN if nothing has been stored. Enum.valueOf throws
     * IllegalArgumentException for a stored string that is not a PlaylistStatus name.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460617.PlaylistManager",
                                                                           Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the prefix shared by the action and broadcast names above; the extra names do not
     * contain the Audio460617 segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist playlist) {
        Audio460617_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the file through a PlaylistLoader wrapping it. A null playlist, a
     * null or empty filename, or an IOException all end at ERROR_SAVING with an error broadcast;
     * success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {

                    setStatus(PlaylistStatus.SAVING);
                    // Stored in the shared loader field, so a cancel request in onStartCommand
                    // targets this save, while onDestroy leaves it alone because status is SAVING.
                    loader = new Playlist.PlaylistLoader(playlist);

                    if (loader == null) {
                        return;
                    }

                    try {
                        loader.save(this, filename);

                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);

                        return;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reached by every failure path above, since only success returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and the persisted copy in step; putStatus uses commit, which
     * writes synchronously, and every call here comes from the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent receiverIntent = new Intent();
        receiverIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
        receiverIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(receiverIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460617.PlaylistManager",
                                                                   Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which operation failed and why;
     * filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent receiverIntent = new Intent();
        receiverIntent.setAction(BROADCAST_ERROR);
        receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
        receiverIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            receiverIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            receiverIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(receiverIntent);
    }
    static Playlist getCurrentPlaylist() {
        return Audio460617_PlaylistManager.currentPlaylist;
    }
    /**
     * These helpers depend only on the persisted status, so a job that stops before setting its
     * final status still reads as in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because all broadcast helpers use it and onHandleIntent runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left untouched so a save in progress is not marked
        // cancelled; a pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set first and stays if the loader is cancelled, which the cancel
                // check below turns into CANCELLED_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours; createLoadIntent overrides it with 0 to
                // skip the age check.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                 86400000L);
                if (filename != null) {
                    if (!"".equals(filename)) {

                        // Load playlist
                        Playlist playlist = loadPlaylistFile(filename, maxAgeMilliSecs);

                        // If not cancelled, send results to Activity for further processing
                        if ((!cancelled) &&
                            ((loader == null) || (!loader.isCancelled())) &&
                            ((expander == null) || (!expander.isCancelled()))) {
                            if (playlist != null) {
                                if (playlist != null) {
                                    // Send playlist ID back to Activity - it gets the playlist itself through getCurrentPlaylist()
                                    Intent receiverIntent = new Intent();
                                    receiverIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Stored before the broadcast goes out, so a receiver calling
                                    // getCurrentPlaylist gets this playlist.
                                    currentPlaylist = playlist;
                                    receiverIntent.putExtra(EXTRA_FILENAME, filename);
                                    receiverIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(receiverIntent);
                                }
                            } else {
                                Intent receiverIntent = new Intent();
                                receiverIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status tells the Activity why: STALE, NOT_FOUND
                                // or ERROR_LOADING.
                                receiverIntent.putExtra(EXTRA_STATUS, status.name());
                                receiverIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(receiverIntent);
                            }
                        } else {
                            // Any of the three cancel flags leads here, even if the file had
                            // already loaded.
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion reads the static playlist rather than an extra, so a load must have
                // set it first; with none, the branch ends at ERROR_EXPANDING.
                Playlist inPlaylist = currentPlaylist;
                Playlist outPlaylist = null;
                String playlistId = null;
                if (inPlaylist != null) {
                    playlistId = inPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so the save flag alone decides, and
                    // savePlaylist then rejects the null name with ERROR_SAVING; for example an
                    // empty filename with the flag true gives no save.
                    final boolean saveAfterExpanding = (!"".equals(filename)) &&
                                                       (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Expand playlist
                    if (!cancelled) {
                        if (inPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander copies the id, name and metadata of the input
                                // playlist; the four resource arrays supply the tracks passed to
                                // expand.
                                expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
                                if (expander != null) {
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = inPlaylist.description;
                                    expander.author = inPlaylist.author;
                                    expander.imageUrl = inPlaylist.imageUrl;
                                    expander.link = inPlaylist.link;
                                    outPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        return;
                    }
                    // A cancel that arrives during expand is detected here through the expander,
                    // since the cancelled check above runs only before expansion starts.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (outPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(inPlaylist);
                            if (outPlaylist != null) {
                                // Send playlist ID back to Activity - it gets the playlist itself through getCurrentPlaylist()
                                Intent receiverIntent = new Intent();
                                receiverIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the input playlist before broadcasting, so receivers
                                // see the expanded one through getCurrentPlaylist.
                                currentPlaylist = outPlaylist;
                                receiverIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                                broadcastManager.sendBroadcast(receiverIntent);
                            }
                            // The save runs in this same worker call, moving status from EXPANDED
                            // through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(outPlaylist, filename);
                                return;
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds at this moment; a null one ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing -- handled in onStartCommand()
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // onStartCommand runs on the main thread as soon as the Intent arrives, so these
                // flags reach a job already running on the worker thread instead of waiting behind
                // it in the queue.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // pending work.
                stopSelf();
            }
        }
        // The cancel Intent is still handed to super and queued, where its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
