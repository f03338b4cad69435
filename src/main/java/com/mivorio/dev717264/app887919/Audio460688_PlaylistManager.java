/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * shared playlist from string-array resources, and saves a playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences under "STATUS", so other
 * components can poll progress through readStatus and the is* helpers. Results go out as local
 * broadcasts that carry the filename, playlist id or status name. A successful load or expand also
 * replaces the static shared playlist that EXPAND and SAVE later read. CANCEL is handled in
 * onStartCommand rather than being queued, so it can stop the request that is already running.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460688_PlaylistManager extends IntentService {
    private static final String extra_prefix = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";

    public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = extra_prefix + "FILENAME";
    private static final String EXTRA_MAX_AGE = extra_prefix + "MAX_AGE_MILLISECS";
    /**
     * Used only when a LOAD intent has no EXTRA_MAX_AGE extra: 1000 * 60 * 60 * 24 = 86,400,000
     * ms.
     */
    private static final long EXTRA_MAX_AGE_DEFAULT = 1000L * 60 * 60 * 24;  // One day

    public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = extra_prefix + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extra_prefix + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extra_prefix + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extra_prefix + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extra_prefix + "SAVE_AFTER_EXPANDING";

    public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.action.SAVE";
    static final String EXTRA_PLAYLIST_ID = extra_prefix + "PLAYLIST_ID";
    static final String EXTRA_STATUS = extra_prefix + "STATUS";

    public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.action.CANCEL";

    static final String broadcast_prefix = "com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = broadcast_prefix + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcast_prefix + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = broadcast_prefix + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = broadcast_prefix + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = broadcast_prefix + "ERROR";


    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, so once a CANCEL arrives every later request handled by this service
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives service instances and is shared with callers in the package; the
     * loaded and expanded broadcasts and setSharedPlaylist write it.
     */
    private static Playlist currentPlaylist = null;

    public Audio460688_PlaylistManager() {
        super("Audio460688_PlaylistManager");
    }

    /**
     * The trailing dot is dropped to form the SharedPreferences file name used by readStatus and
     * saveStatusPref.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored string comes from setStatus
     * as an enum name, so valueOf can map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String stateName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(stateName);
        }
        return result;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, because it treats any value <= 0
     * as no limit.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent result = new Intent(Audio460688_PlaylistManager.ACTION_LOAD, null, context, Audio460688_PlaylistManager.class);
        result.putExtra(Audio460688_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(Audio460688_PlaylistManager.EXTRA_MAX_AGE, 0L);  // Any age
        return result;
    }

    static Playlist getSharedPlaylist() {
        return currentPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in SAVING state is left running so a write is not abandoned midway; in every
        // other state a running or pending loader is marked CANCELLED directly.
        if ((this.status != PlaylistStatus.SAVING)
                && (this.playlistLoader != null)
        ) {
            if (this.playlistLoader.isRunning() || this.playlistLoader.isPending()) {
                this.playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.playlistExpander != null)
        ) {
            if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING, and then sets FRESH, STALE, NOT_FOUND, ERROR_LOADING or
            // CANCELLED_LOADING, each paired with a broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, EXTRA_MAX_AGE_DEFAULT);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked only after load returns and overrides any playlist
                    // that was read. The expander is checked as well because the field can still
                    // hold one from an earlier EXPAND in this instance.
                    if (this.cancelled
                            || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled()))
                            || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result reaches receivers as NOT_LOADED, with the status (for
                        // example STALE or NOT_FOUND) telling them why.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getSharedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.playlistId;
                Playlist expandedPlaylist = null;
                // Missing extras default to 0, which is never a valid resource id, so
                // getStringArray would throw Resources.NotFoundException; callers must supply all
                // four ids.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test when the flag is true; savePlaylist then
                // rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // This cancel check runs before any resources are read, so a pending CANCEL skips
                // the expansion entirely.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if ((playlist != null)) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.playlistExpander = new PlaylistExpander(playlist.playlistId, playlist.name);
                        if (this.playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            // The expanded playlist inherits base URL, source and options from the
                            // source playlist; only the tracks come from the resource arrays.
                            this.playlistExpander.baseUrl = playlist.baseUrl;
                            this.playlistExpander.sourceUrl = playlist.sourceUrl;
                            this.playlistExpander.sourceTag = playlist.sourceTag;
                            this.playlistExpander.options = playlist.options;
                            expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The expander can be cancelled from the main thread while expand runs. The
                // cancellation then wins over any built playlist.
                if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while
                        // broadcastPlaylistExpanded installs expandedPlaylist as the shared one.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so receivers see
                            // EXPANDED before SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared playlist is at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getSharedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Calling onStartCommand rather than onHandleIntent
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so cancellation
        // reaches the work in progress instead of waiting in the queue. The super call still
        // queues the CANCEL intent, and onHandleIntent ignores it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The timestamp is taken before loading; age is that time minus the loader's timestamp. With a
     * max age of 86,400,000 and a loader timestamp 90,000,000 ms earlier, age exceeds the limit,
     * so the result is STALE and null. A negative age (a timestamp later than now) is also STALE
     * unless the max age is <= 0.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist result = null;
        PlaylistStatus resultStatus = null;
        this.playlistLoader = new PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                long timestamp = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // If the load ends cancelled without throwing, the result stays null and the
                // status is left as LOADING. A failed load gives ERROR_LOADING.
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long age = timestamp - this.playlistLoader.timestamp;
                    if (
                            (maxAgeMilliseconds <= 0)
                                    || ((age >= 0) && (age <= maxAgeMilliseconds))
                    ) {
                        // The playlist is read only after the age check passes. FRESH is set here
                        // directly, so resultStatus stays null and the final setStatus is skipped.
                        result = this.playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        resultStatus = PlaylistStatus.STALE;
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    resultStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                resultStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                resultStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (resultStatus != null) {
            setStatus(resultStatus);
        }
        return result;
    }

    /**
     * Replaces playlistLoader with a saving loader; onDestroy leaves it running while status is
     * SAVING. Success returns early, and any IOException falls through to ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the field and the preference together, so the in-process value and the one seen by
     * readStatus stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }

    private void saveStatusPref(String pref, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(pref, value.name());
                // commit writes synchronously, so readStatus called from another component right
                // after setStatus returns sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sets the shared playlist before sending, so receivers can call getSharedPlaylist as soon as
     * the broadcast arrives.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            this.localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is the one set just before, such as STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as the loaded broadcast: the expanded playlist becomes the shared one
            // before receivers are told.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            this.localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and playlist id are added only when they are non-null; EXTRA_STATUS always tells
     * receivers which step failed or was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
