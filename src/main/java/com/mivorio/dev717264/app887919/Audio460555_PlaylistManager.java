/*
 * Background worker that loads, expands and saves playlists, one intent at a time on the
 * IntentService thread, and reports each outcome by local broadcast. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through the static helpers. The playlist is held in a static field that outlives the service
 * instance. EXPAND and SAVE act on whatever that field holds, so a LOAD or a setPlaylist call must
 * come first. CANCEL is acted on in onStartCommand, on the main thread.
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

public class Audio460555_PlaylistManager extends IntentService
{
    /**
     * Actions accepted by onHandleIntent. CANCEL also reaches it, but it does nothing there.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.action.CANCEL";

    private static final String KEY_PREFIX = "com.mivorio.dev717264.app887919.Audio460555.PlaylistManager" + ".";
    /**
     * The key prefix without its trailing dot names the preferences file that holds the status.
     */
    private static final String PREFERENCES_KEY = KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1);

    private static final String BK_PREFIX = "com.mivorio.dev717264.app887919.Audio460555.PlaylistManager" + ".";
    /**
     * Local broadcast actions, each sent with CATEGORY_DEFAULT.
     */
    private static final String BK_PLAYLIST_LOADED = BK_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BK_PLAYLIST_EXPANDED = BK_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BK_PLAYLIST_SAVED = BK_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BK_PLAYLIST_NOT_LOADED = BK_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BK_PLAYLIST_ERROR = BK_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager" + ".";
    /**
     * Extra keys used both by incoming intents and by outgoing broadcasts, so senders and
     * receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Default max age for LOAD intents that lack the extra: 86,400,000 ms, one day.
     */
    private static final long MILLISECS_IN_DAY = 24L * 60L * 60L * 1000L;

    /**
     * Replaced by each load and save, and read from the main thread by onStartCommand and
     * onDestroy. Being volatile keeps those writes visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last status set. setStatus mirrors it to preferences, and it is reported in error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist survives between service instances. It is shared by getPlaylist,
     * setPlaylist, EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Set only by a CANCEL intent and never reset in this instance. A new service instance starts
     * uncancelled.
     */
    private volatile boolean cancelled;

    public Audio460555_PlaylistManager()
    {
        super("Audio460555_PlaylistManager");
    }

    public static String getKeyPrefix()
    {
        return KEY_PREFIX;
    }

    /**
     * The max age of 0 disables the age test, so the playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460555_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Runs the loader synchronously on the worker thread and, on success, hands the playlist to
     * AudioService before returning it. The status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        loader = new Playlist.PlaylistLoader();

        Playlist loadedPlaylist = null;

        if (loader != null)
        {
            try
            {
                boolean loaded = false;

                // The time is taken before loading, so the age is measured from the start of the
                // read.
                long timeBeforeLoading = System.currentTimeMillis();

                loader.load(this, fileName);

                loaded = !loader.isCancelled() && !loader.hasFailed();
                if (loaded)
                {
                    // Calculate the age of the loaded playlist
                    // Note: this can be negative
                    long age = timeBeforeLoading - loader.timestamp;

                    // A maxAge of 0 or less skips the test. Otherwise the age must be between 0
                    // and maxAge, so a timestamp in the future counts as stale. E.g. maxAge one
                    // day and age two days give STALE and a null result.
                    if (maxAge <= 0 || age >= 0 && age <= maxAge)
                    {
                        loadedPlaylist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Set the "current" playlist for the AudioService
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Returns null when cancelled, failed, stale or on an exception. A cancelled load sets no
        // status of its own.
        return (loadedPlaylist);
    }

    /**
     * Reads the status last committed by any instance, or UNKNOWN if none was stored. valueOf
     * throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(KEY_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return (status);
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents act on.
     */
    static void setPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED. A null playlist, a null or empty name, or an IOException sets ERROR_SAVING
     * and broadcasts an error with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        boolean saved = false;

        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);

            // The wrapping loader replaces the field, so a CANCEL arriving during the save can see
            // it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(fileName);

                    saved = true;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any intent is handled, because every broadcast uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so a save in progress is not marked cancelled.
        // Otherwise a pending or running loader is set to CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one queued intent at a time and dispatches on the action.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        boolean loaded;

        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                loaded = false;
                // LOADING is committed before reading starts, so isLoadingOrExpanding reports true
                // while the load runs.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);

                if (fileName != null && !"".equals(fileName))
                {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // If the loading has been cancelled, don't do anything further
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // Any of the cancelled flag, the loader state or the expander state leads
                        // to CANCELLED_LOADING and an error broadcast carrying the file name.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    // If a playlist has been loaded, broadcast this fact
                    if (playlist != null)
                    {
                        loaded = (playlist != null);
                        if (loaded)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BK_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // can fetch it with getPlaylist.
                            sharedPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        return;
                    }
                    else
                    {
                        loaded = false;

                        // Failed to load the playlist;
                        // broadcast suitable error
                        Intent broadcast = new Intent();
                        broadcast.setAction(BK_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells receivers why nothing loaded: NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(broadcast);

                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion works on the shared playlist. With none loaded, it ends as
                // ERROR_EXPANDING with an error broadcast that carries neither a name nor an id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                Playlist loadedPlaylist = sharedPlaylist;
                if (loadedPlaylist != null)
                {
                    String basePlaylistId = loadedPlaylist.id;

                    // Resource ids of four string arrays, 0 when the extra is absent.
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a name other than the empty string. A
                    // null name passes this test and is then rejected inside savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expander takes the id and name from the loaded playlist, then
                            // copies its author, year, album and image URL before building a new
                            // playlist from the arrays.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);

                                expander.author = loadedPlaylist.author;
                                expander.year = loadedPlaylist.year;
                                expander.album = loadedPlaylist.album;
                                expander.imageUrl = loadedPlaylist.imageUrl;

                                // expand runs synchronously. A CANCEL on the main thread can
                                // cancel the expander meanwhile, which the check below catches.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }

                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the playlist the expansion started from, while the
                        // shared field gets the newly built one below.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }

                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BK_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);

                        // The save runs only after the EXPANDED broadcast, and its own status then
                        // replaces EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, fileName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here, and again inside savePlaylist when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because the worker thread may still be
            // busy with an earlier intent. The intent is still passed to super.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // stopSelf without a start id stops the whole service. onDestroy then runs and
                // again marks any active loader or expander as cancelled, unless a save is in
                // progress.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every change is committed synchronously to preferences, so the static helpers see it from
     * other components.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        savePreference(KEY_STATUS, status);
    }

    private void savePreference(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BK_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BK_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Error broadcasts always carry the current status. The file name and playlist id are
        // added only when they are not null.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
            broadcast.putExtra(EXTRA_FILENAME, fileName);

        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getPlaylist()
    {
        return (sharedPlaylist);
    }

    /**
     * These helpers read the status from preferences, not from the field, so they work without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
