/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome through local broadcasts. The current playlist is held in the static
 * sharedPlaylist. A load or setSharedPlaylist has to set it before an expand or a save, because
 * both work on it. Each step writes a PlaylistStatus both to a field and to private
 * SharedPreferences, so readStatus and the isLoading/isSaving/isExpanding checks work without a
 * running service. A cancel intent is handled in onStartCommand on the main thread, which sets
 * flags on the loader and expander that the worker thread checks.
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

/***  An IntentService that loads, expands & saves playlists on a background thread.
  *
  *   The current playlist is shared through a class static variable.
  *   The status is kept in shared preferences. Notification of status & event
  *      changes is handled via Intent broadcasts using LocalBroadcastManager.
  *
 **/
public class Audio460643_PlaylistManager extends IntentService {

   /**
    * Key for the status enum's name in the PREFS_NAME preferences file; readStatus and
    * writeStatusPref both use it.
    */
   private final static String STATUS = "STATUS";
   
   private final static String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
   
   private final static String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager";
   
   /**
    * Loader for the current load or save, kept in a field so onStartCommand and onDestroy on the
    * main thread can mark it cancelled while the worker thread uses it; volatile so the worker
    * sees that change.
    */
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Expander for the current expand request, cancelled from the main thread the same way as the
    * loader.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static, so it outlives any one service instance; successful loads and expansions replace it,
    * and expand and save read it.
    */
   private static Playlist sharedPlaylist;
   /**
    * Set by a cancel intent; onHandleIntent checks it after a load and before an expansion starts.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * In-memory copy of the last status written; broadcasts put its name in EXTRA_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /*package*/ final static String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.action.LOAD";

   /*package*/ final static String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.action.EXPAND";
   
   /*package*/ final static String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.action.SAVE";
   
   /*package*/ final static String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.action.CANCEL";
   
   /**
    * Built from getPrefix(), so every broadcast action shares one namespace, e.g. ACTION_ERROR is
    * the prefix followed by "broadcast.ERROR".
    */
   private final static String BROADCAST_PREFIX = getPrefix() + "broadcast.";
   
   /*package*/ final static String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
   
   /*package*/ final static String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";

   /*package*/ final static String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";

   /*package*/ final static String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
   
   /*package*/ final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   
   /*package*/ final static String ACTION_ERROR = BROADCAST_PREFIX+"ERROR";
   
   private final static String FILENAME = "FILENAME";
   
   
   /**
    * Carries the playlist file name in request intents and in the loaded, not-loaded, saved and
    * error broadcasts.
    */
   final static String EXTRA_FILENAME = EXTRA_PREFIX + FILENAME;
   
   /*package*/ final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   
   /*package*/ final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   
   /*package*/ final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   
   /*package*/ final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   
   /*package*/ final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   
   /*package*/ final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   
   /*package*/ final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   
   
   
   
   /**
     Factory method to make the intent that loads a playlist.
     Convenience method for creating an intent with the correct extras.
   **/
   /*package*/ static Intent buildLoadIntent(Context context, String filename) {
      // The explicit component class sends the intent to this service, where onHandleIntent
      // dispatches on ACTION_LOAD.
      Intent intent = new Intent(ACTION_LOAD, null, context,
              Audio460643_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A maximum age of zero turns off the age check in loadPlaylist; without this extra,
      // onHandleIntent would use its one-day default.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   
   /** Worker method to load a playlist from the given file. **/
   private Playlist loadPlaylist(String filename,long maxAgeMillis) {
       // Stays null unless the file loads, is not cancelled and passes the age check;
       // onHandleIntent treats null as not loaded.
       Playlist _playlist = null;
       long age;
       long now;
       
       // Kept in the field, not a local, so a cancel arriving through onStartCommand can mark this
       // loader while load() runs.
       loader = new Playlist.PlaylistLoader();
       if(loader != null ) {
          try {
             // The clock is read before loading, so time spent reading the file does not count
             // toward age. Example: timestamp 10,000, now 70,000, max 60,000 gives age 60,000,
             // which is accepted; a timestamp later than now gives a negative age, which is
             // rejected unless the maximum is zero or less.
             now = System.currentTimeMillis();
             loader.load(this, filename);
             
             // A cancelled load sets no status here; onHandleIntent sees loader.isCancelled() and
             // records CANCELLED_LOADING.
             if(!loader.isCancelled() && !loader.hasFailed() ) {
                age = (now - loader.timestamp);
                // A maximum age of zero or less accepts a playlist of any age
                if (maxAgeMillis <= 0 || (age>=0 && age<=maxAgeMillis)) {
                   _playlist = loader.readPlaylist(this);
                   // FRESH is written and AudioService is notified before onHandleIntent publishes
                   // the playlist as sharedPlaylist and broadcasts it.
                   updateStatus(PlaylistStatus.FRESH);
                   AudioService.onPlaylistLoaded(_playlist);
                }
                else {
                   // The result stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED carrying
                   // the STALE status.
                   updateStatus(PlaylistStatus.STALE);
                }
             }
             else if (loader.hasFailed()) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
             }
          } catch (FileNotFoundException e1) {
             // FileNotFoundException is a subclass of IOException, so catching it first records
             // NOT_FOUND instead of ERROR_LOADING.
             updateStatus(PlaylistStatus.NOT_FOUND);
          } catch (IOException e2) {
             e2.printStackTrace();
             updateStatus(PlaylistStatus.ERROR_LOADING);
          }
       }
       return _playlist;
   }
   
   /*package*/ static PlaylistStatus readStatus(ContextWrapper context) {
      // Returned when no status has been written yet; a stored string must be an enum constant
      // name, as writeStatusPref writes it, for valueOf to succeed.
      PlaylistStatus sts = PlaylistStatus.UNKNOWN;
      String str;
      // Same file and private mode as writeStatusPref, so any Context of this app reads the status
      // the service last wrote, even while the service is stopped.
      SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(sp != null && sp.contains(STATUS)) {
         str = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
         sts = PlaylistStatus.valueOf(str);
      }
      return sts;
   }
   
   /**
    * A static method, so the static initializer of BROADCAST_PREFIX can call it.
    */
   public static String getPrefix() {
      return "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.";
   }
   
   
   // PlaylistManager saves a reference of the playlist
   /*package */ static void setSharedPlaylist(Playlist p) {
      // Lets other code in the package supply the playlist that ACTION_EXPAND and ACTION_SAVE act
      // on, without loading it from a file.
      Audio460643_PlaylistManager.sharedPlaylist = p;
   }

   /**
    * Creates the IntentService.
    */
   public Audio460643_PlaylistManager() {
      // The name given to the IntentService worker thread.
      super("Audio460643_PlaylistManager");
   }
   
   
   /** Save the playlist to file. **/
   private void savePlaylist(Playlist theList, String fileName) {
      boolean ok = true;
      
      // A missing playlist, or a null or empty file name, skips saving and goes straight to
      // ERROR_SAVING and an error broadcast.
      if(theList == null || fileName == null || "".equals(fileName)) {
         ok = false;
      }
      else {
         // While the status is SAVING, onDestroy leaves the loader uncancelled, so a save in
         // progress is not marked cancelled.
         updateStatus(PlaylistStatus.SAVING);
         // Loader built around the given playlist and kept in the field, where a cancel intent can
         // still reach it.
         loader = new Playlist.PlaylistLoader(theList);
         if (loader != null) {
            try {
               loader.save(this, fileName);
            } catch (IOException e) {
               e.printStackTrace();
               ok = false;
            }
         }
         else {
            return;
         }
      }
      if(ok) {
         // A SAVED broadcast follows only a save that threw no IOException.
         updateStatus(PlaylistStatus.SAVED);
         broadcastSaved(fileName);
      }
      else {
         updateStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
      }
   }
   
   /** Records the status in memory & in the shared preferences. **/
   private void updateStatus(PlaylistStatus newStatus) {
      // commit() writes synchronously on the worker thread, so the new status is stored before any
      // broadcast that follows.
      this.status = newStatus;
      writeStatusPref(STATUS, newStatus);
   }
   
   // This is a local broadcast
   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, fileName);
      // LocalBroadcastManager delivers only to receivers registered in this app's process.
      broadcastManager.sendBroadcast(intent);
   }

   private void writeStatusPref(String key, PlaylistStatus value) {
      
      SharedPreferences sp = Audio460643_PlaylistManager.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            // Stores the enum's name() so readStatus can rebuild it with valueOf.
            editor.putString(key, value.name());
            editor.commit();
         }
      }
   }

   // This is a local broadcast
   private void broadcastError(String filename,String playlistId) {
      Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The current status, e.g. ERROR_SAVING or CANCELLED_EXPANDING, tells receivers which step
      // failed.
      intent.putExtra(EXTRA_STATUS, status.name());
      if(filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * @return the sharedPlaylist
    */
   /*package */ static Playlist getSharedPlaylist() {
      return sharedPlaylist;
   }
   
   /*package */ static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus sts = readStatus(context);
      return (sts == PlaylistStatus.EXPANDING);
   }
   
   /*package */  static boolean isLoading(ContextWrapper context) {
      PlaylistStatus sts = readStatus(context);
      // Returns true during EXPANDING as well as LOADING.
      return (sts == PlaylistStatus.LOADING || sts == PlaylistStatus.EXPANDING);
   }
   
   /*package */  static boolean isSaving(ContextWrapper context) {
      PlaylistStatus sts = readStatus(context);
      // Also returns true during EXPANDING, the step that can end in a save when
      // SAVE_AFTER_EXPANDING is set.
      return (sts == PlaylistStatus.SAVING || sts == PlaylistStatus.EXPANDING);
   }
   
   /* (non-Javadoc)
    * @see android.app.Service#onCreate()
    */
   @Override
   public void onCreate() {
      super.onCreate();
      // Created in onCreate, which runs before any onHandleIntent, because every request path
      // broadcasts through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Skipped while saving, so destroying the service does not mark a running save cancelled.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null && (loader.isPending() || loader.isRunning()) )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      // A pending or running expansion is cancelled whatever the status.
      if (expander != null && (expander.isPending() || expander.isRunning()) )
         expander.cancel();
      super.onDestroy();
   }

   /* (non-Javadoc)
    * @see android.app.IntentService#onHandleIntent(android.content.Intent)
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      // Stays null until an expand reads the shared playlist; error broadcasts then leave out the
      // playlist id.
      String playlistId = null;
      String action;
      String fileName;
      boolean saveAfterExpand;
      if (intent != null) {
         action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            Playlist _loadedPlaylist;
            // LOADING is written before the file name is checked, so isLoading reports true from
            // the start of the request.
            updateStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day (86,400 × 1000 = 86,400,000 ms) when the extra is absent;
            // buildLoadIntent always sends 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400 * 1000L);
         
            if (fileName != null && !"".equals(fileName)) {
               _loadedPlaylist = loadPlaylist(fileName,maxAge);
                  // Cancellation is checked first, so a cancel wins even when a playlist came
                  // back.
                  if (cancelled || (loader!=null && loader.isCancelled() || 
                         expander!=null && expander.isCancelled() )) {
                     updateStatus(PlaylistStatus.CANCELLED_LOADING);
                     broadcastError(fileName, null);
                  }
                  else if (_loadedPlaylist != null) {
                     // Share the loaded playlist & signal that it is loaded.
                     if(_loadedPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers that call getSharedPlaylist see
                        // the new playlist.
                        Audio460643_PlaylistManager.sharedPlaylist = _loadedPlaylist;
                        intent2.putExtra(EXTRA_FILENAME, fileName);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, _loadedPlaylist.id);
                        broadcastManager.sendBroadcast(intent2);
                     }
                  }
                  else {
                     // Else the playlist wasn't loaded
                     Intent intent2 = new Intent();
                     intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                     intent2.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status tells receivers why, e.g. STALE, NOT_FOUND or ERROR_LOADING as
                     // written by loadPlaylist.
                     intent2.putExtra(EXTRA_STATUS, status.name());
                     intent2.putExtra(EXTRA_FILENAME, fileName);
                     broadcastManager.sendBroadcast(intent2);
                  }
            }
            else {
               // Reached when the file name is null or empty.
               updateStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            
            // Read once into a local, so the whole expansion works on one playlist even if
            // sharedPlaylist changes.
            Playlist _playlistToExpand = sharedPlaylist;
            Playlist _expandedPlaylist = null;
            if(_playlistToExpand != null) {
               playlistId = _playlistToExpand.id;
               // The request must carry all four array ids; an absent one defaults to 0, which is
               // not a valid resource id for getStringArray.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               fileName = intent.getStringExtra(EXTRA_FILENAME);
               saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               // An empty file name turns off saving after expanding; a null name leaves the flag
               // as it is, and savePlaylist then reports ERROR_SAVING.
               if("".equals(fileName)) {
                  saveAfterExpand = false;
               }
   
               // A cancel that arrived earlier stops the expansion before any resources are read.
               if (cancelled) {
                  updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }
               else if (_playlistToExpand != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     // Kept in the field, so a cancel intent or onDestroy can reach the running
                     // expansion.
                     this.expander = new Playlist.PlaylistExpander(_playlistToExpand.id,_playlistToExpand.name);
                     if(expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
               
                        // Metadata is copied from the source playlist so the built playlist keeps
                        // it.
                        expander.author = _playlistToExpand.author;
                        expander.imageUrl = _playlistToExpand.imageUrl;
                        expander.description = _playlistToExpand.description;
                        expander.genre = _playlistToExpand.genre;
                        // expand() returns an expander whose build() produces the new playlist.
                        Playlist.PlaylistExpander ikkyhikky = expander.expand(files,titles,
                              descriptions,trackTypes);
                        _expandedPlaylist = ikkyhikky.build();
                     }
                  }
               }
               // A cancelled expansion discards its result
               if (expander != null && expander.isCancelled()) {
                  updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (_expandedPlaylist != null) {
                  // Expected normal case
                  updateStatus(PlaylistStatus.EXPANDED);
                  
                  // Let the audio service know the playlist was expanded
                  AudioService.onPlaylistExpanded(_playlistToExpand);
                  
                  // Share the expanded playlist & signal that it is expanded.
                  if(_expandedPlaylist != null) {
                     Intent intent2 = new Intent();
                     intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                     intent2.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaced before the broadcast, so receivers reading getSharedPlaylist get
                     // the expanded playlist.
                     Audio460643_PlaylistManager.sharedPlaylist = _expandedPlaylist;
                     intent2.putExtra(EXTRA_PLAYLIST_ID, _expandedPlaylist.id);
                     broadcastManager.sendBroadcast(intent2);
                  }
                  if (saveAfterExpand) {
                     // The save runs after the expanded broadcast, using the file name from the
                     // request.
                     savePlaylist(_expandedPlaylist, fileName);
                  }
               }
               else {
                  updateStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else {
               updateStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            // SAVING is written here and again inside savePlaylist when its inputs are present.
            updateStatus(PlaylistStatus.SAVING);
            Playlist theList = sharedPlaylist;
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(theList, fileName);
         }
         else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   /* (non-Javadoc)
    * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
      // running work at once instead of waiting behind it.
      if(intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
         cancelled = true;
         if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         // Stopping the service leads to onDestroy, which cancels any pending or running
         // expansion, and any running load unless a save is underway.
         stopSelf();
      }
      // The cancel intent is still passed on and queued, so onHandleIntent receives it but does
      // nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }


}
