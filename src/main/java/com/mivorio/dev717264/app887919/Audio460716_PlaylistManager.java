/*
 * Runs playlist work on the IntentService worker thread: load a saved playlist, expand the current
 * one from string-array resources, save it, or cancel. Intents are handled one at a time in
 * arrival order. CANCEL is also intercepted in onStartCommand on the main thread, so it acts ahead
 * of queued work. Load and expand share the static currentPlaylist. Every status change goes to
 * the volatile field and to a private SharedPreferences file, so the static readers can query
 * progress without a service instance. Results go out as local broadcasts carrying filename,
 * playlist id or status extras.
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
 * Manages the loading, instantiating, expanding and saving of playlists.
 */
public class Audio460716_PlaylistManager extends IntentService
{
	/**
	 * BASE names the SharedPreferences file that saveStatus writes and readStatus reads. It also
	 * prefixes every action and broadcast, and getActionPrefix returns it with a trailing dot.
	 */
	private static final String PACKAGE = "com.mivorio.dev717264.app887919";
	private static final String BASE = PACKAGE + ".Audio460716.PlaylistManager";
	
    // actions
    private static final String ACTION_LOAD = BASE + ".action.LOAD";
    /**
     * onHandleIntent dispatches on these actions. CANCEL is acted on in onStartCommand, and its
     * queued copy does nothing in onHandleIntent.
     */
    private static final String ACTION_EXPAND = BASE + ".action.EXPAND";
    private static final String ACTION_SAVE = BASE + ".action.SAVE";
    private static final String ACTION_CANCEL = BASE + ".action.CANCEL";

    // extras
    private static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
    /**
     * loadPlaylist skips the age check when this value is zero or negative.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Each of these four ids must name a string array. A missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds status.name() at the moment of sending, so it reflects the last setStatus call.
     */
    private static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = BASE + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BASE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BASE + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BASE + ".broadcast.ERROR";

    // The current playlist, which PlaylistManager maintains.
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, before any intent reaches onHandleIntent or onStartCommand.
     */
    private LocalBroadcastManager broadcastManager;

    // Class for loading existing playlists
    private volatile Playlist.PlaylistLoader loader;

    // Class for expanding new playlists
    private volatile Playlist.PlaylistExpander expander;

    // Current status. This value is written to a private preference file
    // so that it can be read by other guys w/o having access to this thread.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * No shown code sets it back to false, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;           // To prevent later processing if cancelled

    public Audio460716_PlaylistManager()
    {
        // The name is used for the worker thread.
        super("Audio460716_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with max age 0, which turns off the staleness check. The caller still
     * has to pass it to startService.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio460716_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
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
    	// While status is SAVING the loader is left alone. Otherwise a running or pending loader
    	// is cancelled by setting its state directly, and the expander is cancelled through
    	// cancel().
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
	        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
     	}        
        if (expander != null && 
        	(expander.isRunning() || expander.isPending()))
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
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000*60*24*60 = 86,400,000 ms (24 hours). It applies only when
                // the extra is absent; createLoadIntent always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 24 * 60);
                // A null or empty filename gives ERROR_LOADING and an error broadcast instead of a
                // load attempt.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation wins over a successful load: if the flag, the loader, or an
                    // expander left over from an earlier EXPAND is cancelled, the playlist is
                    // dropped and CANCELLED_LOADING is reported.
                    if (cancelled || 
                    		(loader != null && loader.isCancelled()) ||
                    		(expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // currentPlaylist is replaced only on this path, so a failed or stale
                            // load keeps the previous playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // playlist was not loaded
                        Intent broadcast = new Intent();
                        // The status extra is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Taking a snapshot of the static field keeps this run on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null)
                {
                    Playlist playlist = null;
                    final String playlistIdToExpand = playlistToExpand.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the flag. A null filename with
                    // the flag set passes this check, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked before the expander exists, because
                    // onStartCommand can only cancel an expander already stored in the field.
                    if (cancelled)
                    {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistToExpand.id);
                    	return;
                    }
                    else if (playlistToExpand != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            /*  Before expander has been declared, if cancelled, expander will be null */
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Album metadata is copied from the source playlist; only the
                                // track lists come from resources.
                                expander.author = playlistToExpand.author;
                                expander.genre = playlistToExpand.genre;
                                expander.album = playlistToExpand.album;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                // expand() then build() yields a new Playlist, which is not the
                                // object held in currentPlaylist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander discards any playlist it built and reports the id of
                    // the source playlist.
                    if (expander != null && expander.isCancelled())
                    {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistIdToExpand);
                    }
                    else if (playlist != null)
                    {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService receives the source playlist, not the expanded one.
	                    AudioService.onPlaylistExpanded(playlistToExpand);
	                    if (playlist != null)
	                    {
	                        Intent response = new Intent();
	                        response.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        response.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The field is updated before sending, so receivers calling
	                        // getCurrentPlaylist get the expanded playlist.
	                        currentPlaylist = playlist;
	                        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(response);
	                    }
	                    if (saveAfterExpanding)
	                    {
	                        // The save runs on this same worker call, so status goes EXPANDED,
	                        // then SAVING, then SAVED or ERROR_SAVING.
	                        savePlaylist(playlist, filename);
	                    }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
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
                // savePlaylist sets SAVING again when its inputs are valid. It falls through to
                // ERROR_SAVING if currentPlaylist is null or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// cancelled set in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel request is handled here, ahead of any queued intents.
        if (intent != null)
        {
            // This runs on the main thread before the intent is queued, so a CANCEL can stop the
            // load or expand that is currently running.
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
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
                // Stopping lets onDestroy cancel whichever loader or expander is still pending or
                // running.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Only the successful save returns early. A null playlist, an empty or null filename, or an
	 * IOException all end in ERROR_SAVING plus an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && 
			filename != null && !"".equals(filename))
		{
	        setStatus(PlaylistStatus.SAVING);
	        // This replaces the loader field, so later cancellation or onDestroy targets the
	        // saving loader. onDestroy skips it while status is SAVING.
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
	            return;
	        }
	        catch (IOException ioe)
	        {
	            ioe.printStackTrace();
	        }
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    /**
     * Returns a playlist only if the load neither fails nor is cancelled and the timestamp is
     * fresh enough; every other outcome returns null with a status set. Example: with max age
     * 86,400,000 and a timestamp two days old, the age is 172,800,000, which exceeds the limit, so
     * the result is STALE and null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // now is taken before the load, so the time the load takes does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel without a failure leaves status at LOADING. onHandleIntent then sees
                // loader.isCancelled() and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // Error
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // A timestamp in the future gives a negative age, which the next check also
                    // treats as stale when a max age is set.
                    long ageMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                    {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation and
                        // sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass and would otherwise be reported as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


	/**
	 * Every transition goes to both the field, used by broadcasts and onDestroy, and the
	 * preferences, used by the static readers.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
        saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename)
	{
		Intent response = new Intent();
		response.setAction(BROADCAST_PLAYLIST_SAVED);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(response);
	}

	private void saveStatus(final String key, PlaylistStatus status)
    {
        // Uses the same file name and mode as readStatus, under the key "STATUS".
        final SharedPreferences sharedPrefs = getSharedPreferences(BASE, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously before returning, so a readStatus call from
                // another component right afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * @return The current playlist, which may be null.
     */
    static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not an instance field, so they work with no running
	 * service. The value may be left over from an earlier run, because preferences persist.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Stored values always come from
	 * PlaylistStatus.name(), which is what valueOf expects.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(BASE, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Receivers can use this prefix to recognise this manager's actions and broadcasts.
	 */
	public static String getActionPrefix()
	{
		return BASE + ".";
	}

    /**
     * The next EXPAND or SAVE intent works on the playlist set here.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio460716_PlaylistManager.currentPlaylist = playlist;
    }

}
