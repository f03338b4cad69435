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
 * This background service loads/saves/expands playlists
 */
public class Audio460596_PlaylistManager extends IntentService
{
  /**
   * All action and broadcast strings start with this prefix. The EXTRA_ keys below do not, because
   * they use a different package path.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460596.PlaylistManager.";

  private static final String ACTION_LOAD   = "com.mivorio.dev717264.app887919.Audio460596.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460596.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE   = "com.mivorio.dev717264.app887919.Audio460596.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460596.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev717264.app887919.Audio460596.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev717264.app887919.Audio460596.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev717264.app887919.Audio460596.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR               = "com.mivorio.dev717264.app887919.Audio460596.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME              = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS     = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS                = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID           = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID          = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID         = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Name of the preferences file that holds the status. Other components read it through
   * readStatus() without needing this service instance.
   */
  private static final String PREFS_ID = "com.mivorio.dev717264.app887919.Audio460596.PlaylistManager";

  // One day
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Static so the loaded or expanded playlist outlives this service, which stops itself once its
   * queue is empty.
   */
  private static Playlist sPlaylist;

  /**
   * Volatile because the worker thread writes it and onDestroy() reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private static final String KEY_STATUS       = "STATUS";

  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because onStartCommand() and onDestroy() cancel it from the main thread while
   * onHandleIntent() uses it on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true, so every later LOAD or EXPAND handled by this same instance also
   * reports cancellation.
   */
  private volatile boolean cancelled;

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Create intent to load named playlist
   * @param context the context within which the intent will be used
   * @param filename the name of the playlist to load
   * @return the intent 
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio460596_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the age check in loadPlaylist(). The one-day default applies only
    // when this extra is absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // ===========================================================================
  //   - I N S T A N C E   H E L P E R S

  /**
   * Load named playlist on background thread
   * @param filename the name of the playlist to load
   * @param maxAgeMillis the maximum allowed age of the playlist
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    PlaylistStatus playlistStatus;

    // Stored in the field so a cancel or onDestroy() reaches the loader that is currently running.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before open(), so the time spent opening does not count toward the age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // Example: a timestamp 3,600,000 ms old passes the one-day limit of 86,400,000. A
          // timestamp in the future gives a negative age and counts as STALE.
          long age = now - loader.timestamp;
          if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
          {
            // If the loader ends cancelled or failed without throwing, this is skipped. The result
            // is null; a cancel leaves the status at LOADING and a failure sets ERROR_LOADING.
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      
      catch (FileNotFoundException e)
      {
        // This catch must stay before IOException, because FileNotFoundException is a subclass of
        // it.
        playlistStatus = PlaylistStatus.NOT_FOUND;
        setStatus(playlistStatus);
      }
      
      catch (IOException e)
      {
        e.printStackTrace();
        playlistStatus = PlaylistStatus.ERROR_LOADING;
        setStatus(playlistStatus);
      }
    }
    
    return playlist;
  }
  
  /**
   * Save given playlist on background thread
   * @param filename the name of the saved playlist
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean error = false;

    // A null playlist or an empty filename skips SAVING and ends in ERROR_SAVING.
    if (playlist == null || filename == null || filename.equals(""))
      error = true;
    else
    {
      setStatus(PlaylistStatus.SAVING);
      
      // Keeping status SAVING while this loader runs stops onDestroy() from cancelling it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          
          // We have successfully saved the playlist, so notify any active listeners
          broadcastPlaylistSaved(filename);
        }
        
        catch (IOException e)
        {
          e.printStackTrace();
          error = true;
        }
      }
    }
    
    if (error)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);

      // The filename may be null here. broadcastError() then leaves out the extra.
      broadcastError(filename, null);
    }
  }
  
  // ===========================================================================
  //   - S T A T I C   H E L P E R S

  /**
   * Read status from shared preferences
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS))
    {
      // Retrieve the data
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Write status to shared preferences
   */
  private void writeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // Modify the data
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit() writes synchronously, so the status is stored before any broadcast that follows
        // setStatus().
        editor.commit();
      }
    }
  }

  /**
   * Set status in memory and in shared preferences so that other activities and
   * services can also access it
   */
  private void setStatus(PlaylistStatus status)
  {
    // Save to memory
    this.status = status;

    // Write through to shared preferences
    writeStatus(KEY_STATUS, status);
  }

  static Playlist getPlaylist()
  {
    return sPlaylist;
  }

  /**
   * Set playlist on static variable
   */
  static void setPlaylist(Playlist playlist)
  {
    sPlaylist = playlist;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING counts as loading here and also in isSavingOrExpanding(), so EXPANDING makes all
    // three checks true.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }
  
  // ===========================================================================
  //   - I N T E N T   S E R V I C E   I M P L E M E N T A T I O N

  /**
   * Constructor
   */
  public Audio460596_PlaylistManager()
  {
    super("Audio460596_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // Get a reference to the local broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. Only loads are marked cancelled.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null && (loader.isRunning() || loader.isPending()))
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the single worker thread, one intent at a time.
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Load a playlist
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        // Try to load playlist if we have a filename to load
        Playlist playlist = null;
        // An empty filename reports ERROR_LOADING without creating a loader.
        if (filename == null || filename.equals(""))
        {
          // No filename so set error status
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          // We have a filename, so try to load playlist
          playlist = loadPlaylist(filename, maxAgeMillis);

          // Make sure neither this service nor the loader/expander was cancelled
          if (cancelled || 
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled()))
          {
            // We were cancelled midstream so set cancelled status
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            Intent broadcast;
            // A null result covers not found, stale, I/O error or a failed loader. EXTRA_STATUS
            // lets receivers tell them apart.
            if (playlist == null)
            {
              broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              
              broadcastManager.sendBroadcast(broadcast);
            }
            else
            {
              if (playlist != null)
              {
                // We have loaded a playlist so notify any active listeners
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Set only on success, so a failed load keeps the previous static playlist.
                setPlaylist(playlist);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                
                broadcastManager.sendBroadcast(broadcast);             
              }
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expands whatever playlist the last successful load or expand stored.
        final Playlist playlist = getPlaylist();
        
        if (playlist == null)
        {
          // Nothing to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          String playlistId = null;
          Playlist expandedPlaylist = null;
          if (playlist != null)
            playlistId = playlist.id;

          // Resource ids of the arrays to expand the playlist with
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);  //NTS: no meaningful defaults
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);  //NTS: no meaningful defaults
          final int descNamesResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);  //NTS: no meaningful defaults
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);  //NTS: no meaningful defaults
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // A null filename still passes this check. The later save then ends in ERROR_SAVING.
          if (!"".equals(filename))
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          if (cancelled)
          {
            //  => CANCELLED_EXPANDING
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          
          else if (playlist != null)
          {
            final Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field before expanding so that onStartCommand() and onDestroy() can
              // cancel it.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null)
              {
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                
                files = resources.getStringArray(filesResId);
                titles = resources.getStringArray(titlesResId);
                descriptions = resources.getStringArray(descNamesResId);
                trackTypes = resources.getStringArray(trackTypesResId);
    
                // Playlist-level metadata is carried over from the source playlist.
                expander.album = playlist.album;
                expander.imageUrl = playlist.imageUrl;
                expander.author = playlist.author;
                expander.genre = playlist.genre;

                // Expansion runs synchronously on this worker thread.
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // Check children to see if they were interrupted
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }

          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            
            // We have successfully expanded the playlist
            if (expandedPlaylist != null)
            {
              // We have expanded a playlist so notify any active listeners
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              
              // Stored before the broadcast, so receivers that call getPlaylist() get the expanded
              // version.
              setPlaylist(expandedPlaylist);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              
              broadcastManager.sendBroadcast(broadcast);             
            }
              
            // Save the expanded playlist if requested
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }

          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = getPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        // Saves the current static playlist. If none has been loaded, this ends in ERROR_SAVING.
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // No need to do anything here because there is no actual processing associated
        // with this intent.  Instead we monitor it in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel reaches work that
    // onHandleIntent() is still doing.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      // Cancel any ongoing operations
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      
      if (expander != null)
        expander.cancel();
      
      // stopSelf() without a start id stops the service even with intents still queued.
      // onDestroy() then cancels the running loader or expander.
      stopSelf();
    }
    
    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastError(String filename, String playlistId)
  {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read when the broadcast is sent, so callers must call setStatus() first.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcast.putExtra(Audio460596_PlaylistManager.EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcast);             
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    // We have successfully saved the playlist, so notify any active listeners
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    
    broadcastManager.sendBroadcast(broadcast);             
  }
}
