/*
 * Runs playlist work on a background worker thread: it loads a saved playlist, expands the loaded
 * one with tracks from string-array resources, and saves it back to a file, with the intent's
 * action choosing the step. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences. That way, static helpers such as readStatus can report progress to
 * other components that hold no reference to the service. Outcomes go out as local broadcasts
 * carrying the filename, playlist id or status name. The static loadedPlaylist links the steps: a
 * load stores it, an expand reads and replaces it, and a save writes it. Cancel requests are
 * handled in onStartCommand on the main thread, ahead of the queued work.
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

public class Audio460694_PlaylistManager extends IntentService
{
   // Action prefix
   private static final String ACTION_PREFIX = getActionPrefix();

   // Broadcast actions
   private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
   private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

   // Actions
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   /**
    * No work is done for cancel on the worker thread; onStartCommand acts on it before the intent
    * reaches the queue.
    */
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   // Extras
   private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
   /**
    * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so receivers can turn it
    * back into the enum with valueOf.
    */
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

   /**
    * Resource ids of four string arrays read during EXPAND; each is fetched with getIntExtra,
    * which yields 0 when the extra is absent.
    */
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   /**
    * Read as a long; zero or a negative value turns off the age check in loadPlaylist.
    */
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   /**
    * Only honoured when the intent also carries a non-empty filename.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   // Shared preferences holding the status
   private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460694.PlaylistManager";
   private static final String STATUS_KEY = "STATUS";

   // Default maximum age of a saved playlist
   private static final long MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;

   /**
    * Replaced on every load and save; written on the worker thread but read from the main thread
    * in onStartCommand and onDestroy, hence volatile, and its state can be set to CANCELLED from
    * there.
    */
   private volatile Playlist.PlaylistLoader fileStore;
   /**
    * Created per expansion on the worker thread and cancelled from the main thread, so it is
    * volatile like fileStore.
    */
   private volatile Playlist.PlaylistExpander expander;

   // Maintain current status of playlist
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   private LocalBroadcastManager broadcastManager;
   /**
    * Set from the main thread by a cancel request and read by the worker after a load and before
    * an expansion.
    */
   private volatile boolean cancelled;
   /**
    * Static, so the playlist outlives one service instance and is shared across queued intents and
    * callers of getLoadedPlaylist and setLoadedPlaylist, with no synchronization.
    */
   private static Playlist loadedPlaylist;

   public Audio460694_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super("Audio460694_PlaylistManager");
   }

   // Create load intent
   static Intent createLoadIntent(Context packageContext, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio460694_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // Zero disables the staleness check, so a load started this way accepts a saved copy of any
      // age; an intent lacking this extra gets the one-day default instead.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
      return intent;
   }

   // Load Playlist - may be from saved copy if available and still valid
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;

      fileStore = new Playlist.PlaylistLoader();
      if (fileStore != null)
      {
         try
         {
            // Taken before the load so the age is measured from when the request began rather than
            // after the file was read.
            long now = System.currentTimeMillis();
            fileStore.load(this, filename);
            // If the store was cancelled, the status is left as set by the caller and null is
            // returned. A failed store sets ERROR_LOADING.
            if (!fileStore.isCancelled() && !fileStore.hasFailed())
            {
               // Example with the one-day default of 86,400,000 ms: a copy saved two days ago
               // gives an age of 172,800,000, which exceeds the limit, so the status becomes STALE
               // and null is returned; a negative age, meaning a timestamp later than now, is
               // treated as stale too.
               long age = now - fileStore.timestamp;
               if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
               {
                  // Saved copy is too old to use
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  // Use saved copy
                  playlist = fileStore.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService hears about the playlist only on this path; stale, missing,
                  // failed or cancelled loads never reach it.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (fileStore.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // A missing file is reported apart from other I/O failures, so callers can tell
            // NOT_FOUND from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      // Null when the copy was stale, missing or unreadable or the store was cancelled; the caller
      // tells these apart through the status and the cancel flags.
      return playlist;
   }

   // Read playlist status
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      // Returned unchanged when no status has been stored yet.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
      if (settings != null)
      {
         if (settings.contains(STATUS_KEY))
         {
            String statusName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a constant name;
            // the getString default is never used, because contains was checked first.
            status = PlaylistStatus.valueOf(statusName);
         }
      }
      return status;
   }

   // Get action prefix
   public static String getActionPrefix()
   {
      return "com.mivorio.dev717264.app887919.Audio460694.PlaylistManager.";
   }

   // Set loaded playlist
   static void setLoadedPlaylist(Playlist playlist)
   {
      // Lets other classes supply the playlist that a later EXPAND or SAVE intent will use.
      loadedPlaylist = playlist;
   }

   // Save playlist to file
   private void savePlaylist(Playlist sourcePlaylist, String filename)
   {
      // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
      // broadcast.
      if (sourcePlaylist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         fileStore = new Playlist.PlaylistLoader(sourcePlaylist);
         if (fileStore != null)
         {
            try
            {
               fileStore.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
               // Returning here keeps a successful save from falling through to the error path
               // below.
               return; // Completed successfully
            }
            catch (IOException e)
            {
               // The exception is only logged; control continues to the shared ERROR_SAVING path.
               e.printStackTrace();
            }
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      // The error broadcast reads the status field, so it has to follow setStatus to carry
      // ERROR_SAVING.
      broadcastError(filename, null);
   }

   private void setStatus(PlaylistStatus newStatus)
   {
      // Updating the field and the preference together keeps the in-process check in onDestroy and
      // the readers using readStatus in agreement.
      status = newStatus;
      putStatus(STATUS_KEY, newStatus);
   }

   // Broadcast playlist saved
   private void broadcastPlaylistSaved(String filename)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      // Depends on broadcastManager from onCreate, which IntentService runs before any intent is
      // handled.
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   private void putStatus(String name, PlaylistStatus status)
   {
      SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            editor.putString(name, status.name());
            // commit writes synchronously, and its success flag is ignored; every setStatus call
            // comes from the worker-thread path, so the main thread is not blocked.
            editor.commit();
         }
      }
   }

   // Broadcast error
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status name comes from the field, so callers set the failure status before calling
      // this.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }

   // Check if still expanding
   static boolean isExpanding(ContextWrapper context)
   {
      return(readStatus(context) == PlaylistStatus.EXPANDING);
   }

   // Check if still loading or expanding
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * Like the helpers above, this reads the persisted value, so it reflects the latest setStatus
    * even when called from a component with no reference to the service.
    */
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Obtained here because every broadcast path relies on it, and onCreate runs before
      // onStartCommand and onHandleIntent.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Cancel in-progress work if possible
      if (status != PlaylistStatus.SAVING && fileStore != null &&
         (fileStore.isRunning() || fileStore.isPending()))
      {
         // A save in progress is left alone so the file being written is not cut short; only a
         // running or pending load is marked cancelled.
         fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isRunning() || expander.isPending()))
      {
         // An expansion is cancelled whether or not a save is in progress.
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
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit defaults to one day, 86,400,000 ms; createLoadIntent
            // always supplies 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
            if (filename != null && !"".equals(filename))
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Cancellation is checked before the result, so a cancelled load reports
               // CANCELLED_LOADING even if a playlist came back; the expander test also matches a
               // cancel that hit an earlier expansion.
               if (cancelled ||
                  (fileStore != null && fileStore.isCancelled()) ||
                  (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  // Broadcast load completed successfully
                  if (playlist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static field is set before the broadcast goes out, so a receiver can
                     // call getLoadedPlaylist straight away.
                     loadedPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  // Broadcast load failed
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
            else
            {
               // A missing or empty filename counts as a load error without touching storage.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied into a local so that a concurrent setLoadedPlaylist cannot swap the playlist
            // during the expansion.
            Playlist originalPlaylist = loadedPlaylist;
            if (originalPlaylist != null)
            {
               String originalPlaylistId = originalPlaylist.id;
               Playlist expandedPlaylist = null;
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test, since equals on the literal returns false for
               // null; savePlaylist then rejects it with ERROR_SAVING.
               boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
               // Checked before any resources are read, so a cancel that arrived earlier aborts
               // with CANCELLED_EXPANDING.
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
                        // Each id must name a string array; getStringArray throws
                        // Resources.NotFoundException for an id that does not.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The expanded playlist takes its id, name and descriptive fields from the
                        // original.
                        expander.description = originalPlaylist.description;
                        expander.author = originalPlaylist.author;
                        expander.imageUrl = originalPlaylist.imageUrl;
                        expander.link = originalPlaylist.link;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // As on the load path, cancellation takes precedence over a built result.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, originalPlaylistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(originalPlaylist);
                  // Broadcast expansion completed
                  if (expandedPlaylist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the shared one, so a later SAVE writes the
                     // expanded version.
                     loadedPlaylist = expandedPlaylist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  // Saving runs after the expanded broadcast on the same worker thread and moves
                  // the status on to SAVING, then SAVED or ERROR_SAVING.
                  if (save)
                  {
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, originalPlaylistId);
               }
            }
            else
            {
               // No playlist is loaded, so there is nothing to expand, and neither a filename nor
               // an id is available for the error broadcast.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again itself and writes whatever loadedPlaylist holds at
            // this moment.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation handled directly in onStartCommand()
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            // Runs on the main thread as soon as the request arrives, while the worker may still
            // be inside a load or an expansion; these flags are what that work checks.
            cancelled = true;
            if (fileStore != null)
            {
               fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            // stopSelf ends the service, which leads to onDestroy and its own cancel checks.
            stopSelf();
         }
      }
      
      // The cancel intent is still passed on and queued, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
