/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus both in a volatile field and
 * in SharedPreferences, so the static helpers can read progress from any context even when the
 * service is not running. A load puts its result in the static currentPlaylist and notifies
 * AudioService. An expand reads that playlist, builds a new one from four string-array resources,
 * replaces currentPlaylist and can then save it. Cancel requests arrive through onStartCommand on
 * the main thread, which sets flags and marks the live loader or expander that the worker checks
 * after each job.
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

public class Audio460740_PlaylistManager extends IntentService {
  /**
   * Name of the preferences file that holds only the persisted status under KEY_STATUS.
   */
  private static final String PREFS = "com.mivorio.dev717264.app887919.Audio460740.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  /**
   * Action strings are built from getPrefix(), while the extras below use a different literal
   * prefix, so the two sets of names must not be mixed up.
   */
  private static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

  private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by onStartCommand on the main thread and read by the worker in onHandleIntent.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it is shared with other classes in the package through the accessors and outlives
   * any single service instance.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile so onStartCommand and onDestroy see the loader the worker most recently created and
   * can mark it cancelled mid-job.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * These checks read the persisted status rather than the field, so they answer correctly from
   * any component, with UNKNOWN when nothing has been stored yet.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio460740_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 accepts a stored playlist of any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable, too old, cancelled or failed. Status
   * records the reason, except on cancel, which leaves the caller's LOADING in place.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist lPlaylist = null;
    // Stored in the field before loading so a concurrent cancel can reach this exact loader.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before the load, so time spent loading does not count toward the
        // file's age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return lPlaylist;
        }
        final long age = now - loader.timestamp;
        // With a limit of 3,600,000 ms and a timestamp two hours old, age is 7,200,000, so the
        // result is STALE; a timestamp in the future gives a negative age and is STALE too, while
        // a limit of 0 skips the check.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return lPlaylist;
        }
        lPlaylist = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the playlist here, before onHandleIntent publishes it in
        // currentPlaylist and broadcasts it.
        AudioService.onPlaylistLoaded(lPlaylist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return lPlaylist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, such as when nothing has been loaded yet, or a null or empty filename,
    // fails at once with ERROR_SAVING and an error broadcast.
    if (playlist == null || filename == null ||
        "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the shared loader field; while status is SAVING, onDestroy leaves this loader
      // alone so the write can finish.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Keeps the field and the stored copy in step: the field feeds broadcast extras and onDestroy,
   * the stored copy feeds readStatus.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    storeStatus(KEY_STATUS, newStatus);
  }

  private void storeStatus(String key, PlaylistStatus value) {
    final SharedPreferences settings =
      getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is visible to readStatus as soon as this
        // returns; blocking is acceptable on the worker thread.
        editor.commit();
      }
    }
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences settings =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (settings != null && settings.contains(KEY_STATUS)) {
      final String statusName = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
      // constant.
      playlistStatus = PlaylistStatus.valueOf(statusName);
    }
    return playlistStatus;
  }

  public static String getPrefix() {
    return "com.mivorio.dev717264.app887919.Audio460740.PlaylistManager.";
  }

  public Audio460740_PlaylistManager() {
    // The name is used for the worker thread that runs onHandleIntent.
    super("Audio460740_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained before any intent is handled, so every broadcast method can use it; local
    // broadcasts reach only receivers in this process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is deliberately not cancelled, while an expander is cancelled in any state it
    // reports as pending or running.
    if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the limit is 1000*60*60*24 = 86,400,000 ms, one day; createLoadIntent
        // always supplies 0, meaning no limit.
        final long maxAgeMillis = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist lPlaylist = loadPlaylist(filename, maxAgeMillis);
          // Any of three signals counts as cancellation: the flag from onStartCommand, a loader
          // marked cancelled, or an expander that reports cancelled.
          if (cancelled || (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (lPlaylist != null) {
            if (lPlaylist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is assigned before sending, so receivers that call
              // getCurrentPlaylist get the new playlist.
              currentPlaylist = lPlaylist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status set inside loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING, tells
            // receivers why nothing was loaded.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          Playlist expanded = null;
          // Each id defaults to 0, which is not a valid resource, so a missing extra makes
          // getStringArray throw Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off, but a null filename passes this test and
          // savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(playlist.id,
                  playlist.name);
              if (expander != null) {
                final String[] files =
                  resources.getStringArray(filesResId);
                final String[] titles =
                  resources.getStringArray(titlesResId);
                final String[] descriptions =
                  resources.getStringArray(descriptionsResId);
                final String[] trackTypeCodes =
                  resources.getStringArray(trackTypesResId);
                // The playback position and modes are carried into the expander before expand
                // runs.
                expander.currentIndex = playlist.getCurrentIndex();
                expander.repeatMode = playlist.repeatMode;
                expander.shuffleMode = playlist.shuffleMode;
                expander.position = playlist.position;
                expanded = expander.expand(files, titles, descriptions, trackTypeCodes).build();
              }
            }
          }
          // Checked after expansion so a cancel that arrived during expand is reported as
          // CANCELLED_EXPANDING even if a playlist was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion, since currentPlaylist
            // is replaced only below.
            AudioService.onPlaylistExpanded(playlist);
            if (expanded != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding) {
              // The save runs on the same worker after the EXPANDED broadcast, moving status on to
              // SAVING and then SAVED or ERROR_SAVING.
              savePlaylist(expanded, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // Reached when no playlist has been loaded, so the error carries neither filename nor
          // playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        // Set before validation; savePlaylist sets it again on success paths or replaces it with
        // ERROR_SAVING on bad input.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    final Intent broadcast = new Intent();
    broadcast.setAction(ACTION_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastError(String filename, String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(ACTION_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status name lets receivers tell which operation failed; filename and id are
    // added only when known.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service triggers onDestroy, which cancels again whatever is still pending
        // or running.
        stopSelf();
      }
    }
    // The cancel intent still goes to super, which queues it for onHandleIntent, where the cancel
    // branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
