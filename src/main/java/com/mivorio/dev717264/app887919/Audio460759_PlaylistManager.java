/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with string-array resources, or saves it, depending on the incoming
 * intent's action. Results go out as local broadcasts. A status value is kept both in a field and
 * in private SharedPreferences, so static helpers can read it with only a Context. A static
 * current playlist links the actions: a successful load sets it, expand reads and replaces it, and
 * save writes it out. Cancel intents are caught in onStartCommand on the main thread, which marks
 * the loader and expander that the worker thread checks afterwards.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
    An {@link IntentService} subclass for loading and expanding playlists. 
*/
public class Audio460759_PlaylistManager extends IntentService
{
   private static final String PACKAGE_PREFIX               = "com.mivorio.dev717264.app887919.Audio460759.PlaylistManager.";
   private static final String ACTION_CANCEL                = PACKAGE_PREFIX + "action.CANCEL";
   private static final String ACTION_LOAD                  = PACKAGE_PREFIX + "action.LOAD" ;
   private static final String ACTION_EXPAND                = PACKAGE_PREFIX + "action.EXPAND" ;
   private static final String ACTION_SAVE                  = PACKAGE_PREFIX + "action.SAVE" ;
   private static final String BROADCAST_ERROR              = PACKAGE_PREFIX + "broadcast.ERROR" ;
   private static final String BROADCAST_PLAYLIST_EXPANDED  = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED" ;
   private static final String BROADCAST_PLAYLIST_LOADED    = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED" ;
   private static final String BROADCAST_PLAYLIST_NOT_LOADED    = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" ;
   private static final String BROADCAST_PLAYLIST_SAVED     = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED" ;
   /**
    * Prefix without its trailing dot, used as the name of the SharedPreferences file that holds
    * the persisted status.
    */
   private static final String SHARED_PREFS_FILENAME        = PACKAGE_PREFIX.substring( 0 , PACKAGE_PREFIX.length() - 1 ) ;
   private static final String STATUS                       = "STATUS" ;

   // Extras use a prefix without the "Audio460759." part
   private static final String EXTRA_PREFIX                 = "com.mivorio.dev717264.app887919.PlaylistManager.extra." ;

   private static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID" ;
   private static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID" ;
   private static final String EXTRA_FILENAME               = EXTRA_PREFIX + "FILENAME" ;
   private static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS" ;
   private static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING" ;
   private static final String EXTRA_STATUS                 = EXTRA_PREFIX + "STATUS" ;

   private static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID" ;

   private static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID" ;
   private static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID" ;
   /**
    * Static, so it is shared with the static accessors and outlives any one instance; a later
    * EXPAND or SAVE works on whatever the last successful LOAD or EXPAND stored here.
    */
   private static Playlist currentPlaylist      ;
   private LocalBroadcastManager      broadcastManager     ;
   /**
    * Written on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
    * hence volatile; nothing sets it back to false, so after a cancel every later LOAD or EXPAND
    * handled by this instance reports as cancelled.
    */
   private volatile boolean           cancelled            ;
   private volatile Playlist.PlaylistExpander  expander             ;
   /**
    * Holds the most recent loader, whether it is loading or saving, so onDestroy and
    * onStartCommand can mark it cancelled.
    */
   private volatile Playlist.PlaylistLoader    loader               ;
   /**
    * Mirrors the value setStatus last wrote to SharedPreferences; error and not-loaded broadcasts
    * report its name.
    */
   private volatile PlaylistStatus    status               = PlaylistStatus.UNKNOWN ;

   public Audio460759_PlaylistManager()
   {
      super( "Audio460759_PlaylistManager" ) ;
   }

    /** Create an intent to load the playlist specified by the filename parameter. */
   static Intent createLoadIntent( Context context , String filename )
   {
      // Explicit intent naming this service, with no data URI, so only this component receives it.
      Intent intent = new Intent( ACTION_LOAD , null , context , Audio460759_PlaylistManager.class );
      intent.putExtra( EXTRA_FILENAME , filename ) ;
      // Without this extra, onHandleIntent falls back to a one-day limit.
      intent.putExtra( EXTRA_MAX_AGE_MILLISECS , 0L ) ;  // 0 so that the playlist will always be loaded
      return intent;
   }

   /**
    * Returns the playlist, or null when loading fails, is cancelled, or finds the data too old or
    * the file missing. Each null case except cancellation sets its own status (ERROR_LOADING,
    * STALE, NOT_FOUND). On success it sets FRESH and notifies AudioService before returning.
    */
   private Playlist loadPlaylist( String filename, long maxAgeMillis)
   {
      Playlist.PlaylistLoader loader ;
      Playlist       playlist  = null ;

      loader = new Playlist.PlaylistLoader() ;
      // Published to the field before loading starts so a cancel arriving on the main thread can
      // reach this loader.
      this.loader = loader;
      if ( this.loader != null )
      {
         try
         {
            long nowMillis;
            long dataAge;
            // Taken before load runs, so the age is measured from the start of this call.
            nowMillis = System.currentTimeMillis();

            this.loader.load( this , filename );

            // If the load was cancelled or failed, return without a playlist
            if ( this.loader.hasFailed() )
               setStatus( PlaylistStatus.ERROR_LOADING ) ;
            if ( this.loader.isCancelled() || this.loader.hasFailed() )
               return playlist;

            // Example: with the one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
            // before now, the age exceeds the limit and the result is STALE; a negative age,
            // meaning a timestamp after now, is also treated as stale.
            dataAge = nowMillis - this.loader.timestamp;

            // Don't return a playlist older than the maximum age (a maximum age of 0 disables the check)
            if ( ( maxAgeMillis > 0 ) && ( ( dataAge < 0 ) || ( dataAge > maxAgeMillis ) ) )
            {
               setStatus( PlaylistStatus.STALE ) ;
               return playlist;
            }
            // Reached only when the load succeeded and the data passed the age check.
            playlist = this.loader.readPlaylist( this );

            // Update status and notify the service
            setStatus( PlaylistStatus.FRESH ) ;
            AudioService.onPlaylistLoaded( playlist ) ;
         }
         catch ( FileNotFoundException ex )
         {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus( PlaylistStatus.NOT_FOUND  ) ;
         }
         catch ( IOException ex )
         {
            ex.printStackTrace() ;
            setStatus( PlaylistStatus.ERROR_LOADING ) ;
         }
      }

      return playlist;
   }

    /** Read and return the last-known status. */
   static PlaylistStatus readStatus( ContextWrapper context )
   {
      // Defaults to UNKNOWN when nothing is stored; putStatus stores the enum name, which valueOf
      // turns back into the constant.
      PlaylistStatus       status   = PlaylistStatus.UNKNOWN ;
      SharedPreferences    prefs    = context.getSharedPreferences( SHARED_PREFS_FILENAME , MODE_PRIVATE ) ;

      if ( ( prefs != null ) && ( prefs.contains( STATUS ) ) )
         status = PlaylistStatus.valueOf( prefs.getString( STATUS , PlaylistStatus.UNKNOWN.name() ) );

      return status;
   }

   public static String getPackagePrefix() {
      return PACKAGE_PREFIX;
   }

    /** Set the playlist held by this service. */
   static void setCurrentPlaylist(final Playlist playlist ) {
      currentPlaylist = playlist;
   }

    /** Save the playlist to the given file. */
   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist, or a null or empty filename, fails with ERROR_SAVING and an error
      // broadcast carrying whatever filename was given.
      if ( ( playlist == null ) || (filename == null) || ( "".equals( filename ) ) )
      {
         setStatus( PlaylistStatus.ERROR_SAVING ) ;
         broadcastError(filename, null);
         return;
      }

      setStatus( PlaylistStatus.SAVING ) ;
      // Stored in the shared loader field, which is why onDestroy skips cancelling the loader
      // while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if ( loader == null )
         return;
      try
      {
         loader.save(this, filename);
         // SAVED is stored before the saved broadcast goes out, so a receiver calling readStatus
         // already sees it.
         setStatus( PlaylistStatus.SAVED ) ;
         broadcastPlaylistSaved( filename );
      }
      catch ( IOException ex )
      {
         ex.printStackTrace() ;
         setStatus( PlaylistStatus.ERROR_SAVING ) ;
         broadcastError( filename , null );
      }
   }

    /** Store the status in a field and in SharedPreferences. */
   private void setStatus( PlaylistStatus status )
   {
      // The field is set first, then the preferences; the static readers see only the preferences
      // copy.
      this.status = status ;
      putStatus( STATUS , status );
   }

    /** Broadcast that the playlist has been saved. */
   private void broadcastPlaylistSaved( String filename )
   {
      Intent intent;
      intent = new Intent() ;
      intent.setAction( BROADCAST_PLAYLIST_SAVED ) ;
      intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
      intent.putExtra( EXTRA_FILENAME , filename );
      broadcastManager.sendBroadcast( intent );
   }

    /** Save the current status to SharedPreferences. */
   private void putStatus( String field , PlaylistStatus status )
   {
      SharedPreferences       prefs    = getSharedPreferences( SHARED_PREFS_FILENAME , MODE_PRIVATE ) ;
      SharedPreferences.Editor editor  ;

      if ( prefs == null )
         return;

      editor = prefs.edit();
      if ( editor == null )
         return;

      editor.putString( field , status.name() ) ;
      // commit writes synchronously on the calling worker thread; its boolean result is not
      // checked.
      editor.commit() ;
   }

    /** Broadcast an error along with the current status. */
   private void broadcastError( String filename , String playlistId )
   {
      Intent intent;
      intent = new Intent() ;
      intent.setAction( BROADCAST_ERROR ) ;
      intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
      // The status is read when the broadcast is built, so each caller sets its error status
      // before calling this.
      intent.putExtra( EXTRA_STATUS , status.name() ) ;
      if ( filename != null )
         intent.putExtra( EXTRA_FILENAME , filename );
      if ( playlistId != null )
         intent.putExtra( EXTRA_PLAYLIST_ID , playlistId );
      broadcastManager.sendBroadcast( intent );
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

    /* Accessors */

   static boolean isExpanding( ContextWrapper context )
   {
      // These accessors read the persisted status rather than an instance field, so any component
      // holding a ContextWrapper can use them, even when the service is not running.
      return ( readStatus( context ) == PlaylistStatus.EXPANDING );
   }

   static boolean isLoadingOrExpanding( ContextWrapper context )
   {
      PlaylistStatus status = readStatus( context ) ;

      return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
   }

   static boolean isSavingOrExpanding( ContextWrapper context )
   {
      PlaylistStatus status = readStatus( context ) ;

      return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
   }

   @Override public void onCreate()
   {
      super.onCreate() ;
      // Every broadcast helper depends on this manager, and onHandleIntent only runs after
      // onCreate.
      broadcastManager = LocalBroadcastManager.getInstance( this ) ;
   }

   /**
    * Cancels loader work that is pending or running unless the status is SAVING, because
    * savePlaylist reuses the loader field. A pending or running expander is cancelled whatever the
    * status.
    */
   @Override public void onDestroy()
   {
      // Cancel any loading / expansion tasks in progress.

      // Don't cancel a save in progress
      if ( ( status != PlaylistStatus.SAVING ) && ( loader != null ) && ( loader.isPending() || loader.isRunning() ) )
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;

      if ( ( expander != null ) && ( expander.isPending() || expander.isRunning() ) )
         expander.cancel() ;
      super.onDestroy() ;
   }

   /**
    * Runs on the IntentService worker thread, one queued intent at a time; each branch sets a
    * starting status, does its work, then sets a final status and sends a broadcast before
    * returning.
    */
   @Override protected void onHandleIntent( Intent intent )
   {
      int                  descriptionsResId ;
      int                  filesResId        ;
      String               filename          ;
      Resources            resources         ;
      Playlist             originalPlaylist  , expandedPlaylist ;
      String               originalId        ;
      boolean              save              ;
      String[]             descriptions      ;
      String[]             files             ;
      String[]             titles            ;
      String[]             trackTypes        ;
      int                  titlesResId       ;
      int                  trackTypesResId   ;

      if ( intent == null ) return;

      String action = intent.getAction();

      if ( ACTION_LOAD.equals( action ) )
      {
         setStatus( PlaylistStatus.LOADING ) ;
         filename = intent.getStringExtra( EXTRA_FILENAME );
         // A missing extra means a one-day limit; createLoadIntent passes 0 to turn the check off.
         long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS , DateUtils.DAY_IN_MILLIS ) ;
         if ( ( filename == null ) || ( "".equals( filename ) ) )
         {
            setStatus( PlaylistStatus.ERROR_LOADING ) ;
            broadcastError( filename , null );
            return;
         }

         Playlist playlist = loadPlaylist( filename , maxAgeMillis ) ;
         // Cancellation is checked after loading finishes, so a cancel during the load gives
         // CANCELLED_LOADING even if loadPlaylist returned a playlist.
         if ( ( cancelled ) || ( loader != null && ( loader.isCancelled() ) ) || ( expander != null && ( expander.isCancelled() ) ) )
         {
            setStatus( PlaylistStatus.CANCELLED_LOADING ) ;
            broadcastError( filename , null );
            return ;
         }
         // The status sent here is whatever loadPlaylist set, such as STALE, NOT_FOUND or
         // ERROR_LOADING.
         if ( playlist == null )
         {
            Intent broadcastIntent = new Intent() ;
            broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED ) ;
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
            broadcastIntent.putExtra( EXTRA_STATUS , status.name() ) ;
            broadcastIntent.putExtra( EXTRA_FILENAME , filename );
            broadcastManager.sendBroadcast( broadcastIntent );
            return;
         }

         Intent broadcastIntent;
         broadcastIntent = new Intent();
         broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         // Stored before broadcasting so receivers of the loaded broadcast can fetch it with
         // getCurrentPlaylist.
         setCurrentPlaylist(playlist);
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
         broadcastManager.sendBroadcast(broadcastIntent);

         return;
      }

      if ( ACTION_EXPAND.equals( action ) )
      {
         setStatus( PlaylistStatus.EXPANDING ) ;
         // Expansion needs a playlist from an earlier LOAD or EXPAND; without one it fails at once
         // with no filename or id in the error broadcast.
         originalPlaylist = getCurrentPlaylist();

         if (originalPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING) ;
            broadcastError(null, null);
            return;
         }

         originalId              = originalPlaylist.playlistId ;
         // Each resource id defaults to 0 when its extra is absent.
         descriptionsResId       = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID , 0 ) ;
         expandedPlaylist        = null ;
         filesResId              = intent.getIntExtra( EXTRA_FILES_RES_ID , 0 ) ;
         titlesResId             = intent.getIntExtra( EXTRA_TITLES_RES_ID , 0 ) ;
         trackTypesResId         = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID , 0 ) ;
         filename                = intent.getStringExtra( EXTRA_FILENAME );
         // Saving requires both the SAVE_AFTER_EXPANDING flag and a filename that is not empty.
         save                    = ( ( "".equals( filename ) == false ) && ( intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING , false ) ) ) ;
         if ( cancelled )
         {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
            broadcastError( null , originalId );
            return;
         }
         else if ( originalPlaylist != null )
         {
            resources = getResources() ;
            if ( resources != null )
            {
               // The expander starts with the original playlist's id and name and is given its
               // four arrays, then expand receives the four resource arrays and build produces the
               // new playlist.
               expander = new Playlist.PlaylistExpander(originalPlaylist.playlistId, originalPlaylist.name);
               if ( expander != null )
               {
                  files          = resources.getStringArray( filesResId ) ;
                  titles         = resources.getStringArray( titlesResId ) ;
                  descriptions   = resources.getStringArray( descriptionsResId ) ;
                  trackTypes     = resources.getStringArray( trackTypesResId ) ;
                  expander.files = originalPlaylist.files;
                  expander.titles = originalPlaylist.titles ;
                  expander.descriptions   = originalPlaylist.descriptions ;
                  expander.trackTypes = originalPlaylist.trackTypes ;
                  expandedPlaylist = expander.expand( files , titles , descriptions, trackTypes ).build() ;
               }
            }
         }
         Intent broadcastIntent;
         // Checked after expand returns, so a cancel that arrived during expansion discards the
         // result without replacing the current playlist.
         if ( ( expander != null ) && ( expander.isCancelled() ) )
         {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
            broadcastError( null , originalId );
            return;
         }
         if ( expandedPlaylist != null )
         {
            setStatus( PlaylistStatus.EXPANDED ) ;
            AudioService.onPlaylistExpanded( originalPlaylist ) ;  // Notify the service
            if ( expandedPlaylist != null )
            {
               broadcastIntent = new Intent() ;
               broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED ) ;
               broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
               // Replaces the loaded playlist, so a later SAVE writes the expanded one.
               setCurrentPlaylist(expandedPlaylist);
               broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
               broadcastManager.sendBroadcast( broadcastIntent );
            }
            // The save runs after the expanded broadcast, so the status moves on from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if ( save )
               savePlaylist( expandedPlaylist , filename );
         }
         else
         {
            setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
            broadcastError( null , originalId );
         }

         return;

      }

      if ( ACTION_SAVE.equals( action ) )
      {
         // savePlaylist sets SAVING again and turns a null current playlist or a null or empty
         // filename into ERROR_SAVING.
         setStatus( PlaylistStatus.SAVING ) ;
         savePlaylist( getCurrentPlaylist() , intent.getStringExtra( EXTRA_FILENAME ) );
         return;
      }

      if ( ACTION_CANCEL.equals( action ) )
      {
         // Cancelling is handled in onStartCommand
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so a cancel takes effect while
    * onHandleIntent is still busy with earlier work; the cancel intent is still passed on and
    * later handled as a no-op.
    */
   @Override public int onStartCommand( Intent intent , int flags , int startId )
   {
      if ( ( intent != null ) &&
          ( ACTION_CANCEL.equals( intent.getAction() ) ) )
      {
         cancelled = true ;
         if ( loader != null )
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
         }
         if ( expander != null )
            expander.cancel() ;
         // onDestroy follows and again cancels any loader or expander that is still pending or
         // running.
         stopSelf() ;
      }
      return super.onStartCommand( intent , flags , startId );
   }
}
