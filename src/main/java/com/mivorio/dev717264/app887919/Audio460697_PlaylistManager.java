/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: it loads a playlist
 * file, expands the current playlist with tracks from string-array resources, and saves it. Each
 * job records its progress through setStatus, which keeps the value in a volatile field and
 * commits it to private SharedPreferences so other components can poll it with readStatus and the
 * is* helpers. Results go out as local broadcasts that carry the file name, the playlist id or the
 * status name. The loaded or expanded playlist is kept in a static field shared with the rest of
 * the app. A cancel intent is intercepted in onStartCommand on the main thread, so it can stop
 * work that is already running.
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

public class Audio460697_PlaylistManager extends IntentService {
  private static final String BROADCAST_PREFIX = "com.mivorio.dev717264.app887919.Audio460697.PlaylistManager.broadcast.";
  private static final String PREFS_PREFIX =     "com.mivorio.dev717264.app887919.Audio460697.PlaylistManager.";
  private static final String PREFS_NAME =       "com.mivorio.dev717264.app887919.Audio460697.PlaylistManager";
  private static final String ACTION_PREFIX =    "com.mivorio.dev717264.app887919.Audio460697.PlaylistManager.action.";
  /**
   * Keys for intent extras and broadcast extras; code outside the service uses the public ones to
   * fill request intents and to read results.
   */
  private static final String EXTRA_PREFIX =     "com.mivorio.dev717264.app887919.PlaylistManager.extra.";

  private static final String ACTION_PLAYLIST_LOAD =   ACTION_PREFIX + "LOAD";
  private static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "EXPAND";
  private static final String ACTION_PLAYLIST_SAVE =   ACTION_PREFIX + "SAVE";
  private static final String ACTION_PLAYLIST_CANCEL =   ACTION_PREFIX + "CANCEL";

  public static final String BROADCAST_ERROR     =      BROADCAST_PREFIX + "ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED =       BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =   BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED  =  BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED  =  BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  
  public static final String FILENAME =                  EXTRA_PREFIX + "FILENAME";  // name of playlist file
  public static final String FILES_RES_ID =              EXTRA_PREFIX + "FILES_RES_ID";
  public static final String TITLES_RES_ID =             EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String DESCRIPTIONS_RES_ID =       EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String TRACK_TYPES_RES_ID =        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String MAX_AGE_MILLISECS =         EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String PLAYLIST_ID =               EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String SAVE_AFTER_EXPANDING =      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS =              EXTRA_PREFIX + "STATUS";
  
  // This is a place where the Activity can store information about the status
  // of the Service job.
  private static final String STATUS = "STATUS";
  
  /**
   * Last status set by this instance; it is volatile because onDestroy reads it on the main thread
   * while jobs run on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set only from onStartCommand when a cancel intent arrives and never reset, so once it is set,
   * every later load and expand job of this instance reports cancellation.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives a single service instance and serves as the input for expand and save
   * jobs; it is replaced after a successful load or expansion and can also be set from outside
   * through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  /**
   * The loader and expander of the current job are kept in fields so onStartCommand and onDestroy
   * can cancel them from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  // The LocalBroadcastManager is a much safer way for an app to signal completion
  // of a Service request than sending Broadcasts.
  private LocalBroadcastManager localBroadcastManager;
  
  public Audio460697_PlaylistManager() {
    super("Audio460697_PlaylistManager");
  }
  
  // Create Intent for loading a playlist
  static Intent createLoadIntent(Context context, String fileName) {
    // A max age of 0 turns off the freshness check in loadPlaylist, so a saved file is accepted
    // whatever its age; without this extra, onHandleIntent would fall back to its own default
    // limit.
    Intent i = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio460697_PlaylistManager.class);
    i.putExtra(FILENAME, fileName);
    i.putExtra(MAX_AGE_MILLISECS, 0L);
    return i;
  }
  
  // Returns a playlist loaded from a file.
  //
  // If aMaxAgeMilliseconds is > zero, the playlist file must have been
  // updated within the last aMaxAgeMilliseconds, or else null is returned.
  //
  // A null is returned on any kind of error.
  private Playlist loadPlaylist(String aInternalFileName, long aMaxAgeMilliseconds) {
    Playlist res = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so age is measured from when the request started.
        // Example: with a max age of 60000 and a file stamped 20000 ms before now, age is 20000
        // and the playlist is read; with a file stamped 90000 ms before now, the status becomes
        // STALE and null is returned. A timestamp later than now gives a negative age, which also
        // counts as STALE unless the limit is 0 or less.
        long now = System.currentTimeMillis();
        loader.load(this, aInternalFileName);
        // If the loader was cancelled without failing, no status is set here and null is returned;
        // onHandleIntent then detects the cancellation itself.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          if (aMaxAgeMilliseconds <= 0 || (age >= 0 && age <= aMaxAgeMilliseconds)) {
            res = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told before onHandleIntent stores the playlist in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(res);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        // A missing file becomes NOT_FOUND, which onHandleIntent passes on in the not-loaded
        // broadcast rather than in an error broadcast.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return res;
  }

  // Reads the status from shared preferences.
  static PlaylistStatus readStatus(ContextWrapper cw) {
    // The result stays UNKNOWN when nothing has been stored yet; stored values come only from
    // status.name() in putStatus, so valueOf finds a matching enum constant.
    PlaylistStatus res = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS)) {
      res = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return res;
  }
  
  public static String getPrefix() {
    return PREFS_PREFIX;
  }

  /**
   * Lets other code supply the playlist that later expand and save jobs work on.
   */
  static void setCurrentPlaylist(Playlist aPlaylist) {
    currentPlaylist = aPlaylist;
  }
  
  /**
   * Writes aPlaylist to an internal file and reports the outcome: SAVED plus a saved broadcast on
   * success, otherwise ERROR_SAVING plus an error broadcast. A null playlist, a null or empty file
   * name, or an IOException each end on the error path; the early return keeps a success from
   * falling through to it.
   */
  private void savePlaylist(Playlist aPlaylist, String aInternalFileName) {
    if (aPlaylist != null && aInternalFileName != null && !"".equals(aInternalFileName)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(aPlaylist);
      if (loader != null) {
        try {
          loader.save(this, aInternalFileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(aInternalFileName);
          return;
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(aInternalFileName, null);
  }
  
  /**
   * Every status change goes through here, so the field and the stored copy read by readStatus
   * stay the same.
   */
  private void setStatus(PlaylistStatus aStatus) {
    status = aStatus;
    putStatus(STATUS, status);
  }
  
  private void broadcastPlaylistSaved(String aInternalFileName) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(FILENAME, aInternalFileName);
    localBroadcastManager.sendBroadcast(localIntent);
  }
  
  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(key, status.name());
        // commit writes synchronously, so a component that polls readStatus right afterwards sees
        // the new value.
        edit.commit();
      }
    }
  }
  
  /**
   * Carries the current status name so receivers can tell which kind of failure happened; the file
   * name and the playlist id are added only when they are not null.
   */
  private void broadcastError(String aInternalFileName, String aPlaylistId) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (aInternalFileName != null) {
      localIntent.putExtra(FILENAME, aInternalFileName);
    }
    if (aPlaylistId != null) {
      localIntent.putExtra(PLAYLIST_ID, aPlaylistId);
    }
    localBroadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper aContext) {
    return (readStatus(aContext) == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts here and also in isSaving; an expand job can end with a save when
   * SAVE_AFTER_EXPANDING is set.
   */
  static boolean isLoading(ContextWrapper aContext) {
    PlaylistStatus status = readStatus(aContext);
    return (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING);
  } 

  static boolean isSaving(ContextWrapper aContext) {
    PlaylistStatus status = readStatus(aContext);
    return (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();

    // Obtained here rather than in the constructor because a service's context is usable only from
    // onCreate onward.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // The loader is left alone while the status is SAVING; otherwise a running or pending loader
    // is marked CANCELLED. A running or pending expander is always cancelled.
    if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }
 
  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist = null;
    
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_PLAYLIST_LOAD.equals(action)) {
        // LOADING is stored before the file name is checked, so readers see a load in progress
        // even for a request that is about to fail.
        setStatus(PlaylistStatus.LOADING);
        String internalFileName = intent.getStringExtra(FILENAME);
        // Requests without this extra get this default limit; createLoadIntent always passes 0,
        // which disables the check.
        long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L); 
        
        if (internalFileName != null && !"".equals(internalFileName)) {
          playlist = loadPlaylist(internalFileName, maxAgeMillis);
          // Cancellation takes precedence over the load result: the service flag, the loader, or
          // an expander left over from an earlier expand job of this instance each turn the
          // outcome into CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(internalFileName, null);
          }
          else if (playlist == null) {
            // A null playlist without cancellation is reported here, and the status name, such as
            // NOT_FOUND, STALE or ERROR_LOADING, goes with the broadcast so receivers can tell
            // these cases apart.
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_STATUS, status.name());            
            localIntent.putExtra(FILENAME, internalFileName);
            localBroadcastManager.sendBroadcast(localIntent);
          }
          else {
            if (playlist != null) {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast goes out, so receivers can fetch the playlist with
                // getCurrentPlaylist.
                currentPlaylist = playlist;
                localIntent.putExtra(FILENAME, internalFileName);
                localIntent.putExtra(PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(localIntent);
            }
            
          }
        }
        else {
          // A null or empty file name is reported as ERROR_LOADING without creating a loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(internalFileName, null);
        }
      }
      else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist from an earlier load or from setCurrentPlaylist; without
        // one, the job ends as ERROR_EXPANDING with no id in the broadcast.
        playlist = currentPlaylist;
        if (playlist != null) {
          String playlistID = playlist.id;
          String internalFileName;
          String[] files;
          String[] titles;
          String[] descriptions;
          String[] trackTypes;
          
          // 0 is the default for a missing extra; callers must supply valid string-array ids for
          // all four, since each id is passed to getStringArray below.
          int filesResId = intent.getIntExtra(FILES_RES_ID, 0); 
          int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
          internalFileName = intent.getStringExtra(FILENAME);
          boolean saveAfterExpanding;
          // An empty file name disables the save even when it is requested; a null name does not,
          // and savePlaylist then reports ERROR_SAVING.
          if ("".equals(internalFileName)) {
            saveAfterExpanding = false;
          }
          else {
            saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
          }

          // Only the service-level flag is checked before expanding; a cancel that arrives during
          // expand is caught through expander.isCancelled below.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            playlist = null;
            return;
          }
          else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              // The new expander copies the id, name, author, image URL, description and link from
              // the current playlist, so only the track lists come from the resources.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                files = res.getStringArray(filesResId);
                titles = res.getStringArray(titlesResId);
                descriptions = res.getStringArray(descriptionsResId);
                trackTypes = res.getStringArray(trackTypesResId);
                expander.author = playlist.author;  
                expander.imageUrl = playlist.imageUrl;  
                expander.description = playlist.description;  
                expander.link = playlist.link;  
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else {
                playlist = null;
              }
            }
            else {
              playlist = null;
            }
          }
          
          // A cancelled expander overrides whatever build returned.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // The audio service receives currentPlaylist as it was before this expansion,
              // because the field is replaced with the expanded playlist only a few lines below.
              AudioService.onPlaylistExpanded(currentPlaylist);
              if (playlist != null) {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                localIntent.putExtra(PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(localIntent);
              }
              
              // The save runs after the expanded broadcast, so receivers see EXPANDED first and
              // then a saved or error broadcast, while the status moves on to SAVED or
              // ERROR_SAVING.
              if (saveAfterExpanding) {
                savePlaylist(playlist, internalFileName); // this will broadcast the results
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistID);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_PLAYLIST_SAVE.equals(action)) {
        // savePlaylist sets SAVING again; a null currentPlaylist or a missing file name ends as
        // ERROR_SAVING with an error broadcast.
        setStatus(PlaylistStatus.SAVING);
        playlist = currentPlaylist;
        String internalFileName = intent.getStringExtra(FILENAME);
        savePlaylist(playlist, internalFileName); // this will broadcast the results
      }
      else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand()
        ;
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so it can reach the loader and expander
    // of a job that is still running on the worker thread.
    if (intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf ends the service, and onDestroy then cancels whatever is still running; the
      // cancel intent itself is still handed to super, and onHandleIntent does nothing with it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
