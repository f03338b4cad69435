/*
 * Runs playlist loading, expanding and saving as queued background requests and reports each
 * outcome through local broadcasts. Callers build request intents (createLoadIntent for loads);
 * onHandleIntent handles them one at a time on the IntentService worker thread, while
 * onStartCommand reacts to a cancel request straight away on the main thread by flagging the
 * service and cancelling the active loader or expander. Every status change goes through
 * setStatus, which keeps it in a field and also in SharedPreferences, so the static getStatus and
 * is* queries can read it from any ContextWrapper. The last loaded or expanded playlist is kept in
 * a static field that expand and save requests work on.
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

public class Audio460682_PlaylistManager extends IntentService
{
    private static final String PACKAGE_PREFIX = "com.mivorio.dev717264.app887919.";
    /**
     * Joined to PACKAGE_PREFIX by getPrefix; the result matches the start of the action and
     * broadcast strings below.
     */
    private static final String PREFIX = "Audio460682.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460682.PlaylistManager";
    /**
     * The only key written to the PREFS_NAME preferences; it holds a PlaylistStatus name.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Request actions read by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts sent through LocalBroadcastManager, so only receivers inside this app get
     * them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance; it is set by successful loads and expands and
     * by setCurrentPlaylist, and read by expand and save requests.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel request on the main thread and checked by the worker thread during load and
     * expand; this instance never clears it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio460682_PlaylistManager()
    {
        super("Audio460682_PlaylistManager");
    }

    /**
     * Builds an explicit load intent aimed at this service; send it with startService.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio460682_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the staleness check in loadPlaylist off, so a load from this
        // intent is never reported as STALE.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Returns null on cancel, failure, staleness or error. On cancel the status is left as the
     * caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist p = null;

        // Kept in a field so that onStartCommand and onDestroy can mark this loader cancelled
        // while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

            try
            {
                // Taken before loading so that the age is measured against the moment the request
                // started.
                long before = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled loader returns null without touching the status; onHandleIntent then
                // sees loader.isCancelled() and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return p;
                }

                // Age of the stored data; e.g. before = 10,000 and timestamp = 4,000 gives 6,000
                // ms.
                long loadAge = before - loader.timestamp;

                // With maxAgeMillis = 5,000 the age of 6,000 above is too old; a negative age,
                // meaning a timestamp later than the start of the request, counts as too old as
                // well.
                boolean tooOld = (maxAgeMillis > 0) && ((loadAge < 0) || (loadAge > maxAgeMillis));
                if (tooOld)
                {
                    setStatus(PlaylistStatus.STALE);
                    return p;
                }

                // Reached only when the data is loaded, not cancelled and within age; the status
                // becomes FRESH before AudioService is told.
                p = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(p);
                return p;
            }
            catch (FileNotFoundException fnfe)
            {
                // A missing file becomes NOT_FOUND, which onHandleIntent puts into the
                // PLAYLIST_NOT_LOADED broadcast; other IO errors become ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
        }
        return p;
    }

    /**
     * Reads the status saved by setStatus; UNKNOWN when nothing has been saved yet under this
     * preferences name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY))
        {
            // valueOf needs the stored string to be an exact PlaylistStatus name, as saveStatus
            // writes with name().
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Gives "com.mivorio.dev717264.app887919." followed by "Audio460682.PlaylistManager.".
     */
    public static String getPrefix()
    {
        return PACKAGE_PREFIX + PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to filename through a PlaylistLoader and ends in SAVED with a saved
     * broadcast, or in ERROR_SAVING with an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false;
        // A null playlist, or a null or empty filename, skips saving and goes straight to
        // ERROR_SAVING.
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            error = true;
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                error = true;
            }
        }
        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step; broadcastError and the not-loaded
     * broadcast read the field, so call this before sending them.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename)
    {
        Intent saved = new Intent();
        saved.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(saved);
    }

    private void saveStatus(final String saveKey, PlaylistStatus status)
    {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null)
            {
                edit.putString(saveKey, status.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the following broadcast goes out.
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status name with whichever of filename and playlistId is non-null; a
     * receiver tells the failed step apart by that status.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent error = new Intent();
        error.setAction(ACTION_BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These queries read the stored status, not a live instance, so they work whether or not the
     * service is running.
     */
    static boolean isExpanding(ContextWrapper c)
    {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts as saving, because an expand request may end by saving the result.
     */
    static boolean isSaving(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Needs to be set before any request is handled, because every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is left in its current state; otherwise a pending
        // or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, so an expand does not finish after the
        // service is destroyed.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles one queued request; each branch sets an in-progress status first, then ends with a
     * final status and at least one broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra get a maximum age of 86,400,000 ms, which is 24
                // hours.
                long validForMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                if ((filename != null) && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, validForMilliSecs);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loadPlaylist returns, so a cancel that arrived during the load
                // wins over any result it produced.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent loaded = new Intent();
                        loaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before sending so that a receiver of PLAYLIST_LOADED can read it
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;

                        loaded.putExtra(EXTRA_FILENAME, filename);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loaded);
                    }
                }
                else
                {
                    // Covers STALE, NOT_FOUND and ERROR_LOADING from loadPlaylist; the status set
                    // there is sent as EXTRA_STATUS.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoaded);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist expanded = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the playlist from the last load or expand; with none there it
                // ends at once with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                // These ids default to 0 when absent; each is passed to getStringArray, so each
                // must name a string-array resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the flag set, a null filename still gives true here, because only the empty
                // string is excluded; savePlaylist then reports ERROR_SAVING.
                boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expanding starts ends the request without building
                // an expander.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else
                {
                    if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field before the arrays are read, so a cancel that
                            // arrives from now on can reach it through onStartCommand or
                            // onDestroy.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);

                                // The playlist's author, image, album and genre carry over to the
                                // expanded playlist.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                expanded = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                }

                // Checked before the result, so a cancelled expander is reported as
                // CANCELLED_EXPANDING even when it returned a playlist.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (expanded != null)
                    {
                        // broadcast expanded
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the current one before the broadcast and
                        // before any save, so a later save request saves it.
                        currentPlaylist = expanded;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The expanded playlist is saved only after its broadcast has gone out; the
                    // save then adds its own SAVED or ERROR_SAVING broadcast.
                    if (shouldSave)
                    {
                        savePlaylist(expanded, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current now; when none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request, before the request is queued for
     * onHandleIntent, which is why a cancel can act while another request is still being handled.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId)
    {
        // Both the loader and the expander are cancelled, since a cancel cannot tell which kind of
        // request is running.
        if ((i != null) && ACTION_CANCEL.equals(i.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stopping the service calls onDestroy, which cancels a pending or running loader or
            // expander again.
            stopSelf();
        }
        // The cancel intent is still queued as usual; onHandleIntent does nothing with it.
        return super.onStartCommand(i, flags, startId);
    }
}
