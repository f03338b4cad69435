/*
 * Runs playlist jobs one at a time on a background worker thread: loading a playlist from a file,
 * expanding the current playlist from string-array resources, and saving a playlist to a file.
 * Each outcome is sent as a local broadcast, and the status is also stored in shared preferences
 * so the static helpers can query it from elsewhere. A successful load or expand replaces the
 * static current playlist, and a save writes a playlist out to the named file. A cancel action is
 * handled earlier, on the calling thread in onStartCommand, where it sets a flag and cancels the
 * active loader or expander. The queued handlers check that flag and those objects after their
 * work finishes. setStatus writes the volatile field and preferences together, so later broadcasts
 * carry the latest status name.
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

public class Audio460573_PlaylistManager extends IntentService {
    /**
     * Prefix shared by every action and broadcast name; getActionPrefix exposes it so receivers
     * can match these broadcasts.
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460573.PlaylistManager.";

    /**
     * Preferences file that holds the persisted status; setStatus writes it and readStatus reads
     * it, so the static queries see the last status written by any instance.
     */
    private final static String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460573.PlaylistManager";

    // DEFINE ACTIONS
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // DEFINE BROADCASTS
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent only through the local broadcast manager; depending on the outcome, the extras carry
     * the filename, the playlist id or the status name.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // DEFINE EXTRAS
    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Public so receivers can read the status name from NOT_LOADED and ERROR broadcasts; the value
     * is a PlaylistStatus constant name.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Preferences key under which the status name is stored.
     */
    private final static String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy mark these cancelled on the main thread while
     * onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Latest status, read on the main thread by onDestroy and copied into NOT_LOADED and ERROR
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // set when a cancel action arrives, so that running work is abandoned
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance; a successful load or expand replaces it, SAVE
     * writes it out and EXPAND reads it as its source.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio460573_PlaylistManager() {
        super("Audio460573_PlaylistManager");
    }


    /**
     * The max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * would get the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460573_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, a stale file, a missing file or an IOException. A
     * non-null result always comes with FRESH status and a call to AudioService.onPlaylistLoaded.
     * A cancelled load sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // Taken before the load, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                loader.load(this,  filename);
                // A failed load sets ERROR_LOADING here; a cancelled load leaves the status to the
                // caller.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                } else {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit, giving STALE and null. A negative age means
                    // a future timestamp and is also stale. A maxAgeMillis of 0 or less accepts
                    // any age.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }  else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // if the file can't be found then this may not be an error
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise the stored name is turned back into the
     * enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Whatever is set here is what the next SAVE writes and the next EXPAND expands.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The parameter shadows the static field, so EXPAND can save the newly built playlist. On
     * success the status becomes SAVED, a SAVED broadcast goes out and the method returns early. A
     * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
     * and an ERROR broadcast.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The field is set before persisting, so a broadcast sent right after this call carries the
     * new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Only known values are added: expand errors pass no filename, and load or save errors
        // pass no playlist id.
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading here, and also as saving in isSaving, so callers treat an
        // expand as busy in both senses.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast; onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks the loader cancelled unless a save is in progress, so a save can finish. The expander
     * is cancelled in every case. Only pending or running jobs are touched.
     */
    @Override
    public void onDestroy() {
        // do not cancel the loader if we are saving
        if (status != PlaylistStatus.SAVING) {
            // cancel loading
            if (loader != null) {
                if ((loader.isPending() || loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // cancel expanding
        if (expander != null) {
            if ((expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
     * waiting behind earlier jobs. Once set, the flag stays true for this instance, so any LOAD or
     * EXPAND still queued reports as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass; onHandleIntent then does nothing
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so isLoading reports true for the whole job.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only
                // when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Any of the three cancel signals overrides the load result. A cancel that
                    // arrives after the file was read still reports CANCELLED_LOADING and leaves
                    // currentPlaylist unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = null;
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // we broadcast an error message in this case
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist set (NOT_FOUND, STALE or
                            // ERROR_LOADING), so receivers can tell these cases apart.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;

                // Copied once, so later changes to the static field do not affect this job.
                Playlist originalPlaylist = currentPlaylist;

                if (originalPlaylist == null) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = originalPlaylist.id;
                    playlist = null;

                    // Each resource id defaults to 0 when the extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; if saving was requested,
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen here stops the job before any resource is read, with no expand
                    // attempted.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {

                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes the original id and name, and the metadata copied
                            // below, so the expanded playlist keeps the original's identity.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                expander.description = originalPlaylist.description;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.author = originalPlaylist.author;
                                expander.link = originalPlaylist.link;

                                // The four arrays are read from resources and passed together;
                                // expand and build produce the replacement playlist.
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // An expander cancelled during expand takes priority over its result, and
                    // currentPlaylist stays unchanged.
                    if (expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // we broadcast an error message in this case
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here first marks the job as
                // busy even if the save is rejected at once.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }

        }

    }
}
