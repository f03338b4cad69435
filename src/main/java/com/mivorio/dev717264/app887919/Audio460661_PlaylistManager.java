/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A LOAD reads a saved playlist, rejects it as
 * stale when it is older than the requested age, and keeps it in the static lastPlaylist. An
 * EXPAND builds a fuller playlist from that stored one plus four string-array resources, and may
 * save the result; a SAVE writes lastPlaylist to a file. Every state change goes through
 * setStatus, which also writes the status to shared preferences so the static readStatus helpers
 * can query it from other components. A CANCEL intent is handled on the main thread in
 * onStartCommand, which sets the volatile fields the worker checks.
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

public class Audio460661_PlaylistManager
extends IntentService
{
    /**
     * Set only by a CANCEL intent and never reset, so once it is set, every later LOAD or EXPAND
     * handled by this service instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; holds the expander of the latest EXPAND request.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared by loading and saving: loadPlaylist and savePlaylist each replace it with a new
     * loader, so it refers to whichever ran last.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status passed to setStatus; the broadcasts read its name, so
     * setStatus must run before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so that a playlist kept by one request stays available to later EXPAND and SAVE
     * requests, and to other classes through the accessors, across service instances.
     */
    private static Playlist lastPlaylist;
    
    public Audio460661_PlaylistManager() {
        super("Audio460661_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // An in-progress save is left alone, so the file write is not marked cancelled when the
        // service stops; a load is cancelled by setting the loader state directly.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460661.PlaylistManager.action.LOAD", null, context, Audio460661_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460661.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                // Defaults to one day when no maximum age is given.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty file name skips loading and reports ERROR_LOADING; when the name
                // is null, the error broadcast carries no file name.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation takes priority over any result: if CANCEL arrived or either
                    // worker object reports cancelled, the loaded playlist is not stored or
                    // announced, and CANCELLED_LOADING is broadcast instead.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev717264.app887919.Audio460661.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The playlist is stored before the broadcast, so receivers that
                                // call getLastPlaylist see the new one.
                                Audio460661_PlaylistManager.lastPlaylist = playlist;
                                loadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
                                loadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev717264.app887919.Audio460661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if ("com.mivorio.dev717264.app887919.Audio460661.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever lastPlaylist holds; without one it reports
                // ERROR_EXPANDING with neither a file name nor an id.
                final Playlist current = Audio460661_PlaylistManager.lastPlaylist;
                if (current != null) {
                    final String playlistId = current.id;
                    boolean saveAfterExpanding = false;
                    // Missing id extras default to 0, which is not a valid resource id, so callers
                    // must supply all four array ids for getStringArray to find them.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty check, so a null name with the save flag
                    // still sets saveAfterExpanding, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        expanded = null;
                        return;
                    }
                    else if (current != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so a CANCEL that arrives
                            // mid-expand can reach it through onStartCommand.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                // Author, album, genre and image are copied from the stored
                                // playlist so that the expanded one keeps them.
                                expander.author = current.author;
                                expander.album = current.album;
                                expander.genre = current.genre;
                                expander.imageUrl = current.imageUrl;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                    // Checked after expand returns, so a cancel during expansion discards the
                    // result even though build produced a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before lastPlaylist is
                        // replaced, and it receives the playlist as it was before expanding.
                        AudioService.onPlaylistExpanded(current);
                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev717264.app887919.Audio460661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio460661_PlaylistManager.lastPlaylist = expanded;
                            expandedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so listeners first get
                        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                            return;
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.mivorio.dev717264.app887919.Audio460661.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; a null playlist or a missing name ends in
                // ERROR_SAVING.
                savePlaylist(Audio460661_PlaylistManager.lastPlaylist, intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.mivorio.dev717264.app887919.Audio460661.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null && "com.mivorio.dev717264.app887919.Audio460661.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before loading, so the time the load takes is not counted in
                // the age.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // A cancelled load returns null without changing the status, which leaves LOADING
                // for onHandleIntent to replace with CANCELLED_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = currentTimeMillis - playlistFile.timestamp;
                    // A negative age means the saved timestamp lies in the future.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Only a fresh file is parsed, and AudioService is notified here, before
                    // onHandleIntent decides whether cancellation discards the result.
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported separately as NOT_FOUND.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty name skips the loader and falls through to
        // ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVING is set just before the field is replaced, which makes onDestroy leave this
            // loader uncancelled.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached when validation fails or the write throws; the error broadcast includes the file
        // name only when it is not null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.Audio460661.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Uses the status set just before the call, so callers must call setStatus first.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.Audio460661.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Updates the field and the preferences together; the stored copy lets other components see
     * the state without reaching this service instance.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }
    
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460661.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next broadcast is sent.
                edit.commit();
            }
        }
    }
    
    static Playlist getLastPlaylist() {
        return Audio460661_PlaylistManager.lastPlaylist;
    }
    
    static void setLastPlaylist(final Playlist value) {
        Audio460661_PlaylistManager.lastPlaylist = value;
    }
    
    /**
     * Matches the start of each action string; the extra keys use a different prefix that lacks
     * the Audio460661 part.
     */
    public static String getPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460661.PlaylistManager.";
    }
    
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460661.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a stored name that is not a
            // PlaylistStatus constant; saveStatus only ever writes constant names.
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return unknown;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, as well as LOADING itself.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an EXPAND request can end by saving its result.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
