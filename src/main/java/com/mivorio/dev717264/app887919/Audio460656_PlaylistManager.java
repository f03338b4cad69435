/*
 * An IntentService that loads, expands and saves a Playlist on a worker thread and reports each
 * outcome through local broadcasts. Requests arrive as intents carrying one of four actions, and
 * onHandleIntent runs them one at a time. A cancel intent is caught earlier, in onStartCommand on
 * the main thread, so that it can flag a loader or expander that is still running. The last loaded
 * or expanded playlist lives in a static field, and an expand request needs one to be there
 * already. Each status change is kept in a field and also written to private shared preferences,
 * so other code can query it through readStatus and the is... helpers.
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

public class Audio460656_PlaylistManager extends IntentService
{
    /**
     * Static so that it outlives each service instance. An IntentService stops itself once its
     * queue is empty, and later expand or save requests still need this playlist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created on the worker thread but cancelled from onStartCommand and onDestroy on the main
     * thread, hence volatile. savePlaylist replaces it too.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent and never cleared in this class, so later load or expand
     * requests handled by the same instance are also reported as cancelled.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.action.EXPAND";

    private static final String MESSAGE_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String MESSAGE_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String MESSAGE_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String MESSAGE_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String MESSAGE_ERROR = "com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.broadcast.ERROR";

    /**
     * Unlike the action and broadcast strings, these keys lack the Audio460656 segment, so
     * receivers must use these exact constants.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    private static final String PREFERENCES_NAME = "com.mivorio.dev717264.app887919.Audio460656.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Equals PREFERENCES_NAME plus a dot, and is the leading part of every ACTION_ and MESSAGE_
     * string, but not of the EXTRA_ keys.
     */
    public static String getPrefix() { return "com.mivorio.dev717264.app887919.Audio460656.PlaylistManager."; }

    public Audio460656_PlaylistManager()
    {
        // The name given to super names the worker thread that runs onHandleIntent.
        super(Audio460656_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, because every broadcast helper depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued. Handling cancel here lets it reach a
     * job already running in onHandleIntent, which would otherwise see the cancel only after that
     * job finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            // The loader is cancelled by writing its state directly, while the expander has its
            // own cancel method.
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // The cancel intent is still handed to super below and queued, and its branch in
            // onHandleIntent does nothing.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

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
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails before any loader is created, and the error
                // broadcast then has no filename extra when it was null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loading, because a cancel can arrive during the load. A
                    // cancelled expander left over from an earlier expand in this instance also
                    // turns this load into CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(MESSAGE_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load.
                            // loadPlaylist has already set the status to FRESH by now.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }

                    else
                    {
                        // Reached when the file was stale, missing or failed to read. The status
                        // extra says which, for example STALE or NOT_FOUND, as set inside
                        // loadPlaylist.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(MESSAGE_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local snapshot of the static field, so the rest of this branch works on one
                // playlist even if setCurrentPlaylist is called meanwhile.
                final Playlist currentPlaylist = Audio460656_PlaylistManager.currentPlaylist;
                String expandedPlaylistId = null;

                if (currentPlaylist != null)
                {
                    expandedPlaylistId = currentPlaylist.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }

                    else if (currentPlaylist != null)
                    {
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expand runs, so that a cancel intent or
                            // onDestroy can stop it mid-way.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] tracks = resources.getStringArray(trackTypesResourceId);

                                final Playlist.PlaylistExpander playlistExpander = expander;
                                // Carries the current playback state (index, repeat, shuffle,
                                // position) over to the expanded playlist.
                                playlistExpander.currentIndex = currentPlaylist.getCurrentIndex();
                                playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                                playlistExpander.position = currentPlaylist.position;

                                playlist = playlistExpander.expand(files, titles, descriptions, tracks).build();
                            }

                        }
                    }
                    // Checked after expand, since the cancel may arrive while expand is running.
                    // The id of the playlist before expansion goes with the error.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);

                        return;
                    }

                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the local snapshot taken at the start of this
                        // branch. The static field is replaced only afterwards.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(MESSAGE_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio460656_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs on the same worker thread after the broadcast, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(playlist, filename);
                    }

                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                }

                else
                {
                    // No playlist has been loaded yet, so the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared static playlist. A null playlist or a missing filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // this is treated as an asynchronous method and dealt with in onStartCommand
            }
        }
    }

    /**
     * Builds an explicit intent for this service with a max age of 0, so a playlist file of any
     * age is accepted. The caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio460656_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * young enough. For example, with now = 1,000,000, a timestamp of 900,000 and a max age of
     * 86,400,000, the age is 100,000 and the file counts as FRESH. A timestamp later than now
     * gives a negative age and counts as STALE, unless the max age is 0 or below. A cancelled
     * loader leaves the status unchanged and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgePlaylistCacheMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before the load, so the time spent loading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long playlistAge = now - loader.timestamp;

                    if (maxAgePlaylistCacheMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgePlaylistCacheMillisecs))
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only on a fresh load, after the status is
                        // already FRESH.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }

            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, separate from a general read error.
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
     * Validates its inputs, then writes through a new loader wrapping the playlist. It sets SAVED
     * and broadcasts on success, or sets ERROR_SAVING and broadcasts an error.
     */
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
            // Replaces the loader field, so onStartCommand's cancel would now target this save
            // loader. onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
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
     * Every status change goes through here, so the field and the stored preference stay equal.
     * broadcastError reads the field, so the status must be set before it is called.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(PREFERENCE_STATUS, newStatus);
    }

    private void saveStatus(String name, PlaylistStatus status)
    {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit writes synchronously on the calling thread, so readStatus sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MESSAGE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use this status to tell a cancellation apart from a load, expand or save
        // error.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MESSAGE_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the stored enum name
     * back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS))
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));

        return playlistStatus;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        // Expanding also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled. Otherwise a running or pending loader is flagged CANCELLED.
        if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Read access to the static playlist, shared across service instances and other classes.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Changes the base for the next expand and the playlist written by the next save request.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
}
