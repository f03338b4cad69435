/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a
 * saved playlist and checks its age, EXPAND builds a new playlist from four resource string
 * arrays, and SAVE writes the current playlist. The resulting playlist lives in a static field, so
 * EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. Every status change goes
 * through setStatus, which also commits it to shared preferences so the static isLoading,
 * isExpanding and isBusy helpers can read it from any context.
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

public class Audio460614_PlaylistManager extends IntentService
{
   /**
    * LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL is acted on in onStartCommand; it
    * is still queued afterwards, but no onHandleIntent branch matches it.
    */
   protected static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460614.PlaylistManager.action.LOAD";
   protected static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460614.PlaylistManager.action.EXPAND";
   protected static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460614.PlaylistManager.action.SAVE";
   protected static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460614.PlaylistManager.action.CANCEL";

   protected static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
   /**
    * EXPAND reads these four ids with a default of 0 and passes them straight to getStringArray,
    * so callers must supply all four.
    */
   protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
   protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
   protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
   protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
   protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   protected static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

   /**
    * Sent only through LocalBroadcastManager, so they reach receivers in this process only. Each
    * one carries CATEGORY_DEFAULT.
    */
   protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460614.PlaylistManager.broadcast.PLAYLIST_LOADED";
   protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460614.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460614.PlaylistManager.broadcast.PLAYLIST_SAVED";
   protected static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460614.PlaylistManager.broadcast.ERROR";

   /**
    * This preferences file holds only the STATUS key. getPrefsName returns the name with a
    * trailing dot, while readStatus and saveStatusPref use it without one.
    */
   protected static final String PLAYLIST_MANAGER_PREFSNAME = "com.mivorio.dev717264.app887919.Audio460614.PlaylistManager";
   protected static final String PREFS_STATUS = "STATUS";

   /**
    * Static, so the playlist outlives each service instance; the IntentService stops once its
    * queue is empty and is created again for the next intent.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onStartCommand and onDestroy cancel these on the main thread while the
    * worker thread runs them.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by CANCEL and never reset, so any later LOAD or EXPAND handled by the same instance
    * also reports a cancelled status.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   // Yields interim status like SAVING.
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   public static String getPrefsName() { return PLAYLIST_MANAGER_PREFSNAME + "."; }

   public Audio460614_PlaylistManager()
   {
      super("Audio460614_PlaylistManager");
   }

   /**
    * Returns UNKNOWN when no status is stored. Otherwise the stored name is parsed with valueOf,
    * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
    */
   static PlaylistStatus readStatus(ContextWrapper runtimeContext)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = runtimeContext.getSharedPreferences(PLAYLIST_MANAGER_PREFSNAME, MODE_PRIVATE);
      if(prefs != null)
      {
         if(prefs.contains(PREFS_STATUS))
         {
            String s = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(PlaylistStatus.class, s);
         }
      }
      return status;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast helper uses broadcastManager; onCreate runs before any onHandleIntent, so
      // it is set by the time they need it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio460614_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A maximum age of 0 makes loadPlaylist accept a saved copy of any age. An intent that lacks
      // this extra gets the one-day default in onHandleIntent instead.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns null unless the saved copy is fresh enough. If the loader is cancelled, the status
    * stays as it was, usually LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      // Kept in the field rather than a local so that CANCEL and onDestroy can mark it cancelled
      // while load runs. savePlaylist later replaces it.
      loader = new Playlist.PlaylistLoader();
      if(loader != null)
      {
         try
         {
            long binSaveTimestamp;
            long now = System.currentTimeMillis();

            loader.load(this, filename);
            if(loader.isCancelled() || loader.hasFailed())
            {
               // Nothing to return when the load was cancelled or failed.
               if(loader.hasFailed())
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
            }
            else
            {
               // With maxAgeMillisecs 86,400,000 (one day), a copy saved 3,600,000 ms ago has age
               // 3,600,000 and is FRESH, and one saved two days ago is STALE. A timestamp later
               // than now gives a negative age, which counts as STALE unless the maximum age is 0
               // or less.
               binSaveTimestamp = loader.timestamp;
               long age = now - binSaveTimestamp;
               // A non-positive maximum age means the saved playlist never goes stale.
               if((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
               {
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before onHandleIntent sets the current playlist and sends
                  // PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch(FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   @Override
   public void onDestroy()
   {
      // Cancel any work that is still in progress, unless a save is under way.
      if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      // The expander is stopped through cancel(), whereas the loader has its state set directly.
      if((expander != null) && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if(intent != null)
      {
         final String action = intent.getAction();
         if(ACTION_LOAD.equals(action))
         {
            Playlist playlist;
            // LOADING is set before the read starts, so isLoading reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L * 60L * 60L * 24L /*1 d*/));
            if((filename != null) && !"".equals(filename))
            {
               playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Cancellation is checked first. It also counts an expander left cancelled by an
               // earlier EXPAND in the same instance.
               if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  // loadPlaylist returns a playlist only in the FRESH case.
                  if(playlist != null)
                  {
                     if(playlist != null)
                     {
                        Intent notification = new Intent();
                        notification.setAction(BROADCAST_PLAYLIST_LOADED);
                        notification.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers can fetch it
                        // with getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        notification.putExtra(EXTRA_FILENAME, filename);
                        notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(notification);
                     }
                  }
                  else
                  {
                     Intent notification = new Intent();
                     notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     notification.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status tells receivers why nothing was loaded: STALE, NOT_FOUND
                     // or ERROR_LOADING.
                     notification.putExtra(EXTRA_STATUS, status.name());
                     notification.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(notification);
                  }
               }
            }
            else
            {
               // A null or empty filename gives ERROR_LOADING. With null, broadcastError leaves
               // EXTRA_FILENAME out.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if(ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p0 = Audio460614_PlaylistManager.getCurrentPlaylist();
            String playlistId = null;
            Playlist newPlaylist = null;
            boolean save = false;
            // getStringExtra can replace this with null. In that case save is still true when the
            // flag is set, and savePlaylist then rejects the null name with ERROR_SAVING.
            String filename = "";
            if(p0 != null)
            {
               playlistId = p0.id;
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = intent.getStringExtra(EXTRA_FILENAME);
               save = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
               // A CANCEL that arrives before the expansion starts ends the job here, before any
               // resources are read.
               if(cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, p0.id);
                  return;
               }
               else if(p0 != null)
               {
                  final Resources resources = getResources();
                  if(resources != null)
                  {
                     // The expander carries over id, name, author, year, album and imageUrl from
                     // p0. The four arrays are passed in the order files, titles, descriptions,
                     // track types.
                     expander = new Playlist.PlaylistExpander(p0.id, p0.name);
                     if(expander != null)
                     {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(typesResId);
                        expander.author = p0.author;
                        expander.year = p0.year;
                        expander.album = p0.album;
                        expander.imageUrl = p0.imageUrl;
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               
               // This catches a cancel that arrived while expand was running.
               if((expander != null) && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if(newPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told with p0, before setCurrentPlaylist swaps in newPlaylist.
                  AudioService.onPlaylistExpanded(p0);
                  if(newPlaylist != null)
                  {
                     Intent notification = new Intent();
                     notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     notification.addCategory(Intent.CATEGORY_DEFAULT);
                     setCurrentPlaylist(newPlaylist);
                     notification.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     broadcastManager.sendBroadcast(notification);
                  }
                  // The save runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING,
                  // then SAVED or ERROR_SAVING, and receivers get PLAYLIST_EXPANDED before the
                  // save result.
                  if(save)
                  {
                     savePlaylist(newPlaylist, filename);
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
               // There is no current playlist, so playlistId is null and the error broadcast
               // carries no EXTRA_PLAYLIST_ID.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if(ACTION_SAVE.equals(action))
         {
            // While the status is SAVING, onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audio460614_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // CANCEL is handled here, on the main thread, because onHandleIntent runs queued intents one
      // at a time and would only reach it after the current job. stopSelf leads to onDestroy,
      // which cancels whatever is still pending or running.
      if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if(loader != null)
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         if(expander != null)
            expander.cancel();
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * On success it returns early after SAVED and the PLAYLIST_SAVED broadcast. A null playlist, a
    * null or empty filename, or an IOException all fall through to ERROR_SAVING and an ERROR
    * broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if((playlist != null) && (filename != null) && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // A new loader wrapping the playlist does the write. It replaces any loader left from
         // LOAD, so a later CANCEL targets this save.
         loader = new Playlist.PlaylistLoader(playlist);
         if(loader == null)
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
         catch(IOException e)
         {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * EXTRA_STATUS is read from the status field, so callers must call setStatus first; every
    * caller does.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent notification = new Intent();
      notification.setAction(BROADCAST_ERROR);
      notification.addCategory(Intent.CATEGORY_DEFAULT);
      notification.putExtra(EXTRA_STATUS, status.name());
      if(filename != null)
         notification.putExtra(EXTRA_FILENAME, filename);
      if(playlistId != null)
         notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(notification);
   }

   private void broadcastSaved(String filename)
   {
      Intent notification = new Intent();
      notification.setAction(BROADCAST_PLAYLIST_SAVED);
      notification.addCategory(Intent.CATEGORY_DEFAULT);
      notification.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(notification);
   }

   /**
    * The field is updated before the preference. commit writes synchronously, so readStatus sees
    * the new value once this returns.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      saveStatusPref(PREFS_STATUS, status);
   }

   private void saveStatusPref(String name, PlaylistStatus status)
   {
      SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFSNAME, MODE_PRIVATE);
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString(name, status.name());
            editor.commit();
         }
      }
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * These helpers read the persisted status, not the field, so they work without a service
    * instance. A status such as LOADING stays stored after the service stops until the next
    * setStatus.
    */
   static boolean isExpanding(ContextWrapper runtimeContext)
   {
      PlaylistStatus status = readStatus(runtimeContext);
      return ( status == PlaylistStatus.EXPANDING );
   }

   static boolean isLoading(ContextWrapper runtimeContext)
   {
      PlaylistStatus status = readStatus(runtimeContext);
      // EXPANDING counts as loading as well.
      return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
   }

   static boolean isBusy(ContextWrapper runtimeContext)
   {
      PlaylistStatus status = readStatus(runtimeContext);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }
}
