/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast under ACTION_PREFIX. A load reads a file through a
 * PlaylistLoader, checks its age and stores the result in the static sharedPlaylist. An expand
 * builds a fuller playlist from that shared one and four string-array resources, replaces
 * sharedPlaylist and can then save it, so a load (or setSharedPlaylist) must come before an expand
 * or save. Every status change is also written to SharedPreferences, so other components can query
 * progress through the static helpers without binding to the service. A cancel request is caught
 * in onStartCommand on the main thread, because queued intents wait behind the one being handled.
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
public class Audio460627_PlaylistManager extends IntentService {

    /**
     * Also used as the SharedPreferences file name in readStatus and putStatus, and as the stem of
     * every broadcast action.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460627.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String KEY_STATUS = "STATUS";

    /**
     * The playlist loaded and/or expanded by the most recent activity of this service.
     */
    private static Playlist sharedPlaylist;

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public Audio460627_PlaylistManager() {
        super("Audio460627_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460627_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables expiry in loadPlaylist; onHandleIntent uses 86400000 ms (24
        // hours) only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file loaded completely and is fresh. A null result leaves status as
     * NOT_FOUND, ERROR_LOADING or STALE, or LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from when this request started, before the file is read.
                long start = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Expire the playlist based on maxAgeMillis millisecs starting at the time
                    // that the file was most recently saved. A maxAgeMillis of zero means never expire.
                    long age = start - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file saved 90000000 ms before
                    // start, age exceeds the limit and the playlist is stale; a timestamp later
                    // than start gives a negative age and is stale too.
                    boolean stale = (maxAgeMillis <= 0L) ? false : (age < 0L || age > maxAgeMillis);
                    if (!stale) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The playlist is read only when fresh, so the audio service is told only
                        // about fresh playlists.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value putStatus writes; if nothing was stored yet, UNKNOWN is returned.
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String s = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    public static String getActionPrefix() {
        // The trailing dot lets callers append names such as "broadcast.PLAYLIST_LOADED" to match
        // the actions this service sends.
        return ACTION_PREFIX + ".";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy see this loader; it leaves the loader
            // alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                if (loader != null) {
                    loader.save(this, filename);
                    saved = true;

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

        }

        // Reached both for rejected input and for an IOException from save, so each failure gets
        // the same status and broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Stored with commit, which writes synchronously, so a static isLoadingOrExpanding call
        // from another component sees the new value at once.
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed or was cancelled, since every error
        // uses the same action.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the stored status rather than the instance field, so they work
        // without a running service instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up before any intent is handled, since every branch of onHandleIntent may broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load is cancelled by setting its state directly, but not while a save is in
        // progress, so a partly written file is not left behind by stopping.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before reading the extras so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Callers that omit the extra get a default age limit of 86400000 ms (24 hours).
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // The cancelled flag and the cancelled states are set by onStartCommand on the
                    // main thread while loadPlaylist ran here.
                    boolean aborted = (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()));
                    if (aborted) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a fresh, fully read playlist becomes the shared one that later
                            // expand and save requests use.
                            sharedPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING or
                        // LOADING) tells receivers why nothing was loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());

                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always works on the playlist from the latest load or setSharedPlaylist
                // call.
                Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    String id = playlist.id;
                    Playlist result = null;
                    int filesArresId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int namesArresId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int aboutArresId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArresId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion happens only when the extra asks for it and the
                    // filename is not empty.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the shared playlist's id and name; the four
                            // string arrays supply the track files, titles, descriptions and
                            // types.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesArresId);
                                String[] names = res.getStringArray(namesArresId);
                                String[] about = res.getStringArray(aboutArresId);
                                String[] types = res.getStringArray(typesArresId);

                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                expander.imageUrl = playlist.imageUrl;
                                result = expander.expand(files, names, about, types).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel arriving during expansion is reported
                    // as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (result != null) {
                            // Playlist is now expanded. Notify the receivers.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replace sharedPlaylist with the expanded version:
                            sharedPlaylist = result;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcaster.sendBroadcast(broadcast);
                        }

                        if (save) {
                            // Saving the expanded result, not the loaded playlist, keeps the file
                            // in line with the new sharedPlaylist.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = getSharedPlaylist();
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, file);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, so it can stop a request
            // that onHandleIntent is still working on.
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
        // The cancel intent is still passed on and queued; onHandleIntent ignores it when it comes
        // up.
        return super.onStartCommand(intent, flags, startId);
    }

}
