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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on a single worker thread. CANCEL is
 * handled in onStartCommand on the main thread, so it can reach a job that is already running.
 * Each status change is also written to shared preferences, so readStatus can report progress
 * without a reference to this service.
 */
public class Audio460728_PlaylistManager extends IntentService {
  /**
   * The reference to the last loaded or expanded playlist is statically held in the
   * PlaylistManager.
   */
  private static Playlist loadedPlaylist;
  
  /**
   * These volatile fields are written on the main thread (onStartCommand, onDestroy) and read on
   * the worker thread.
   */
  private volatile PlaylistStatus status;

  private volatile boolean cancelled;
  
  private LocalBroadcastManager localBroadcastManager;

  private volatile Playlist.PlaylistLoader playlistStore;

  private volatile Playlist.PlaylistExpander playlistExpander;
  
  /**
   * Constructor.
   */
  public Audio460728_PlaylistManager() {
    // This name is used for the worker thread.
    super("Audio460728_PlaylistManager");
    // Only the in-memory status is set here. The persisted value is left unchanged until setStatus
    // is called.
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Create an Intent to Load a playlist. In addition to the Intent action, the intent will contain
   * the filename of the playlist and a maximum age of 0, which disables the staleness check.
   *  
   * @param context The activity or service that the resulting load intent will be started from.
   * @param filename The filename of the playlist.
   * @return An intent that can be used to start a load.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.action.LOAD", null,
        context, Audio460728_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check. Without this extra, onHandleIntent falls back
    // to 86400000 ms (24 hours).
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Load a playlist using the PlaylistLoader.
   * 
   * @param filename Filename of the playlist.
   * @param maxAgeMillis Maximum acceptable age of the loaded playlist in milliseconds. If older
   *  than this value, a null playlist will be returned with the status set to STALE.
   * @return The loaded playlist if successful.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    PlaylistStatus failStatus;
    
    // Instantiate the PlaylistLoader
    this.playlistStore = new Playlist.PlaylistLoader();
    if (this.playlistStore == null) return playlist;
    
    try {
      // Load the playlist
      long now = System.currentTimeMillis();
      this.playlistStore.load(this, filename);
      
      if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
        // Cancelled or failed: return null playlist
        if (this.playlistStore.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      } else {
        // Check the playlist isn't stale (if maxAgeMillis isn't greater than 0, no checking needed).
        long age = now - this.playlistStore.timestamp;
        // A negative age means the saved date is later than now, and it is treated as stale.
        // Example: maxAge 86400000 and saved 25 h ago gives age 90000000, which is over the limit,
        // so the status is STALE.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          // Playlist is too old - return null
          setStatus(PlaylistStatus.STALE);
          return playlist;
        } else {
          // Everything's fine - return the loaded playlist
          playlist = this.playlistStore.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          
          // AudioService is told before onHandleIntent stores the playlist statically and
          // broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
      } 
    } catch (FileNotFoundException fnfe) {
      failStatus = PlaylistStatus.NOT_FOUND;
      setStatus(failStatus);
    } catch (IOException e) {
      e.printStackTrace();
      failStatus = PlaylistStatus.ERROR_LOADING;
      setStatus(failStatus);
    }
    
    return playlist;
  }

  /**
   * Immediately read PlaylistStatus.
   *
   * @param context The context to be used for the readStatus operation.
   * @return The previously persisted status.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences prefs = context.getSharedPreferences(
        "com.mivorio.dev717264.app887919.Audio460728.PlaylistManager", Context.MODE_PRIVATE);

    if ((prefs != null) && prefs.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored name is not a current constant.
      // Renaming a PlaylistStatus constant breaks reading values persisted under the old name.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Returns the intent action prefix.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.";
  }

  /**
   * Set the loadedPlaylist reference directly
   */
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }
  
  /**
   * Save the supplied playlist to the specified file.
   * 
   * @param playlist The playlist to be saved
   * @param filename The filename to write the output to.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean success = false;
    
    // A null or empty filename or a null playlist skips writing and falls through to ERROR_SAVING.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistLoader(playlist);
      if (this.playlistStore == null) return;
      
      try {
        // Write the playlist to a file
        this.playlistStore.save(this, filename);
        success = true;
      } catch (IOException e) {
        // Any IOException will activate the error handling below
        e.printStackTrace();
      }
    }
    
    if (success) {
      setStatus(PlaylistStatus.SAVED);
      
      // Broadcast the correct action
      broadcastPlaylistSaved(filename);
    } else {
      // Set the status to ERROR
      setStatus(PlaylistStatus.ERROR_SAVING);
      
      broadcastError(filename, null);
    }
  }
  
  /**
   * Immediately persist PlaylistStatus and then update the localStatus field.
   * 
   * @param status The new PlaylistStatus enum value to be persisted.
   */
  private void setStatus(PlaylistStatus status) {
    // Update status variable
    this.status = status;
    
    // Persist the latest status
    persistStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Immediately persist PlaylistStatus.
   * 
   * @param key The preference key representing the new value to be persisted.
   * @param status The new PlaylistStatus enum value to be persisted.
   */
  private void persistStatus(String key, PlaylistStatus status) {
    final SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev717264.app887919.Audio460728.PlaylistManager", Context.MODE_PRIVATE);
    
    if (prefs != null) {
      // Persist the new value
      final SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously on the calling thread. readStatus sees the new value once
        // setStatus returns.
        editor.commit();
      }
    }
  }
  
  /**
   * Broadcast an ERROR status update along with the filename and/or playlist ID.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status field. Callers set the failure status before calling this.
    broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Get a reference to the playlist previously loaded or modified by PlaylistManager
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  /**
   * Calls readStatus() and then returns true if the return value is EXPANDING, otherwise false.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Calls readStatus() and then returns true if the return value is LOADING or EXPANDING, otherwise 
   * false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    // This reads the persisted value, which keeps the last status set until the next setStatus
    // call.
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
  }
  
  /**
   * Calls readStatus() and then returns true if the return value is SAVING or EXPANDING, otherwise 
   * false.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
  }
  
  /**
   * Called when the service is created.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    // Get local broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is left to finish. Only a running or pending load, and any expansion, are
    // cancelled on destroy.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
        // Notify the loading thread to stop
        this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
      this.playlistExpander.cancel();
    }
    
    super.onDestroy();
  }

  /**
   * Handles each queued intent on the worker thread.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms (24 hours) applies only when the extra is absent.
        final long maxAge = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // Load the playlist using the PlaylistLoader
          Playlist playlist = loadPlaylist(filename, maxAge);

          // Update loading status and broadcast intent accordingly
          if (this.cancelled) {
            // Cancelled via the CANCEL action, status is set to CANCELLED_LOADING
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if ((this.playlistStore != null && this.playlistStore.isCancelled())
                  || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            // After cancelling the loader or expander, status is set to CANCELLED_LOADING
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              // Broadcast intent and keep static reference
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static reference is set before the broadcast, so receivers calling
              // getLoadedPlaylist get this playlist.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // If loading fails, broadcast the failure along with the current status
            // to be handled in the UI
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if ("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.action.EXPAND".equals(action)) {
        // Parse the Intent to get any initialisation variables
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND always works on the statically held playlist, not on anything in the intent.
        Playlist playlist = loadedPlaylist;

        if (playlist != null) {
          final String playlistId = playlist.id;
          
          // Array resource and flags with defaults
          final int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
          // A null filename passes this test. savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename)
              && intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;
          
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources res = getResources();
            
            if (res != null) {
              // Create an instance of PlaylistExpander
              this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
  
              if (this.playlistExpander != null) {
                // Get string resources
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
  
                // Copy the playlist's settings to the PlaylistExpander
                this.playlistExpander.author = playlist.author;
                this.playlistExpander.description = playlist.description;
                this.playlistExpander.imageUrl = playlist.imageUrl;
                this.playlistExpander.genre = playlist.genre;
  
                // Expand the playlist
                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // Cancellation is checked before the result, so an expansion cancelled mid-way is not
          // published.
          if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            // After cancelling the expander, status is set to CANCELLED_EXPANDING
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            // Return the correct status
            setStatus(PlaylistStatus.EXPANDED);
            
            // Notify AudioService with the playlist that was expanded
            AudioService.onPlaylistExpanded(playlist);
            
            if (expandedPlaylist != null) {
              // Broadcast intent and keep reference
              final Intent broadcastIntent = new Intent(); 
              broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static reference is replaced before the broadcast, so receivers read the
              // expanded playlist.
              loadedPlaylist = expandedPlaylist;
              broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            
            // Saving happens after the EXPANDED broadcast. Status then moves on to SAVING and then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            // If expanding fails, broadcast the corresponding action to be handled in the UI
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {  // playlist is null
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.action.SAVE".equals(action)) {
        // Parse the Intent to get the filename
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME"));
      } else if ("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.action.CANCEL".equals(action)) {
        // Don't need to do anything - it's handled in onStartCommand
      }
    }
  }
  
  /**
   * Called for each start request; handles CANCEL immediately.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancel a LOAD or EXPAND
        this.cancelled = true;
        if (this.playlistStore != null) {
          this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null) {
          this.playlistExpander.cancel();
        }
        // Stopping the service runs onDestroy, which cancels the running load or expansion.
        // Intents still queued are not handled.
        stopSelf();
      }
    }

    // super queues the intent for onHandleIntent. CANCEL is queued too, but does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }
}
