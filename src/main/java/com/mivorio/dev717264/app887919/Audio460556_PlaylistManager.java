/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, held in a field and persisted in SharedPreferences,
 * and results go out as local broadcasts. The static sharedPlaylist passes the current playlist
 * between requests: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. CANCEL is
 * caught in onStartCommand on the main thread, which sets a flag and cancels the loader or
 * expander while the worker is busy. Static helpers read the persisted status so other components
 * can check progress without a service instance.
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

public class Audio460556_PlaylistManager extends IntentService {

    /**
     * The four request actions that onHandleIntent dispatches on; CANCEL is also acted on earlier,
     * in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460556.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460556.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460556.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460556.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent only through LocalBroadcastManager, so receivers must register with it
     * in the same process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460556.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460556.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460556.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460556.PlaylistManager.broadcast.ERROR";
    /**
     * Intent extra keys shared by requests and result broadcasts.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * String-array resource ids for EXPAND; a missing extra gives id 0, for which
     * Resources.getStringArray throws Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file holding the single "STATUS" key, so the last status can still be read after
     * this service instance is destroyed.
     */
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460556.PlaylistManager";

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL on the main thread and read by the worker. Nothing here clears it, so any LOAD
     * or EXPAND that this instance handles after a cancel also ends as cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * Kept in fields so main-thread code can cancel the running operation; savePlaylist also
     * replaces loader with a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and carries the playlist from one request to
     * the next.
     */
    private static Playlist sharedPlaylist;

    public static String getPrefix() { return "com.mivorio.dev717264.app887919.Audio460556.PlaylistManager."; }

    public Audio460556_PlaylistManager() {
        super("Audio460556_PlaylistManager");
    }

    // Creates an intent that loads the given playlist file without any age limit.
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent aimed at this service, with ACTION_LOAD as its action.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio460556_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist (maxAgeMillis <= 0); without this extra,
        // onHandleIntent falls back to a 24-hour limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only if the load was not cancelled, did not fail and is young enough.
     * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status
     * unchanged after a cancel. The loader is kept in a field so a CANCEL or onDestroy
     * can stop it mid-load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load() runs, so the age counts from the start of this call.
                // Example: with maxAgeMillis 86,400,000 and loader.timestamp 90,000,000 ms
                // earlier, the duration exceeds the limit and the status becomes STALE.
                final long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                // If the load operation has this far without being told to
                // cancel, continue with further checks and load/expand the
                // playlist if suitable.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long durationSinceLoadInMillis = currentTimeMillis -
                            loader.timestamp;

                    // A negative duration, meaning a timestamp later than now, is also treated as
                    // STALE unless the age check is off.
                    if (maxAgeMillis <= 0 || (durationSinceLoadInMillis >= 0 && durationSinceLoadInMillis <= maxAgeMillis)) {
                        loadedPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the caller publishes
                        // sharedPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        // The loaded playlist file is too old.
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
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            loadedStatus = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return loadedStatus;
    }

    static void setSharedPlaylist(Playlist playlist) {
        Audio460556_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Updates the field and the preference together, so the service and the static helpers agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sharedPref =
                this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers must call setStatus before this to report the right
     * outcome.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return Audio460556_PlaylistManager.sharedPlaylist;
    }

    /**
     * These helpers read the stored value and not the field, so after a run ends they report its
     * final status until the next setStatus.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader left in SAVING status is not cancelled, so a save in progress can finish. An
     * expander that is pending or running is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // Do not cancel save operations.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches a loader or expander
     * that is still busy. CANCEL is still passed to super, and onHandleIntent ignores it when its
     * turn comes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                // Now cancel whichever operation is running (if any)
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the cancellation checks
                // for any loader or expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist loadedPlaylist = null;
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel from onStartCommand or
                    // onDestroy during the load is caught either way.
                    if (cancelRequested || (loader != null && loader.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Broadcast the result
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so receivers that call
                            // getSharedPlaylist see the new playlist.
                            sharedPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra carries whatever loadPlaylist set, such as STALE or
                        // NOT_FOUND.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                String playlistID = null;

                // Captured once, so a setSharedPlaylist call during expansion does not change the
                // input.
                final Playlist initialPlaylist = sharedPlaylist;

                if (initialPlaylist != null) {
                    playlistID = initialPlaylist.id;

                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveExpandedPlaylist = false;

                    // A null filename passes this test, so the save flag is still read.
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before any resource work, so a prior cancel ends the request without
                    // building an expander.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    } else if (initialPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                            if (expander != null) {
                                // The four arrays are read from the resource ids in the intent and
                                // passed in this order to expand().
                                final String[] fileList = res.getStringArray(filesResID);
                                final String[] titleList = res.getStringArray(titlesResID);
                                final String[] descriptionList = res.getStringArray(descriptionsResID);
                                final String[] trackTypeList = res.getStringArray(trackTypesResID);
                                expander.title = initialPlaylist.title;
                                expander.author = initialPlaylist.author;
                                expander.description = initialPlaylist.description;
                                expander.imageUrl = initialPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(fileList, titleList, descriptionList, trackTypeList).build();
                            }
                        }
                    }

                    // The expander is cancelled from onStartCommand or onDestroy while expand()
                    // runs; that outcome takes priority over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion.
                            AudioService.onPlaylistExpanded(initialPlaylist);

                            if (expandedPlaylist != null) {
                                // Broadcast the result
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one, so a later SAVE
                                // writes the expanded version.
                                sharedPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs after the EXPANDED broadcast, so receivers get that
                            // broadcast before SAVED or ERROR.
                            if (saveExpandedPlaylist) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null sharedPlaylist, for example before any successful LOAD, ends as
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Success returns early after SAVED and its broadcast. Null or empty arguments and an
     * IOException both reach the ERROR_SAVING path. Setting SAVING before replacing loader keeps
     * onDestroy from cancelling this save.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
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
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
