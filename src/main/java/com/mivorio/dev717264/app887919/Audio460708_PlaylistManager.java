/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static readStatus helpers even when the service is not running. Expand and save work on the
 * static current playlist, which a successful load or expand replaces, so a load or
 * setCurrentPlaylist must come first. Cancel intents are caught in onStartCommand on the main
 * thread, where they mark the running loader or expander cancelled before the worker finishes.
 */
package com.mivorio.dev717264.app887919;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460708_PlaylistManager extends android.app.IntentService
{
    /**
     * Unlike the other actions, this one is acted on in onStartCommand before queuing, so it can
     * interrupt the request the worker is running; onHandleIntent then ignores it.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.action.CANCEL";

    public static String getKeyPrefix()
    {
        return "com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.";
    }

    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.broadcast.ERROR";

    static final String STATUS_PREFS_KEY = "STATUS";
    static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460708.PlaylistManager";

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each load or save replaces the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.action.SAVE";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * limit is positive; without this extra, onHandleIntent would use its default of 86400000 ms
     * (24 hours).
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460708_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Mirror of the last status written by setStatus; broadcastError and the not-loaded broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name is mapped back with
     * valueOf, which throws for a string that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_PREFS_KEY))
        {
            String statusName = sp.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it reflects the last step
     * any instance recorded, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean result = (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean result = (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isExpanding(android.content.ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Shared by every instance and by callers outside the service: set by a load broadcast, an
     * expand broadcast or setCurrentPlaylist, and read as the input of expand and save.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    /**
     * Set only in onStartCommand and never cleared here, so once a cancel arrives, every later
     * load or expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING; status is
        // set before broadcastError because the broadcast copies the current status.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Saving goes through a loader built around the playlist; keeping it in the field lets
        // onDestroy see it, and onDestroy leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // An IOException falls out of the try and ends here with ERROR_SAVING and an error
        // broadcast; only success returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();

        Playlist result = null;
        if (loader != null)
        {
            try
            {
                // The start time is taken before loading, so the age below is measured from the
                // moment this request began.
                long loadStartTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without touching the status, leaving it at LOADING
                // until onHandleIntent records CANCELLED_LOADING; a failed load records
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // Loading has been cancelled
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Age is load start minus loader.timestamp; with maxAgeMillis 86400000 and a
                // timestamp 90000000 ms earlier, 90000000 exceeds the limit, so the result is
                // STALE and null. A negative age, from a timestamp after the start, counts as
                // stale too.
                long millisSinceLoaded = loadStartTimestamp - loader.timestamp;
                if (maxAgeMillis > 0 && (millisSinceLoaded < 0 || millisSinceLoaded > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // Only an in-date, uncancelled load reaches here; the status becomes FRESH and
                // AudioService is told before the caller broadcasts.
                result = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void setStatus(PlaylistStatus value)
    {
        status = value;
        // Persisting on every change is what lets readStatus and the is* helpers observe progress
        // from outside the service.
        putStatus(STATUS_PREFS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before any following
                // broadcast reaches receivers that may call readStatus; this only runs on the
                // worker thread, where blocking is acceptable.
                editor.commit();
            }
        }
    }

    /**
     * Obtained in onCreate, which runs before any request reaches onHandleIntent, so every
     * broadcast method can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio460708_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio460708_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives and before it is queued, which lets a
        // cancel reach the request already running on the worker.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // The loader is cancelled by setting its state directly, while the expander
                    // has a cancel method; the worker checks both after its current step returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is the object writing the file, so it is not marked cancelled;
        // a pending or running expander is cancelled in every case.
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

    /**
     * Broadcast that the requested playlist has been loaded.
     *
     * @param playlist The playlist that was loaded.
     * @param filename The file the playlist was loaded from.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The loaded playlist becomes the current one before the broadcast goes out, so receivers
        // can fetch it with getCurrentPlaylist; the intent carries only its id.
        Audio460708_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String playlistId, Playlist expandedPlaylist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // A null expanded playlist leaves the current playlist unchanged, but the broadcast is
        // still sent.
        if (expandedPlaylist != null)
        {
            Audio460708_PlaylistManager.currentPlaylist = expandedPlaylist;
        }
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The status extra is whatever setStatus last stored, so every caller sets the error
        // status first.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the worker thread, one intent at a time in arrival order.
            if (ACTION_LOAD.equals(action)) // Never do this unless in a background thread
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without this extra, a playlist older than 86400000 ms (24 hours) is treated as
                // stale; createLoadIntent passes 0 to disable the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from onStartCommand, a cancelled loader or a cancelled expander
                    // overrides whatever status the load set and becomes CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                broadcastPlaylistLoaded(playlist, filename);
                            }
                        }
                        else
                        {
                            // A null playlist without cancellation is reported with the reason
                            // loadPlaylist recorded, such as NOT_FOUND, STALE or ERROR_LOADING.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // Invalid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) // Never do this unless in a background thread
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a current playlist from an earlier load or setCurrentPlaylist;
                // without one it fails before any resources are read.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;

                // A missing resource id defaults to 0, which names no resource, and getStringArray
                // throws Resources.NotFoundException for an id that does not exist, so callers
                // pass all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving only follows when the flag is set and the filename is not empty; a null
                // filename still passes this test and then fails in savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null)
                {
                    Resources res = getResources();
                    if (res == null)
                    {
                        // Do nothing, since (playlist == null) handles this.
                    }
                    else
                    {
                        // The expander gets the id and name through its constructor and the
                        // remaining metadata through fields, then builds a new playlist from the
                        // four parallel resource arrays.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = currentPlaylist.description;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.author = currentPlaylist.author;
                            expander.link = currentPlaylist.link;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked first, so a cancelled expander is reported as
                // CANCELLED_EXPANDING even if it still produced a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (playlist != null)
                    {
                        // The expanded playlist replaces the current one before saving, so a
                        // requested save writes it and moves the status on from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        broadcastPlaylistExpanded(playlist.id, playlist);
                    }

                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) // Never do this unless in a background thread
            {
                // savePlaylist sets SAVING again and sends the saved or error broadcast itself.
                setStatus(PlaylistStatus.SAVING);

                Playlist currentPlaylist = getCurrentPlaylist();

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename); // Broadcast handled here
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
}
