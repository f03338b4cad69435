/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast that carries the
 * filename, playlist id or status name. After construction, every status change goes through
 * setStatus. It updates the volatile field and commits the name to private SharedPreferences, so
 * the static getSavedStatus, isLoading, isExpanding and isSaving helpers can read progress without
 * a service instance. The last loaded or expanded playlist is kept in a static field shared
 * through setCurrentPlaylist and getCurrentPlaylist. EXPAND and SAVE work on that field, so a
 * playlist must be loaded or set before either runs. A CANCEL intent is intercepted in
 * onStartCommand on the main thread, where it flags the current loader or expander and stops the
 * service.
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

public class Audio460711_PlaylistManager extends IntentService
{
    /**
     * Extra keys use the PlaylistManager.extra prefix, while the action and broadcast names below
     * use the prefix returned by getActionPrefix.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.broadcast.ERROR";
    static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager";
    static final String PREF_STATUS = "STATUS";
    /**
     * Mirrors the last value written by setStatus; it is read by onDestroy on the main thread and
     * by the broadcast helpers on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so the playlist outlives a single service instance; it is replaced whenever a load
     * or expand succeeds.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned by loadPlaylist and savePlaylist on the worker thread, and marked cancelled from
     * the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it affects every later LOAD or EXPAND
     * handled by this same instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio460711_PlaylistManager()
    {
        super("Audio460711_PlaylistManager");
        // The in-memory UNKNOWN is not persisted, so getSavedStatus keeps returning whatever was
        // last committed until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 means no age limit in loadPlaylist, so any file that reads successfully is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460711_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the ACTION_ and BROADCAST_ names; the EXTRA_ keys and PREFS_NAME do not start with
     * it.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when loading is cancelled, fails, is stale or hits an I/O error. Only the stale,
     * failure and exception paths change the status; cancel leaves it as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field before loading so onStartCommand or onDestroy can mark it cancelled
        // from the main thread while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load, so the age is measured from when the request began rather
                // than after the read.
                long startMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing status; onHandleIntent then
                // detects the cancellation and records CANCELLED_LOADING.
                if (!loader.isCancelled())
                {
                    if (!loader.hasFailed())
                    {
                        // Example: start 1,000,000 and timestamp 400,000 give an age of 600,000,
                        // which is accepted under the one-day default of 86,400,000. A timestamp
                        // later than the start gives a negative age, which counts as stale unless
                        // maxAgeMillis is 0 or less.
                        long ageMillis = startMillis - loader.timestamp;
                        if (maxAgeMillis <= 0L || ageMillis >= 0L && ageMillis <= maxAgeMillis)
                        {
                            playlist = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told only after the status is FRESH, and before
                            // onHandleIntent broadcasts the result.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                        {
                            // Stale playlist
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the committed value rather than the live field, so it works from any component with a
     * context. A missing key yields UNKNOWN, and a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getSavedStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
     * both return true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getSavedStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getSavedStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, and IntentService calls onCreate before any
        // intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING, the loader is left untouched; otherwise a pending or running
        // loader is marked CANCELLED. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Unknown actions and CANCEL fall through here with no status change and no broadcast.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86,400,000 ms, one day; createLoadIntent always
                // supplies 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name fails before any loader is created; the error broadcast
                // includes the filename extra only for the empty, non-null case.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because a CANCEL can arrive while load runs. The flag,
                    // the loader state, and any expander left from an earlier EXPAND on this
                    // instance all count.
                    if (cancelled
                            || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else
                    {
                        // Reached for stale, missing or unreadable files, with the status set in
                        // loadPlaylist passed along in EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the shared static playlist, so a prior load or setCurrentPlaylist is
                // required; its id is kept for the error broadcasts below.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                Playlist newPlaylist = null;
                // Each resource id defaults to 0 when its extra is absent, and all four are passed
                // to getStringArray, so the caller must supply every one.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a null one still honours the flag.
                // Example: a null filename with the flag true expands, broadcasts EXPANDED, then
                // savePlaylist sets ERROR_SAVING and broadcasts an error.
                boolean saveAfterExpanding = "".equals(filename) ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Only a CANCEL that arrived before this point is seen here; one arriving during
                // expand is caught afterwards through expander.isCancelled.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // Stored in the field before expanding so a CANCEL handled on the main
                        // thread can reach it.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null)
                        {
                            String[] paths = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copies index, shuffle, repeat mode and position so the expanded
                            // playlist continues from the old one's playback state.
                            expander.currentIndex = oldPlaylist.getCurrentIndex();
                            expander.shuffleMode = oldPlaylist.shuffleMode;
                            expander.repeatMode = oldPlaylist.repeatMode;
                            expander.position = oldPlaylist.position;
                            newPlaylist = expander.expand(paths, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
                else
                {
                    if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while the
                        // broadcast, which also replaces currentPlaylist, carries the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if (saveAfterExpanding)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker thread, so cancellation is signalled through these volatile fields instead of
            // waiting in the queue.
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees a loader while status is SAVING and
            // leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this,filename);
                    // SAVED is set only when save returns normally; an IOException leads to
                    // ERROR_SAVING instead.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Each status is both held in memory and persisted, so the static status helpers reflect it.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers that call getCurrentPlaylist see the newly loaded
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the kind of failure only from this status name, which is why every
        // caller sets the status before calling here.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Updated before sending, as in broadcastPlaylistLoaded, so receivers read the
            // expanded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
