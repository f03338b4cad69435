/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome as a local broadcast. Every step
 * goes through setStatus, which updates the instance field and a private shared-preferences file,
 * so the static readStatus, isLoading, isSaving and isExpanding can report progress from any
 * context. A successful load or expand replaces the static currentPlaylist, which EXPAND and SAVE
 * then read, so a LOAD or setCurrentPlaylist has to come first. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it sets volatile flags and loader or expander state
 * that the worker checks after each long step.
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
public class Audio460709_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Assigned in onCreate, which must run before any broadcast helper is used.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Only a CANCEL in onStartCommand sets this, and nothing shown clears it, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled = false;

    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio460709_PlaylistManager() {
        super("Audio460709_PlaylistManager");
    }

    /**
     * The max-age extra of 0 turns off the age check in loadPlaylist, which only runs when
     * maxAgeMs > 0; without the extra, onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        final Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460709.PlaylistManager.action.LOAD",
                null,
                context,
                Audio460709_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;

    }

    /**
     * Returns the parsed playlist or null, leaving the reason in status: FRESH on success, STALE,
     * NOT_FOUND or ERROR_LOADING otherwise. On cancellation it returns null without changing
     * status, and the caller spots the cancel through loader.isCancelled().
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMs) {

        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if ( this.loader != null ) {

            try {

                // The time is read before load() runs, so the age is measured from the start of
                // the request.
                long now = System.currentTimeMillis();

                this.loader.load(this, fileName);

                if ( this.loader.isCancelled() || this.loader.hasFailed() ) {

                    if ( this.loader.hasFailed() ) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                    return playlist;

                }

                // Example: loader.timestamp 1,000 and now 5,000 give an age of 4,000 ms; with
                // maxAgeMs 3,000 the playlist is STALE. A timestamp later than now gives a
                // negative age and is also treated as STALE.
                long age = now - this.loader.timestamp;

                if ( maxAgeMs > 0 ) {

                    if ( age < 0 || age > maxAgeMs ) {

                        setStatus(PlaylistStatus.STALE);
                        return playlist;

                    }

                }

                playlist = this.loader.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);

            }

            catch (FileNotFoundException e) {

                setStatus(PlaylistStatus.NOT_FOUND);

            }

            catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;

    }

    /**
     * Reads whatever status was last stored by setStatus in any instance, or UNKNOWN if none was
     * ever stored; valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

        // The file name must match putStatusPref() or status writes are never seen here.
        SharedPreferences playlistMgrPrefs = context.getSharedPreferences(
                "com.mivorio.dev717264.app887919.Audio460709.PlaylistManager", Context.MODE_PRIVATE);

        if ( playlistMgrPrefs != null && playlistMgrPrefs.contains("STATUS") ) {

            String status = playlistMgrPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            storedStatus = PlaylistStatus.valueOf(status);

        }

        return storedStatus;

    }

    /**
     * Both the action names and the broadcast names used in this class begin with this string.
     */
    public static String getActionPrefix() {

        return "com.mivorio.dev717264.app887919.Audio460709.PlaylistManager.";

    }

    static void setCurrentPlaylist(final Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

    /**
     * A null or empty file name gives ERROR_SAVING plus an error broadcast, which may then carry
     * no FILENAME extra. Otherwise the playlist is wrapped in a loader kept in the field;
     * onDestroy leaves it alone while status is SAVING, but a CANCEL still marks it cancelled.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {

        if ( playlist == null || fileName == null || "".equals(fileName) ) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;

        }

        // SAVING is stored before the write starts, so onDestroy sees it and does not cancel the
        // save.
        setStatus(PlaylistStatus.SAVING);

        this.loader = new Playlist.PlaylistLoader(playlist);

        if ( this.loader == null ) {

            return;

        }

        try {

            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);

        }

        catch (IOException e) {

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

        }

    }

    @Override
    public void onCreate() {

        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);

    }

    /**
     * A loader is only cancelled when no save is in progress; a pending or running expander is
     * always cancelled.
     */
    @Override
    public void onDestroy() {

        if (this.status != PlaylistStatus.SAVING) {

            if (this.loader != null) {

                if (this.loader.isPending() || this.loader.isRunning()) {

                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }

            }

        }

        if ( this.expander != null ) {

            if ( this.expander.isPending() || this.expander.isRunning() ) {

                this.expander.cancel();

            }

        }

        super.onDestroy();

    }

    /**
     * The STATUS extra comes from the current field, so callers set the failure status first, as
     * every caller here does. The file name and playlist id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev717264.app887919.Audio460709.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", this.status.name() );

        if ( filename != null ) {

            msg.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        }
        if ( playlistId != null ) {

            msg.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        }

        this.broadcaster.sendBroadcast(msg);

    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * commit() writes synchronously, so readStatus in another context sees the new value as soon
     * as this returns.
     */
    private void putStatusPref(final String key, final PlaylistStatus status) {

        final SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev717264.app887919.Audio460709.PlaylistManager", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor;

        if ( preferences != null ) {

            editor = preferences.edit();

            if ( editor != null ) {

                editor.putString(key, status.name());
                editor.commit();

            }

        }

    }

    /**
     * Every status change goes through here, which keeps the field and the stored preference in
     * step.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;
        putStatusPref("STATUS", status);

    }

    private void broadcastSaved(final String filename) {

        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev717264.app887919.Audio460709.PlaylistManager.broadcast.PLAYLIST_SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);

        this.broadcaster.sendBroadcast(msg);

    }

    /**
     * These checks read the stored status, so they reflect the last setStatus of any instance,
     * even after the service has stopped; EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(final ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;

    }

    static boolean isLoading(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isSaving(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    /**
     * Runs on the worker thread, one queued intent at a time, choosing the work by action; CANCEL
     * takes effect in onStartCommand, so this method does nothing for it.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if ( intent != null ) {

            final String action = intent.getAction();

            if ( "com.mivorio.dev717264.app887919.Audio460709.PlaylistManager.action.LOAD".equals(action) ) {

                // LOADING is stored before the file name is checked, so readStatus shows the
                // change at once.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAge = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A missing or empty file name ends the request with ERROR_LOADING and an error
                // broadcast.
                if ( fileName == null || "".equals(fileName) ) {

                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Checked after loading: the instance flag, the loader, and an expander left from
                // an earlier EXPAND on this instance. Any cancel gives CANCELLED_LOADING, even if
                // a playlist was read.
                if ( this.cancelled
                        || ( this.loader != null && this.loader.isCancelled() )
                        || ( this.expander != null && this.expander.isCancelled() ) ) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;

                }

                if ( playlist != null ) {

                    if (playlist != null) {

                        Intent msg = new Intent();
                        msg.setAction("com.mivorio.dev717264.app887919.Audio460709.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new list.
                        currentPlaylist = playlist;

                        msg.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
                        msg.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);

                        this.broadcaster.sendBroadcast(msg);

                    }

                    return;

                }

                else {

                    // STATUS carries whatever loadPlaylist() left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent msg = new Intent();
                    msg.setAction("com.mivorio.dev717264.app887919.Audio460709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", this.status.name() );
                    msg.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);

                    this.broadcaster.sendBroadcast(msg);

                }

                return;

            }

            else if ( "com.mivorio.dev717264.app887919.Audio460709.PlaylistManager.action.EXPAND".equals(action) ) {

                // EXPAND builds on currentPlaylist and fails with ERROR_EXPANDING when nothing has
                // been loaded.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist generalList = currentPlaylist;

                if ( generalList == null ) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;

                }

                final String playlistId = generalList.playlistId;

                // Each id should name a string-array resource; a missing extra yields 0, which
                // getStringArray rejects with Resources.NotFoundException.
                final int fileResId
                        = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);

                final int titleResId
                        = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);

                final int descriptionResId
                        = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                final int trackTypesResId
                        = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String fileName
                        = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");

                // An empty file name or a missing flag turns off the save; a null file name passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding
                        = !"".equals(fileName) && intent.getBooleanExtra(
                                "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist streamStorage = null;
                String[] files, titles, descs;

                if ( this.cancelled ) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, generalList.playlistId);

                    return;
                }

                else {

                    final Resources res = this.getResources();

                    if ( res != null ) {

                        this.expander = new Playlist.PlaylistExpander(generalList.playlistId, generalList.name);

                        if ( this.expander != null ) {

                            files = res.getStringArray(fileResId);
                            titles = res.getStringArray(titleResId);
                            descs = res.getStringArray(descriptionResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The expander is first given the base playlist's own arrays, then
                            // expand() receives the resource arrays and build() produces a new
                            // Playlist.
                            this.expander.files = generalList.files;
                            this.expander.titles = generalList.titles;
                            this.expander.descriptions = generalList.descriptions;
                            this.expander.trackTypes = generalList.trackTypes;

                            streamStorage = this.expander.expand(files, titles, descs, trackTypes).build();

                        }

                    }

                }

                // Cancellation is checked again because cancel() may have hit the expander while
                // expand() ran.
                if ( this.expander != null && this.expander.isCancelled() ) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;

                }

                if ( streamStorage != null ) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the base list, while currentPlaylist and the broadcast use
                    // the expanded streamStorage.
                    AudioService.onPlaylistExpanded(generalList);

                    if ( streamStorage != null ) {

                        Intent msg = new Intent();
                        msg.setAction("com.mivorio.dev717264.app887919.Audio460709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast so that receivers see the expanded list.
                        currentPlaylist = streamStorage;

                        msg.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", streamStorage.playlistId);
                        this.broadcaster.sendBroadcast(msg);

                    }

                    if ( saveAfterExpanding ) {

                        // The status then moves from EXPANDED to SAVING and ends as SAVED or
                        // ERROR_SAVING.
                        savePlaylist(streamStorage, fileName);

                    }

                }

                else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                }

                return;
            }

            else if ( "com.mivorio.dev717264.app887919.Audio460709.PlaylistManager.action.SAVE".equals(action) ) {

                // Saves whatever currentPlaylist holds; a null playlist or a missing file name
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName
                        = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                final Playlist playlist = currentPlaylist;

                savePlaylist(playlist, fileName);
                return;

            }

            else if ( "com.mivorio.dev717264.app887919.Audio460709.PlaylistManager.action.CANCEL".equals(action) ) {

                // Cancelling is handled in onStartCommand().
            }

        }

    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is busy. The CANCEL intent still passes to super and is queued, and onHandleIntent
     * then ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if ( intent != null ) {

            if ( "com.mivorio.dev717264.app887919.Audio460709.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {

                this.cancelled = true;

                if ( this.loader != null ) {

                    // The loader is cancelled by setting its state directly; loadPlaylist and the
                    // checks in onHandleIntent read it through isCancelled().
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }

                if ( this.expander != null ) {

                    this.expander.cancel();

                }

                // Stopping leads to onDestroy, which cancels a pending or running expander again
                // and, unless a save is running, the loader.
                this.stopSelf();

            }

        }

        return super.onStartCommand(intent, flags, startId);

    }
}
