/*
 * Runs playlist work on a background worker for the app: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a larger playlist from resource string arrays using the settings
 * of the loaded one, and SAVE writes the current playlist back to a file. Results go out as local
 * broadcasts. Each step also sets a status that is kept in memory and persisted to shared
 * preferences, so the static query helpers can read it without a service instance. The latest
 * playlist is held in a static field that LOAD and EXPAND replace and that EXPAND and SAVE read.
 * CANCEL is handled in onStartCommand on the main thread by flagging and cancelling whichever
 * loader or expander is current.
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
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs on one worker thread and handles queued intents one at
 * a time, so LOAD, EXPAND and SAVE never overlap within an instance. onCreate, onStartCommand and
 * onDestroy run on the main thread.
 */
public class Audio460619_PlaylistManager extends IntentService
{
    /**
     * Private, so code outside this class builds LOAD intents through createLoadIntent rather than
     * by naming this action.
     */
    private static final String ACTION_LOAD =
                "com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
                "com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
                "com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
                "com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.action.CANCEL";

    // Broadcasts 
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
                "com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
                "com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
                "com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Error broadcasts always carry EXTRA_STATUS holding the status name, which is how receivers
     * tell a failed or cancelled load, expand or save apart.
     */
    public static final String BROADCAST_ACTION_ERROR =
                "com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
                "com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = 
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 or less means no age limit. When the extra is absent, onHandleIntent falls back
     * to DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = 
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    
    /**
     * With its trailing dot removed, this is the shared preferences file name used by both
     * readStatus and saveStatus. getKeyPrefix returns it with the dot.
     */
    private static final String PREFERENCES_KEY_PREFIX =
                "com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.";
    
    private static final String PREF_STATUS = "STATUS";

    // Expire playlists that are older than a day by default
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    // The most recent playlist that has been loaded or expanded
    private static Playlist loadedPlaylist = null;
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * broadcastError reports whatever was set here last.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread by a CANCEL intent and read by the worker. Nothing clears it, so
     * every later LOAD or EXPAND handled by this same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the most recent load or save, so onStartCommand and onDestroy can cancel
     * work that is running on the worker thread.
     */
    private volatile PlaylistLoader playlistFile = null;
    /**
     * Kept after an expansion ends, so a cancelled expander from an earlier EXPAND still counts in
     * the LOAD cancellation check.
     */
    private volatile PlaylistExpander expander = null;
    
    /**
     * Assigned in onCreate, and every broadcast helper depends on it, so no broadcast can be sent
     * before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio460619_PlaylistManager()
    {
        // The string names the worker thread that IntentService creates.
        super("Audio460619_PlaylistManager");
    }

    /**
     * Creates an intent for this service to perform action LOAD
     * with the given filename and no maximum age.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent aimed at this service class, so starting it delivers the action to
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
        		Audio460619_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0L turns off the age check, overriding the one-day default used when the extra is
        // missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads the playlist data from a file. Returns null if the file does not
     * exist, has expired, cannot be read or loading was cancelled.
     * 
     * @param filename the name of the playlist file.
     * @param maxAgeMillisecs the maximum age of the saved playlist in milli-seconds,
     *                        for it to be used. A value of 0 or less means no limit.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Every path except a fresh, successful read leaves this null, and onHandleIntent turns a
        // null into a NOT_LOADED broadcast.
        Playlist result = null;
        
        // Stored in the field before load starts, so a CANCEL arriving on the main thread can set
        // this loader's state while load is running.
        playlistFile = new PlaylistLoader();
        if (playlistFile != null)
        {
            try
            {
                // The time is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled open returns null and leaves the status as the caller set it; a failed
                // one sets ERROR_LOADING and returns null.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                	long timestamp = playlistFile.timestamp;
                	long age = now - timestamp;
                	// For example, with the one-day default of 86400000 ms and a file saved
                	// 90000000 ms ago, age exceeds the limit and the status becomes STALE. A
                	// timestamp in the future gives a negative age and is also STALE unless the
                	// limit is 0 or less.
                	if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
                    {
	                    // Only after the age check passes is the playlist actually read. FRESH is
	                    // set before AudioService is told about the result.
	                    result = playlistFile.readPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(result);
                    }
                	else
                	{
	                    // A stale playlist is not read, so the caller gets null and sends a
	                    // NOT_LOADED broadcast with STALE as the status.
	                    setStatus(PlaylistStatus.STALE);
                	}
                }
                else if (playlistFile.hasFailed())
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of it; a missing file is reported as NOT_FOUND, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the status of the PlaylistManager persisted in the
     * shared preferences.
     * 
     * @param context a context to retrieve the Shared Preferences
     * @return The status of the PlaylistManager 
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Returned when no status has ever been saved.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        // The name must match the one used in saveStatus, or the status written by the service
        // would never be read here.
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_KEY_PREFIX.substring(0, PREFERENCES_KEY_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(PREF_STATUS))
            {
                String str = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // Enum valueOf throws IllegalArgumentException for a stored name that is not a
                // PlaylistStatus constant.
                result = PlaylistStatus.valueOf(str);
            }
        }
        return result;
    }
    
    public static String getKeyPrefix()
    {
        return PREFERENCES_KEY_PREFIX;
    }

    /**
     * Sets the current playlist.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        // Writes the same static field that LOAD and EXPAND fill, so a later SAVE or EXPAND works
        // on this playlist.
        loadedPlaylist = playlist;
    }
    
    /**
     * Saves the playlist in a file.
     * 
     * @param filename name of file to save playlist to. If this is null or empty
     *                 the playlist is not saved and an error is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // The error broadcast passes the filename through as given, so it may be null or empty
        // here.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing, so onDestroy skips cancelling the loader and
        // isSavingOrExpanding reports true while the save runs.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new PlaylistLoader(playlist);
        if (playlistFile != null)
        {
            try 
            {
                playlistFile.save(this, filename);
                // SAVED is set before the broadcast, so receivers that check readStatus see the
                // final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } 
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status for the PlaylistManager in memory and persists it
     * in the shared preferences.
     * 
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The in-memory field is set first, so broadcastError, which reads status.name(), reports
        // the new value.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }
    
    private void broadcastSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_KEY_PREFIX.substring(0, PREFERENCES_KEY_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the persisted status is visible to readStatus
                // callers as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when they are non-null; EXPAND errors
     * pass a null filename and LOAD errors a null id.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }
    
    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }

    /**
     * This and the two helpers below read the persisted status, not the instance field, so they
     * need only a context and no running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus s = readStatus(context);
    	return (s == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus s = readStatus(context);
    	return (s == PlaylistStatus.LOADING
    			|| s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus s = readStatus(context);
    	return (s == PlaylistStatus.SAVING
    			|| s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtain a reference to the LocalBroadcastManager, for broadcasting
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A loader that is saving is left running, so a write already under way is not cut off
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING
        		&& playlistFile != null
                && (playlistFile.isPending()
                        || playlistFile.isRunning()))
        {
            playlistFile.state = LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending()
                        || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored and produces no broadcast.
        if (intent == null)
        {
            return; 
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is persisted before the filename is checked, so an invalid request briefly
            // reads as loading before it turns into ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist loadedPl = loadPlaylist(filename, maxAgeMillisecs);
            // A cancellation can come from three sources: the service-wide flag, the loader's own
            // state, or an expander left in the field by an earlier EXPAND on this instance.
            if (cancelled
                    || (playlistFile != null
                            && playlistFile.isCancelled())
                    || (expander != null
                            && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loadedPl != null)
            {
                // Broadcast that a playlist is loaded.
                Intent i = new Intent();
                i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                
                // The static field is updated before the broadcast is sent, so receivers that call
                // getLoadedPlaylist get this playlist.
                loadedPlaylist = loadedPl;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, loadedPl.id);
                broadcastManager.sendBroadcast(i);
            }
            else
            {
                // Broadcast that the playlist was not loaded.
                Intent i = new Intent();
                i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status comes from loadPlaylist, for example NOT_FOUND, STALE or
                // ERROR_LOADING, so receivers can tell why nothing was loaded.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action))
        {
            Playlist expanded = null;
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is read once into a local, so a concurrent setLoadedPlaylist cannot
            // change the playlist partway through the expansion.
            final Playlist loadedPl = loadedPlaylist; 
            if (loadedPl == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = loadedPl.id;
            // Each resource id extra defaults to 0 when it is absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename passes this check because
            // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = 
                    (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            // Checked before any resources are read, so a CANCEL that arrived earlier skips the
            // expansion entirely.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPl.id);
                return;
            }
            else if (loadedPl != null)
            {
                Resources resources = getResources();
                // Expand the playlist with the tracks from the resource arrays
                if (resources != null)
                {
                    // Assigned to the field before expand runs, so onStartCommand or onDestroy can
                    // cancel it mid-expansion.
                    expander = new PlaylistExpander(loadedPl.id, loadedPl.name);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copies the loaded playlist's shuffle, autoplay, repeat and volume
                        // settings, so the expanded playlist keeps them.
                        expander.shuffleMode = loadedPl.shuffleMode;
                        expander.autoPlay = loadedPl.autoPlay;
                        expander.repeatMode = loadedPl.repeatMode;
                        expander.volume = loadedPl.volume;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Catches a cancel that arrived while expand was running. In that case nothing is
            // broadcast as expanded and the static playlist is not replaced.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(loadedPl);
                if (expanded != null)
                {
                    // Broadcast that the playlist is expanded.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
    
                    // The expanded playlist replaces the loaded one before the broadcast, so later
                    // EXPAND and SAVE requests act on it.
                    loadedPlaylist = expanded;
                    i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(i);
                }
                if (saveAfterExpanding) {
                    // The save runs after the EXPANDED broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(expanded, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            final Playlist loadedPl = loadedPlaylist; 
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static field holds; if it is null, savePlaylist sets ERROR_SAVING
            // and broadcasts an error.
            savePlaylist(loadedPl, filename);
            return;
        }

        // CANCEL still arrives here because onStartCommand passes it on to super, which queues it,
        // but by then the cancelling has already happened.
        if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread, so a CANCEL takes effect at once instead of waiting in the
        // queue behind the intent being handled.
        if (intent != null 
                && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.state = LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Asks the service to stop. onDestroy then also cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
