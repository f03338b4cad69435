/*
 * Runs playlist work on an IntentService worker thread: a load intent reads a saved playlist, an
 * expand intent builds a larger playlist from four string-array resources, and a save intent
 * writes the current playlist, with each outcome sent as a local broadcast. Load and expand both
 * replace the static currentPlaylist, and expand and save read it, so an expand or save only has
 * something to work on after a successful load or a setCurrentPlaylist call. Each status change
 * goes through setStatus, which stores it in a volatile field and in shared preferences, and the
 * static helpers read it back from there. Cancel intents are handled in onStartCommand on the main
 * thread, because onHandleIntent runs intents one at a time and would reach a cancel only after
 * the running job ended.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Audio460763_PlaylistManager extends IntentService
{
    /**
     * Holds only the last status under PREF_STATUS, so any component can read it through
     * getStatusPref with its own context.
     */
    private static final String PREFERENCES_FILENAME = "com.mivorio.dev717264.app887919.Audio460763.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions and broadcasts share the same prefix string, and getActionPrefix returns it as a
     * separate literal, so a change to it must be made in all three places.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460763.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev717264.app887919.Audio460763.PlaylistManager.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =  BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use a different prefix without the Audio460763 segment, so receivers must use
     * these exact constants.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * 86400000 ms is 24 hours, used only when a load intent has no max-age extra; createLoadIntent
     * always sends 0, which turns the age check off.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;


    public Audio460763_PlaylistManager()
    {
        super("Audio460763_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand( Intent argIntent, int argInt1, int argInt2 )
    {
        // A cancel is acted on here, before queuing, so it can interrupt a load or expand that is
        // already running on the worker thread.
        if ( argIntent != null && ACTION_CANCEL.equals(argIntent.getAction())) {

            cancelled = true;
            if ( playlistLoader != null)
            {
                // The loader is cancelled by setting its state directly; loadPlaylist and
                // onHandleIntent then see it through isCancelled.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( playlistExpander != null )
            {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The cancel intent still goes to super, so it is also queued and later reaches the empty
        // branch in onHandleIntent.
        return super.onStartCommand(argIntent, argInt1, argInt2);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while SAVING, because savePlaylist puts its own loader in this
        // field and a save in progress should not be marked cancelled.
        if ( status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()) )
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

  /**
   * The playlist id is sent as the file name extra, and a max age of 0 means loadPlaylist accepts
   * the file whatever its timestamp.
   */
  static Intent createLoadIntent(Context argContext, String argPlaylistId)
  {
      Intent loadIntent = new Intent(ACTION_LOAD, null, argContext, Audio460763_PlaylistManager.class);
      loadIntent.putExtra( EXTRA_FILENAME, argPlaylistId);
      loadIntent.putExtra( EXTRA_MAX_AGE_MILLISECS,  0L);

      return loadIntent;
  }

    /**
     * Returns null on every failure, leaving the reason in status: ERROR_LOADING, NOT_FOUND or
     * STALE, or LOADING unchanged when cancelled, which onHandleIntent then turns into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist( String argPlaylistFile, long argMaxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel from onStartCommand can reach it
        // mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        if ( playlistLoader == null ) return playlist;

        try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, argPlaylistFile);
            if ( playlistLoader.hasFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
            if ( playlistLoader.isCancelled() || playlistLoader.hasFailed() ) return playlist;

            // A positive maximum age rejects saved playlists that are too old or dated in the future
            long fileAge = now - playlistLoader.timestamp;
            // With a max age of 86400000 and a timestamp 90000000 ms before now, fileAge is
            // 90000000 and the playlist is STALE; with a timestamp 1000 ms after now, fileAge is
            // -1000 and it is also STALE.
            if ((argMaxAgeMillis > 0 && (fileAge < 0 || fileAge > argMaxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent stores it as
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch ( java.io.FileNotFoundException e ) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch ( java.io.IOException e )
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * The status extra is read from the field when this runs, so callers set the status first;
     * null file names and ids are left out of the intent.
     */
    private void broadcastError(String argFileName, String argPlaylistId )
    {
        Intent intent = new Intent(  );
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if ( argFileName != null )
        {
            intent.putExtra(EXTRA_FILENAME, argFileName);
        }
        if ( argPlaylistId != null )
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, argPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
  protected void onHandleIntent(Intent intent)
  {
      if ( intent == null ) return;

      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
          setStatus( PlaylistStatus.LOADING );

          final String fileName = intent.getStringExtra(Audio460763_PlaylistManager.EXTRA_FILENAME);
          // A missing extra means 24 hours; 0 or a negative value skips the age check.
          long maxAge = intent.getLongExtra(Audio460763_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

          // A null or empty name fails at once, without creating a loader.
          if ( fileName == null || "".equals(fileName))
          {
              setStatus( PlaylistStatus.ERROR_LOADING );
              broadcastError(fileName, null);
              return;
          }

          Playlist playlist = loadPlaylist(fileName, maxAge);

          // A cancel overrides the status loadPlaylist set, so even a loaded playlist is dropped
          // and currentPlaylist stays as it was.
          if ( cancelled || ( playlistLoader != null && playlistLoader.isCancelled() ) || (playlistExpander != null && playlistExpander.isCancelled() ))
          {
              setStatus( PlaylistStatus.CANCELLED_LOADING );
              broadcastError(fileName, null);
              return;
          }

          // The status extra tells receivers why nothing loaded, for example STALE, NOT_FOUND or
          // ERROR_LOADING.
          if ( playlist == null )
          {
              Intent noPlIntent = new Intent(  );
              noPlIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              noPlIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              noPlIntent.putExtra(EXTRA_STATUS, status.name());
              noPlIntent.putExtra(EXTRA_FILENAME, fileName);
              broadcastManager.sendBroadcast(noPlIntent);
          }
          else
          {
              if ( playlist != null )
              {
                  Intent broadcastIntent = new Intent(  );
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                  // currentPlaylist is only replaced on a successful load, just before the
                  // broadcast, so receivers can read it through getCurrentPlaylist.
                  currentPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);

              }
          }

      }
      else if (ACTION_EXPAND.equals(action))
      {
          setStatus( PlaylistStatus.EXPANDING );

          Playlist expandedPlaylist = null;
          // Expansion starts from whatever playlist the last load, expand or setCurrentPlaylist
          // left.
          Playlist playlist = currentPlaylist;

          if ( playlist != null )
          {
              String playlistId = playlist.id;
              // The four array ids default to 0 and go straight to getStringArray, so a caller
              // must supply all four.
              final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
              final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
              final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
              final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
              String fileName = intent.getStringExtra( EXTRA_FILENAME);
              // A null file name passes this test, and savePlaylist then reports ERROR_SAVING for
              // it.
              boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

              if ( cancelled )
              {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
              }
              else
              {
                  if ( playlist != null )
                  {
                      Resources resources = getResources();
                      if ( resources != null )
                      {
                          // Kept in the field so a cancel from onStartCommand can stop it; author,
                          // image URL, album and genre are copied from the source playlist.
                          playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
                          if ( playlistExpander != null )
                          {
                              String[] files = resources.getStringArray(filesResId);
                              String[] titles = resources.getStringArray(titlesResId);
                              String[] descriptions = resources.getStringArray(descriptionsResId);
                              String[] types = resources.getStringArray(trackTypesResId);
                              playlistExpander.author = playlist.author;
                              playlistExpander.imageUrl = playlist.imageUrl;
                              playlistExpander.album = playlist.album;
                              playlistExpander.genre = playlist.genre;

                              expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
                          }
                      }
                  }
              }


              // Cancellation is checked before the result, so a cancelled expansion reports
              // CANCELLED_EXPANDING even if build returned a playlist.
              if ( playlistExpander != null && playlistExpander.isCancelled() )
              {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError(null, playlistId);
              }
              else if ( expandedPlaylist != null
                      )
              {
                  setStatus( PlaylistStatus.EXPANDED );

                  // AudioService gets the playlist as it was before expansion, because
                  // currentPlaylist is swapped to the expanded one only afterwards.
                  AudioService.onPlaylistExpanded(playlist);

                  if ( expandedPlaylist != null )
                  {
                      Intent broadcastIntent = new Intent();
                      broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                      broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                      currentPlaylist = expandedPlaylist;
                      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                      broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  // The save runs in the same intent, so receivers see the EXPANDED broadcast and
                  // then a SAVED or error broadcast, and the status moves from EXPANDED to SAVING.
                  if ( saveAfterExpanding ) {
                      savePlaylist( expandedPlaylist, fileName );
                  }
              }
              else
              {
                  setStatus( PlaylistStatus.ERROR_EXPANDING );
                  broadcastError(null, playlistId);
              }
          }
          else
          {
              setStatus( PlaylistStatus.ERROR_EXPANDING );
              broadcastError(null, null);
          }
      }
      else if ( ACTION_SAVE.equals(action) ) {
          setStatus( PlaylistStatus.SAVING );

          // Saves whatever is current; with nothing loaded the playlist is null and savePlaylist
          // reports ERROR_SAVING.
          savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
          // Cancelling is handled in onStartCommand
      }
  }

    /**
     * A missing playlist or a null or empty file name fails before any loader is made; on success
     * it broadcasts the file name, and on an IOException ERROR_SAVING.
     */
    private void savePlaylist( Playlist argPlaylist, String argFilename )
    {
        if ( argPlaylist == null || argFilename == null || "".equals(argFilename) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( argFilename, null );
            return;
        }

        setStatus( PlaylistStatus.SAVING );
        // This replaces any loader left in the field by an earlier load, which is why onDestroy
        // checks for SAVING before cancelling it.
        playlistLoader = new Playlist.PlaylistLoader(argPlaylist);
        if ( playlistLoader == null ) return;
        try
        {
            playlistLoader.save(this, argFilename);
            setStatus( PlaylistStatus.SAVED );

            broadcastPlaylistSaved(argFilename);
            // The return keeps the error status and broadcast below for the IOException path only.
            return;
        }
        catch( java.io.IOException e )
        {
            e.printStackTrace();
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( argFilename, null );
    }

    private void broadcastPlaylistSaved(String argFileName )
    {
        Intent intent = new Intent(  );
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, argFileName);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The preference is written on every change, so the static checks stay current after this
     * instance stops.
     */
    private void setStatus(PlaylistStatus argStatus)
    {
        status = argStatus;
        saveStatusPref(PREF_STATUS, argStatus );
    }

    private void saveStatusPref( String argName, PlaylistStatus argStatus )
    {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if ( preferences == null ) return;

        SharedPreferences.Editor prefsEdit = preferences.edit();
        if ( prefsEdit == null ) return;

        prefsEdit.putString(argName, argStatus.name());
        // commit writes synchronously, so the new status can be read from the file as soon as this
        // returns; on the worker thread that blocking does not hold up the UI.
        prefsEdit.commit();
    }

    /**
     * Returns UNKNOWN when no status has been stored; the stored string is an enum name written by
     * saveStatusPref.
     */
    static PlaylistStatus getStatusPref( ContextWrapper argContext )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = argContext.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if ( preferences != null )
        {
            if ( preferences.contains(PREF_STATUS))
            {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These checks read the stored status, not the instance field, so they work from any
     * ContextWrapper without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper argCxt )
    {
        return getStatusPref(argCxt) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper argCxt )
    {
        PlaylistStatus status = getStatusPref(argCxt);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper argCxt )
    {
        PlaylistStatus status = getStatusPref(argCxt);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static access lets other components read or replace the playlist that expand and save use
     * next.
     */
    static Playlist getCurrentPlaylist(  )
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist argPlaylist )
    {
        currentPlaylist = argPlaylist;
    }

    /**
     * Returns the same literal as ACTION_PREFIX and BROADCAST_PREFIX.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev717264.app887919.Audio460763.PlaylistManager.";
    }
}
