/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread,
 * choosing the work by comparing the intent action with getActionPrefix() plus a suffix. setStatus
 * records each step's PlaylistStatus in the volatile status field and also in private
 * SharedPreferences, so the static readStatus helpers can query progress from any ContextWrapper.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. A
 * successfully loaded or expanded playlist is kept in the static sharedPlaylist, which EXPAND and
 * SAVE read, so EXPAND needs a playlist loaded or set earlier in the same process. CANCEL is acted
 * on in onStartCommand on the main thread, where it sets flags that the worker checks.
 */
package com.mivorio.dev717264.app887919;

import static com.mivorio.dev717264.app887919.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460649_PlaylistManager extends IntentService
{
    private static final String TAG = "Audio460649_PlaylistManager";
    /**
     * SharedPreferences file that holds the last status under STATUS_KEY; readStatus and
     * saveStatus must use this same name, or status written by the service will not be visible to
     * readers.
     */
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460649.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // action and broadcast names are appended to getActionPrefix()
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 accepts a playlist of any age, while an intent without this extra falls back to
     * one day in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured by EXPAND, and only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every action and broadcast string is this prefix plus a suffix such as "action.LOAD", so
     * senders and receivers must build names the same way.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev717264.app887919.Audio460649.PlaylistManager.";
    }
    
    /**
     * An IntentService must have a constructor with no parameters.
     */
    public Audio460649_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(TAG);
	}

    /**
     * Static, so it outlives a service instance within the process; it is written on a successful
     * LOAD or EXPAND and read by EXPAND and SAVE.
     */
    static private Playlist sharedPlaylist = null;
    
    static void setCurrentPlaylist(Playlist list) { sharedPlaylist = list; }
    static Playlist getCurrentPlaylist() { return sharedPlaylist; }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored name back
     * with valueOf, which throws IllegalArgumentException if the string is not a PlaylistStatus
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) 
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY))
        {
            String statusName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()); 
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    /**
     * These checks read the persisted status rather than the live field, so they reflect the
     * latest setStatus or saveStatus call from whichever instance made it.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context)==EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
        return status==LOADING || status==EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
        return status==SAVING || status==EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // All results are sent through LocalBroadcastManager, so only receivers registered with it
        // inside this app get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, but a pending or running load is stopped by
        // forcing its state to CANCELLED; a running expand is cancelled in either case.
        if (status!=SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Sets the max age to 0 so the loaded playlist is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio460649_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {
            final String action = intent.getAction();
            // The constant is compared against the action, so a null action matches nothing
            // instead of throwing.
            if ((getActionPrefix() + ACTION_LOAD).equals(action))
            {
                // Persisted before the work starts, so isLoadingOrExpanding reports true while the
                // file is being read.
                setStatus(LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                Playlist playlist = null;
                if (filename!=null && !"".equals(filename))
                {
	                playlist = loadPlaylist(filename, maxAge);
                }
                else
                {
                    // A null or empty filename is reported as ERROR_LOADING; with a null filename
                    // the error broadcast carries no filename extra.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Cancellation wins over the result: a playlist that did load is dropped and
                // reported as CANCELLED_LOADING, and sharedPlaylist is left unchanged.
                if (cancelled  ||
                    (loader!=null && loader.isCancelled()) ||
                    (expander!=null && expander.isCancelled())
                   )
                {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null)
                {
	                // broadcast a status saying that we failed to load the playlist
	                Intent notLoaded = new Intent();
	                notLoaded.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
	                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	                // The status name tells receivers why nothing loaded, as set in loadPlaylist,
	                // for example STALE for a file older than the max age or NOT_FOUND.
	                notLoaded.putExtra(EXTRA_STATUS, status.name());
	                notLoaded.putExtra(EXTRA_FILENAME, filename);
	                broadcaster.sendBroadcast(notLoaded);
	            }
                else
                {
    		        // broadcast that the playlist was loaded
    		        Intent loaded = new Intent();
    		        loaded.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
    		        loaded.addCategory(Intent.CATEGORY_DEFAULT);
    		        // The shared playlist is replaced before the broadcast so that receivers
    		        // calling getCurrentPlaylist see the new one; the status stays FRESH as
    		        // loadPlaylist set it.
    		        setCurrentPlaylist(playlist);
    		        loaded.putExtra(EXTRA_FILENAME, filename);
    		        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		        broadcaster.sendBroadcast(loaded);
    		    }
    		    return; // done trying to load the playlist
    		}
            else if ((getActionPrefix() + ACTION_EXPAND).equals(action))
            {
                setStatus(EXPANDING);
                
                String playlistId = null;
                Playlist playlist = getCurrentPlaylist();
                
                if (playlist!=null)
                {
                    playlistId = playlist.id;
                }
                // All four ids are passed straight to getStringArray, so an EXPAND intent has to
                // supply each of them.
                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
                final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_res_id  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename does not, and savePlaylist
                // then ends in ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                if (playlist == null)
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else if (cancelled)
                {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
            		    // Kept in a field so that onStartCommand and onDestroy can cancel it from
            		    // the main thread while expand runs.
            		    expander = new PlaylistExpander(playlist.id, playlist.name);
            		    if (expander != null)
            		    {
	            		    String[] files = resources.getStringArray(files_res_id);
	            		    String[] titles = resources.getStringArray(titles_res_id);
	            		    String[] descriptions = resources.getStringArray(descriptions_res_id);
	            		    String[] track_types = resources.getStringArray(track_types_res_id);
	            		    // Copies the download server, script, storage directory and extension
	            		    // from the source playlist so the expanded playlist uses the same
	            		    // settings.
	            		    expander.streamDownloadServer = playlist.streamDownloadServer;
	            		    expander.streamDownloadScript = playlist.streamDownloadScript;
	            		    expander.storageDir = playlist.storageDir;
	            		    expander.extension = playlist.extension;
	            		    expanded = expander.expand(files, titles, descriptions, track_types).build();
	            	    }
	            	}
	            }
                // Cancellation is checked before the result, so a cancelled expand reports
                // CANCELLED_EXPANDING even when expand returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null)
                {
                    // broadcast that the playlist was expanded
                    setStatus(EXPANDED);
                    // AudioService is handed the playlist as it was before expansion, not the
                    // expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null)
                    {
                    	Intent exp = new Intent();
                    	exp.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
    	                exp.addCategory(Intent.CATEGORY_DEFAULT);
                    	// Swapped in before the broadcast, so receivers reading getCurrentPlaylist
                    	// get the expanded playlist.
                    	setCurrentPlaylist(expanded);
    					exp.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
    	                broadcaster.sendBroadcast(exp);
                    }
                    if (saveAfterExpanding)
                    {
                        // savePlaylist overwrites EXPANDED with SAVING, then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }
                }
                else
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((getActionPrefix() + ACTION_SAVE).equals(action))
            {
                setStatus(SAVING);
                // Saves whatever sharedPlaylist holds; a null playlist or a null or empty filename
                // ends in ERROR_SAVING and an error broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if ((getActionPrefix() + ACTION_CANCEL).equals(action))
            {
                // Got here in response to Service.onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so CANCEL takes effect while the worker is
     * still busy. The intent is still passed to super and queued, and it does nothing when it
     * reaches onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_CANCEL).equals(action))
            {
                // Stays true for the life of this instance, so any later LOAD or EXPAND it handles
                // reports itself as cancelled.
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) 
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private LocalBroadcastManager broadcaster;
    /**
     * These are volatile because the main thread writes them in onStartCommand and onDestroy while
     * the worker thread reads them.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Returns a playlist only when the loader neither fails nor is cancelled and the age is within
     * range; each outcome records its own status. Example: maxAge 86400000 and a timestamp two
     * days old give an age of 172800000, which is greater than maxAge, so the status becomes STALE
     * and null is returned.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Captured before loading so that the time spent reading does not count toward the
                // playlist's age.
                final long nowMillisecs = System.currentTimeMillis();
            	loader.load(this, playlistFilename);
            	// A cancelled read returns null and leaves the status as it was.
            	if (!loader.isCancelled() && !loader.hasFailed())
            	{
	            	// find out how old the playlist is
	            	long ageMillisecs = nowMillisecs - loader.timestamp;
		            	
	            	// if it is too old...
	            	// if maxAgeMillisecs == 0 then we always accept the playlist regardless of age
	            	if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
	            	{
	            		status = STALE;
	            		saveStatus(STATUS_KEY, status);
	            	}
	            	else
	            	{
	            		// else if playlist fresh enough then process it ...
		            	playlist = loader.readPlaylist(this);
		            	status = FRESH;
	            		saveStatus(STATUS_KEY, status);
		            	// AudioService hears about the playlist before onHandleIntent broadcasts
		            	// or stores it.
		            	AudioService.onPlaylistLoaded(playlist);
		            }
	            }
	            else if (loader.hasFailed())
	            {
	            	status = ERROR_LOADING;
	            	saveStatus(STATUS_KEY, status);
	            }
            }
            catch(FileNotFoundException fnf)
            {
                // playlist not found
                status = NOT_FOUND;
                saveStatus(STATUS_KEY, status);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                // Any other read error, as well as a loader that reports hasFailed, ends as
                // ERROR_LOADING.
                status = ERROR_LOADING;
                saveStatus(STATUS_KEY, status);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist; because status is SAVING,
     * onDestroy will not cancel it. Success sets SAVED and broadcasts the filename; a bad argument
     * or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
	    {
	        setStatus(SAVING);

            loader = new PlaylistLoader(playlist);
	        if (loader == null)
	            return;
	        try
            {
                loader.save(this, filename);
	            
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);

	            return;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted value in step; the broadcasts read the field,
     * while the static helpers read the preferences.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after it returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent saved = new Intent();
        saved.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saved);
    }

    /**
     * The status name is always included, while the filename and playlist id are added only when
     * they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent error = new Intent();
        error.setAction(getActionPrefix() + BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(error);
    }
}
