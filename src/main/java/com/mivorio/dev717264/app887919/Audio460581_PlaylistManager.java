package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. It stores
 * each status change in shared preferences so other components can poll readStatus, and reports
 * results through local broadcasts.
 */
public class Audio460581_PlaylistManager extends IntentService {
  private LocalBroadcastManager broadcastManager;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  private volatile PlaylistLoader playlistLoader;
  private volatile PlaylistExpander playlistExpander;

  /**
   * This is static so the playlist outlives each service instance. EXPAND and SAVE act on whatever
   * LOAD, an earlier EXPAND or setCurrentPlaylist left here.
   */
  private static Playlist currentPlaylist = null;

  public Audio460581_PlaylistManager() {
    super("Audio460581_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While status is SAVING a running loader is not cancelled. Otherwise a load or save in
    // progress is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null) {
        if (playlistLoader.isPending() || playlistLoader.isRunning()) {
          playlistLoader.state = LoaderState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isRunning() || playlistExpander.isPending()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  // ==========================================================================
  // Service state
  // ==========================================================================

  private static final String STATUS_PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460581.PlaylistManager";

  private static final String PREF_STATUS = "STATUS";

  /**
   * Action and broadcast names are this prefix plus "action." or "broadcast.", so receivers must
   * build their filters the same way.
   */
  public static String getPrefix() {
    return "com.mivorio.dev717264.app887919.Audio460581.PlaylistManager.";
  }

  /**
   * commit writes synchronously, so readStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    writeStatus(PREF_STATUS, status);
  }

  private void writeStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status was ever stored. A stored string that is not a PlaylistStatus
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  // ==========================================================================
  // Intent actions
  // ==========================================================================

  // Incoming intent: Load playlist from local file.
  private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
  public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio460581_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
    // gets one day instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  // Incoming intent: Expand playlist with track info from resources, optionally saving it to a local file.
  private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Incoming intent: Save playlist to local file.
  private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
  public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

  // Incoming intent: Cancel operation.
  private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

  // Outgoing intent: Playlist loaded and is fresh, ready for use.
  private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

  // Outgoing intent: Playlist not loaded; missing, stale or unreadable.
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  // Outgoing intent: Playlist saved.
  private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

  // Outgoing intent: Playlist expanded.
  private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

  // Outgoing intent: Error.
  private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

  // ==========================================================================
  // Intent action handlers
  // ==========================================================================

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        if (filename != null && !"".equals(filename)) {
          // Start by loading playlist from local file.
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Cancelled while loading?
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);  // Send error message to inform whomever that the service was not able to load the playlist.
          } else if (playlist != null) {
            // Playlist loaded. Send loaded message.
            if (playlist != null) {
              Intent rIntent = new Intent();
              rIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              rIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist is set as current before the broadcast, so receivers calling
              // getCurrentPlaylist get this playlist.
              setCurrentPlaylist(playlist);
              rIntent.putExtra(EXTRA_FILENAME, filename);
              rIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(rIntent);
            }
          } else {
            // Playlist not loaded.
            Intent rIntent = new Intent();
            rIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            rIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
            rIntent.putExtra(EXTRA_STATUS, status.name());
            rIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(rIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);  // Send error message to inform whomever that the file name is missing.
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Get current playlist to expand.
        Playlist playlist = getCurrentPlaylist();
        // Expanding needs a playlist that was set earlier; it is never loaded here.
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);  // Send error message to inform whomever that there is no playlist to expand.
        } else {
          final String playlistId = playlist.id;

          // Arguments passed into service.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off. A null filename passes this test, and savePlaylist
          // then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Cancelled?
          Playlist playlistWithExpandedInformation = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);  // Send error message to inform whomever that the service was not able to expand the playlist.
            return;
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
              if (playlistExpander != null) {
                // Read track file names, titles, descriptions and types from resources.
                String[] file = res.getStringArray(filesResId);
                String[] title = res.getStringArray(titlesResId);
                String[] description = res.getStringArray(descriptionsResId);
                String[] trackType = res.getStringArray(trackTypesResId);

                // Carry over the playlist's properties.
                playlistExpander.description = playlist.description;
                playlistExpander.imageUrl = playlist.imageUrl;
                playlistExpander.author = playlist.author;
                playlistExpander.link = playlist.link;
                // Expand playlist with information on track titles, descriptions, etc.
                PlaylistExpander playlistBuilder = playlistExpander.expand(file, title, description, trackType);
                // Get playlist
                playlistWithExpandedInformation = playlistBuilder.build();
              }
            }
          }
          // The expander's own cancel flag overrides a playlist that was already built.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);  // Send error message to inform whomever that the service was not able to expand the playlist.
          } else if (playlistWithExpandedInformation != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion; the expanded copy
            // becomes the current playlist.
            AudioService.onPlaylistExpanded(playlist);
            if (playlistWithExpandedInformation != null) {
              Intent rIntent = new Intent();
              rIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              rIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlistWithExpandedInformation);
              rIntent.putExtra(EXTRA_PLAYLIST_ID, playlistWithExpandedInformation.id);
              broadcastManager.sendBroadcast(rIntent);
            }
            // Save as indicated.
            if (saveAfterExpanding) {
              savePlaylist(playlistWithExpandedInformation, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);  // Send error message to inform whomever that the service was not able to expand the playlist.
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If no current playlist exists, savePlaylist reports ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * This runs on the main thread before the intent is queued, so CANCEL reaches a loader or
   * expander that is still busy on the worker thread. The cancelled flag is never cleared.
   * stopSelf ends this instance, so a later start gets a fresh instance with the flag false.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (playlistLoader != null) {
          playlistLoader.state = LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns null when the playlist is stale, cancelled, failed, missing or unreadable. Status
   * stays LOADING for a cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    // Prepare a playlist loader from which we can check status and possibly cancel the loading.
    playlistLoader = new PlaylistLoader();
    Playlist playlist = null;
    if (playlistLoader != null) {
      try {
        // The time is taken before loading, so the load's own duration does not add to the age.
        final long timeNow = System.currentTimeMillis();
        // Call the loader blocking the current thread.
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          final long diffMilliSecs = timeNow - playlistLoader.timestamp;
          // A max age of 0 or less accepts any age. A timestamp in the future counts as stale.
          // Example: maxAge 86,400,000 and a file 25 hours old give diff 90,000,000, which is
          // STALE and returns null.
          if (maxAge > 0 && (diffMilliSecs < 0 || diffMilliSecs > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * The new loader replaces the field so that a CANCEL reaches the save. SAVED follows any save
   * that returns without throwing.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // Valid arguments?
    if (playlist == null || filename == null || "".equals(filename)) {
      // Arguments are not valid. Inform user of error condition.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);  // Send error message to inform whomever that a playlist could not be saved.
    } else {
      // Show that we are saving a playlist.
      setStatus(PlaylistStatus.SAVING);

      // Prepare a playlist loader from which we can check status and possibly cancel the saving.
      playlistLoader = new PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          // Call the loader blocking the current thread.
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);  // Send error message to inform whomever that a playlist could not be saved.
        }
      }
    }
  }

  private void broadcastSaved(String filename) {
    Intent rIntent = new Intent();
    rIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    rIntent.addCategory(Intent.CATEGORY_DEFAULT);
    rIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(rIntent);
  }

  /**
   * The status is read when sending, so callers must call setStatus before this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent rIntent = new Intent();
    rIntent.setAction(BROADCAST_ERROR);
    rIntent.addCategory(Intent.CATEGORY_DEFAULT);
    rIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      rIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      rIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(rIntent);
  }
}
