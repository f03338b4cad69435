/*
 * Runs playlist jobs on the IntentService worker: LOAD reads a stored playlist and checks its age,
 * EXPAND builds a new playlist from the current one plus string-array resources, and SAVE writes
 * the current playlist to a file. Results go out as local broadcasts, and error broadcasts carry
 * the status name. Each status change is written both to a volatile field and to private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding helpers can answer from any
 * Context. The last loaded or expanded playlist lives in a static field, and CANCEL acts in
 * onStartCommand through the cancelled flag, loader and expander that the worker checks.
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

public class Audio460712_PlaylistManager extends IntentService
{
    private static final String NAME_PREFIX                      = "com.mivorio.dev717264.app887919.Audio460712.PlaylistManager.";
    /**
     * Preference file whose only entry is STATUS, written by putStatus and read statically by
     * getStatus.
     */
    private static final String PREFS_NAME                       = "com.mivorio.dev717264.app887919.Audio460712.PlaylistManager";
    private static final String PREF_STATUS                      = "STATUS";

    private static final String EXTRA_FILENAME                   = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID               = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID              = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID         = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID                = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS          = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                     = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    private static final String ACTION_PREFIX                    = NAME_PREFIX + "action.";
    private static final String ACTION_LOAD                      = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND                    = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE                      = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL                    = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PREFIX                 = NAME_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED        = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED    = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED      = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED         = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                  = BROADCAST_PREFIX + "ERROR";

    /**
     * Set in onCreate; every broadcast helper sends through it, so broadcasts reach only receivers
     * registered in this app's process.
     */
    private LocalBroadcastManager   broadcastManager;

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success,
     * EXPAND and SAVE read it, and other code reaches it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist         currentPlaylist;

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile; error and NOT_LOADED broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status          = PlaylistStatus.UNKNOWN;

    /**
     * Set to true only by a CANCEL intent in onStartCommand and never cleared, so every later LOAD
     * or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean        cancelled;

    /**
     * The job currently running, kept in fields so onStartCommand and onDestroy, which run on the
     * main thread, can cancel it.
     */
    private volatile Playlist.PlaylistLoader      loader;
    private volatile Playlist.PlaylistExpander    expander;

    public Audio460712_PlaylistManager()
    {
        super("Audio460712_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent  = new Intent(ACTION_LOAD, null, context, Audio460712_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,    filename);
        // A maximum age of 0 makes loadPlaylist accept the stored playlist however old, overriding
        // the one-day default that onHandleIntent uses when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,  (long)0);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist pl          = null;
        // Stored in the field before load starts, so a CANCEL arriving during the read can mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled without failing matches neither branch, leaving
                // status unchanged and returning null; onHandleIntent detects the cancellation
                // itself.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // A stored playlist older than maxAge is stale; maxAge <= 0 accepts any age.
                    long age = now - loader.timestamp;
                    // With the one-day default of 86,400,000 ms, a playlist stamped two hours ago
                    // gives age 7,200,000 and is FRESH; one stamped 25 hours ago gives 90,000,000
                    // and is STALE, as is any timestamp later than now, since its age is negative.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        pl     = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told of the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(pl);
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
            catch (FileNotFoundException e)
            {
                // A missing file is kept apart from other read errors, so NOT_LOADED receivers get
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the persisted status rather than a running instance's field, so it works from any
     * ContextWrapper even when the service is not running; with no stored entry it yields UNKNOWN.
     * Stored values are enum names written by putStatus, which valueOf turns back into constants.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null)
        {
            if (pref.contains(PREF_STATUS))
            {
                status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix()
    {
        return NAME_PREFIX;
    }

    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips writing and reports ERROR_SAVING, with
        // the filename, possibly null, in the error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the field so onDestroy can see it, though onDestroy leaves the loader
            // alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    // SAVED and its broadcast follow only when save returns without an
                    // IOException.
                    loader.save(this, filename);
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
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preference in step; callers set the status before broadcastError so
     * that the broadcast carries the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is stored before the caller goes on to broadcast,
     * and a getStatus made after that sees it.
     */
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null)
            {
                prefEditor.putString(key, status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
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

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        // EXPANDING counts here and in isSaving as well, so during an expand both report true.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress keeps its loader running on destroy, while a pending or running
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    // Marks a pending or running loader cancelled by writing its state field
                    // directly.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on its single worker thread, one queued intent at a time, so
        // LOAD, EXPAND and SAVE never overlap within an instance.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename  = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day: 1000 × 60 × 60 × 24 =
                // 86,400,000 ms.
                long maxAge     = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // The expander may be left over from an earlier EXPAND in this instance, so
                    // its cancellation also turns this load into CANCELLED_LOADING; the cancel
                    // test comes before the null test because a cancelled load returns null.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else
                    {
                        // Reached when no playlist came back and nothing was cancelled;
                        // EXTRA_STATUS gives the reason loadPlaylist recorded, such as STALE or
                        // NOT_FOUND.
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
                else
                {
                    // A null or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist               = null;
                String   playlistId             = null;
                // Expands whichever playlist was most recently loaded, expanded or set; with none,
                // the branch ends in ERROR_EXPANDING with no ids in the broadcast.
                Playlist originalPlaylist       = currentPlaylist;
                if (originalPlaylist != null)
                {
                    playlistId                  = originalPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int      filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int      titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int      descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int      trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean  saveAfterExpanding = false;
                    String filename            = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports ERROR_SAVING
                    // for it; only an empty filename turns saving off.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked once before expanding; a cancel that arrives during expansion is
                    // caught afterwards through expander.isCancelled.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata that the expander constructor does not take is copied
                                // from the original playlist before expand runs.
                                expander.author = originalPlaylist.author;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.album = originalPlaylist.album;
                                expander.genre = originalPlaylist.genre;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the original playlist, while currentPlaylist
                        // below becomes the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (playlist != null)
                        {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // With saving on, status moves on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING, after the EXPANDED broadcast has gone out.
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
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds, which setCurrentPlaylist may have set
                // from outside; a null playlist ends in ERROR_SAVING.
                savePlaylist(Audio460712_PlaylistManager.currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL acts at
        // once even while onHandleIntent is busy; the volatile fields carry the change to the
        // worker.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent, CANCEL included, is still passed on and queued, and onHandleIntent then does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
