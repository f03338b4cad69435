/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static getStatus helpers. Results go out as local broadcasts carrying the filename, playlist
 * id or status name. The current playlist lives in a static field that LOAD and EXPAND replace and
 * that EXPAND and SAVE read, so EXPAND needs an earlier successful LOAD or setLoadedPlaylist call.
 * CANCEL is acted on in onStartCommand on the main thread, which flags the loader and expander the
 * worker is using.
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

public class Audio460621_PlaylistManager extends IntentService {
   public Audio460621_PlaylistManager() {
      super("Audio460621_PlaylistManager");
      // Only the in-memory copy starts as UNKNOWN; the value in preferences keeps whatever an
      // earlier instance wrote until setStatus runs.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Replaced by every load and save; volatile so that onStartCommand and onDestroy on the main
    * thread can see and cancel the loader the worker thread holds.
    */
   private volatile Playlist.PlaylistLoader storage;
   /**
    * Volatile for the same reason as storage: a CANCEL on the main thread calls cancel on the
    * expander the worker is running.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile PlaylistStatus status;
   /**
    * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
    * instance reports a cancellation.
    */
   private volatile boolean cancelled;
   /**
    * Static so the playlist outlives the service instance, which IntentService stops once its
    * queue is empty.
    */
   private static Playlist loadedPlaylist;
   private LocalBroadcastManager broadcaster;

   public static String getActionPrefix() {
      return "com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.";
   }

   /**
    * Reads the value that saveStatus writes to the same private preferences file and returns
    * UNKNOWN when no STATUS key exists; valueOf throws if the stored text is not a constant name.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * These checks read the persisted status, so they report the last setStatus call even after the
    * service has stopped.
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * Sends a max age of 0, which loadPlaylist treats as no age limit, so it replaces the one-day
    * default that onHandleIntent uses when the extra is absent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.action.LOAD", null, context, Audio460621_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Lets a caller supply the playlist that a later EXPAND or SAVE intent works on without sending
    * LOAD.
    */
   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * Returns null when the load is cancelled, failed, stale, not found or hits an I/O error. A
    * cancelled load leaves the status at LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      // Assigned to the field before loading starts so a CANCEL that arrives mid-load can mark
      // this loader.
      this.storage = new Playlist.PlaylistLoader();
      Playlist.PlaylistLoader loader = this.storage;
      Playlist playlist = null;
      if(loader != null) {
         PlaylistStatus errorStatus;
         try {
            // Age is the start time of the load minus the loader's timestamp; with a max age of
            // 86400000 and a timestamp 90000000 ms earlier, age exceeds the limit, so the status
            // becomes STALE and null is returned, and a timestamp in the future (negative age) is
            // also stale.
            long now = System.currentTimeMillis();
            this.storage.load(this, filename);
            // A cancelled loader skips both branches, so null comes back and the status is left
            // unchanged.
            if(!this.storage.isCancelled() && !this.storage.hasFailed()) {
               long age = now - this.storage.timestamp;
               // a max age of zero or less accepts a saved playlist of any age
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.storage.readPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(playlist);
            } else if(this.storage.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
         } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(errorStatus);
      }

      return playlist;
   }

   /**
    * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING with an
    * ERROR broadcast; an IOException from save ends on the same path.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Kept in the field while status is SAVING, which onDestroy checks so that it does not
         // cancel a running save.
         this.storage = new Playlist.PlaylistLoader(playlist);
         if(this.storage == null) {
            return;
         }

         try {
            this.storage.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * commit writes to storage before returning, unlike apply, so a getStatus call made right after
    * this sees the new value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.saveStatus("STATUS", status);
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(intent);
   }

   /**
    * The STATUS extra is the status the caller set just before, which tells receivers what kind of
    * error happened; filename and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(intent);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Set up here rather than in the constructor because the service context is only attached by
      // the time onCreate runs.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress (status SAVING) is left to finish; otherwise a pending or running
      // loader is marked cancelled by setting its state directly.
      if(this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
         this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the filename check, so a missing filename still passes
            // through LOADING before ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
            // saved playlists older than one day count as stale unless the intent says otherwise
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // Any cancel flag, whether from the CANCEL intent, the loader or the expander,
               // turns the result into CANCELLED_LOADING with an ERROR broadcast, even when a
               // playlist was read.
               if(!this.cancelled && (this.storage == null || !this.storage.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast so receivers of PLAYLIST_LOADED can fetch it
                        // with getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                     }

                     return;
                  }

                  // A null result without cancellation reports the status loadPlaylist left, such
                  // as STALE, NOT_FOUND or ERROR_LOADING.
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  notLoadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
                  this.broadcaster.sendBroadcast(notLoadedIntent);
                  return;
               }

               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            // Reached for a null or empty filename.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Without a loaded playlist EXPAND ends in ERROR_EXPANDING with neither filename nor
            // id in the broadcast.
            Playlist source = loadedPlaylist;
            if(source != null) {
               String playlistId = source.id;
               boolean saveAfterExpanding = false;
               // The four resource arrays are later passed to expand in this order: files, titles,
               // descriptions, track types.
               int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
               // Only an empty filename turns off saving; a null filename with the flag set still
               // saves, and savePlaylist then reports ERROR_SAVING.
               if(!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               }

               Playlist playlist;
               // A CANCEL received before expansion starts ends here and reports the source
               // playlist id.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  playlist = null;
                  return;
               } else if(source != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The expander takes the source id and name, then copies author, image URL,
                     // album and genre before expanding the resource arrays.
                     this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.expander;
                        expander.author = source.author;
                        expander.imageUrl = source.imageUrl;
                        expander.album = source.album;
                        expander.genre = source.genre;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                     } else {
                        playlist = null;
                     }
                  } else {
                     playlist = null;
                  }
               } else {
                  playlist = null;
               }

               // onStartCommand can cancel the expander while expand runs, and that cancellation
               // overrides any playlist that was built.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(playlist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the source playlist, while the static field and the
                  // broadcast get the expanded one.
                  AudioService.onPlaylistExpanded(source);
                  if(playlist != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     loadedPlaylist = playlist;
                     expandedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcaster.sendBroadcast(expandedIntent);
                  }

                  // The save runs on the same worker thread after the PLAYLIST_EXPANDED broadcast
                  // and moves the status through SAVING to SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(playlist, filename);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }

               return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever loadedPlaylist holds; if nothing was loaded, savePlaylist reports
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME"));
            return;
         }

         // CANCEL needs no work here; onStartCommand handles it
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread as each intent arrives, so a CANCEL takes effect while the worker
      // is still handling an earlier intent; the CANCEL is still passed to super, which queues it,
      // and onHandleIntent does nothing with it.
      if(intent != null && "com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.storage != null) {
            this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // stopSelf without a start id stops the service even with intents still queued, and
         // onDestroy then cancels anything still pending or running.
         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
