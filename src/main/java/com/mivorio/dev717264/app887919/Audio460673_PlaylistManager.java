/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time, and
 * reports each outcome to in-process receivers through LocalBroadcastManager. onHandleIntent
 * dispatches by action: LOAD reads a saved playlist through a Playlist.PlaylistLoader and checks
 * its age, EXPAND builds a new playlist from string-array resources through a
 * Playlist.PlaylistExpander, and SAVE writes the current playlist. The static currentPlaylist
 * links these steps, because EXPAND and SAVE work on whatever LOAD, EXPAND or setCurrentPlaylist
 * last stored. Each status change goes to a volatile field and to private SharedPreferences, so
 * static helpers elsewhere can read progress. A CANCEL intent is handled in onStartCommand,
 * flagging the running loader or expander and stopping the service.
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

public class Audio460673_PlaylistManager extends IntentService
{

  /**
   * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread; loader is replaced by each load and each save,
   * expander by each expand.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Also copied into the STATUS extra of error and not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  /**
   * Static, so it outlives a single service instance; a playlist stored here stays available to
   * later intents and to other classes in the process.
   */
  private static Playlist currentPlaylist;
  
  public Audio460673_PlaylistManager()
  {
    super("Audio460673_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While SAVING, the loader holds the playlist being written, so it is left alone; otherwise a
    // running or pending load is marked cancelled before the service goes away.
    if ((status != PlaylistStatus.SAVING) && (loader != null)
        && (loader.isRunning() || loader.isPending()))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
    {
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
      if ("com.mivorio.dev717264.app887919.Audio460673.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String playlistFilename = intent
            .getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
        // Without the extra the maximum age is 86400000 ms, which is 24 hours; createLoadIntent
        // passes 0 instead, which accepts a saved playlist of any age.
        final long maxAge = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist = null;
        // A missing or empty filename skips loading and reports ERROR_LOADING; when the filename
        // is null the error broadcast carries no FILENAME extra.
        if ((playlistFilename != null) && !"".equals(playlistFilename))
        {
          playlist = loadPlaylist(playlistFilename, maxAge);
          // Cancellation is checked after the load returns and wins over any result, so a playlist
          // read just before a CANCEL is discarded rather than stored in currentPlaylist.
          if (cancelled
              || ((loader != null) && loader.isCancelled())
              || ((expander != null) && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
          } else if (playlist == null)
          {
            // The STATUS extra carries whatever loadPlaylist left, such as NOT_FOUND or STALE, so
            // a receiver can tell why nothing was loaded.
            final Intent broadcastIntent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                playlistFilename);
            broadcaster.sendBroadcast(broadcastIntent);
          } else if (playlist != null)
          {
            final Intent broadcastIntent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460673.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting, so a receiver that reacts by calling getCurrentPlaylist
            // finds the new playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                playlistFilename);
            broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        } else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
        }
      } else if ("com.mivorio.dev717264.app887919.Audio460673.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the static field, so a later setCurrentPlaylist does not change which
        // playlist this expansion works on.
        final Playlist rootPlaylist = currentPlaylist;
        Playlist expanded = null;
        String savedPlaylistId = null;
        if ((rootPlaylist != null))
        {
          savedPlaylistId = rootPlaylist.id;
          // Each ID must name a string-array resource, because getStringArray throws
          // Resources.NotFoundException for an ID it cannot find, including the default 0.
          final int filesArrayResId = intent.getIntExtra(
              "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesArrayResId = intent.getIntExtra(
              "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsArrayResId = intent.getIntExtra(
              "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesArrayResId = intent.getIntExtra(
              "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String saveAfterExpanding = intent
              .getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
          // Saving needs the flag and a non-empty filename; a null filename passes this test, but
          // savePlaylist then rejects it and reports ERROR_SAVING.
          final boolean save = ((!"".equals(saveAfterExpanding)) && intent
              .getBooleanExtra(
                  "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          // A CANCEL that arrived before expansion starts ends the intent here with the root
          // playlist's ID in the error broadcast.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, rootPlaylist.id);
            return;
          } else if (rootPlaylist != null)
          {
            final Resources res = getResources();
            if (res != null)
            {

              // Kept in a field so onStartCommand and onDestroy can cancel it while expand is
              // running.
              expander = new Playlist.PlaylistExpander(rootPlaylist.id,
                  rootPlaylist.name);
              if (expander != null)
              {
                final String[] files = res.getStringArray(filesArrayResId);
                final String[] titles = res.getStringArray(titlesArrayResId);
                final String[] descriptions = res
                    .getStringArray(descriptionsArrayResId);
                final String[] trackTypes = res
                    .getStringArray(trackTypesArrayResId);
                // The expanded playlist inherits the root's description, album, author and image
                // URL.
                expander.description = rootPlaylist.description;
                expander.album = rootPlaylist.album;
                expander.author = rootPlaylist.author;
                expander.imageUrl = rootPlaylist.imageUrl;

                expanded = expander
                    .expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // As with loading, a cancelled expander wins over a built playlist.
          if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, savedPlaylistId);
          } else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is handed the root playlist, not the expanded one.
            AudioService.onPlaylistExpanded(rootPlaylist);
            if (expanded != null)
            {
              final Intent broadcastIntent = new Intent(
                  "com.mivorio.dev717264.app887919.Audio460673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing the current playlist means a later SAVE intent writes the expanded
              // version.
              currentPlaylist = expanded;
              broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID",
                  expanded.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            // Saving runs after the EXPANDED broadcast, so status moves from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (save)
            {
              savePlaylist(expanded, saveAfterExpanding);
            }
          } else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, savedPlaylistId);
          }
        } else
        {
          // With no current playlist there is nothing to expand, so the error carries neither
          // filename nor playlist ID.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev717264.app887919.Audio460673.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        final String saveFilename = intent
            .getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
        // A null current playlist or an empty filename makes savePlaylist report ERROR_SAVING.
        savePlaylist(currentPlaylist, saveFilename);
      } else if ("com.mivorio.dev717264.app887919.Audio460673.PlaylistManager.action.CANCEL".equals(action))
      {
      }
    }
  }

	/*
   * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread, so CANCEL takes effect at once instead of waiting in
    // the queue behind the intent being worked on; the intent is still passed on to super and
    // later reaches onHandleIntent.
    if ((intent != null)
        && "com.mivorio.dev717264.app887919.Audio460673.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      // The flag stays set for the rest of this service instance and is checked by both LOAD and
      // EXPAND.
      cancelled = true;
      if (loader != null)
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }

      // Stopping leads to onDestroy, which applies the same cancel checks to whatever loader or
      // expander is current then.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns null when the load is cancelled, fails, is stale, the file is missing or an I/O error
   * occurs. On cancel no status is set, so LOADING stays; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
  {
    Playlist playlist = null;
    // Stored in the field before loading so a CANCEL can mark this loader while load is running.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before load, so time spent reading does not count toward the age; with maxAge
        // 86400000 and a timestamp 90000000 ms before now, loadedAge is 90000000 and the playlist
        // is STALE, and a timestamp in the future gives a negative age, also STALE.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled())
        {
        } else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        } else
        {
          final long loadedAge = now - loader.timestamp;
          // a non-positive maximum age accepts a saved playlist of any age
          if (!(maxAgeMilliseconds <= 0)
              && ((loadedAge < 0) || (loadedAge > maxAgeMilliseconds)))
          {
            setStatus(PlaylistStatus.STALE);
          } else
          {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about playlists that passed the age check.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Writes through a fresh loader that wraps the playlist; success broadcasts PLAYLIST_SAVED,
   * while invalid input or an IOException falls through to ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty filename, or an IOException during save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every status change goes through here so the field and the stored copy stay equal.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    final SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
        Context.MODE_PRIVATE);
    if (sp != null)
    {
      final SharedPreferences.Editor ed = sp.edit();
      if (ed != null)
      {
        ed.putString(key, status.name());
        // commit writes synchronously, so once setStatus returns, readStatus in another component
        // sees the new value.
        ed.commit();
      }
    }
  }

  private void broadcastSaved(String filename)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460673.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent
        .putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(broadcastIntent);

  }

  private void broadcastError(String filename, String playlistId)
  {

    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460673.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
    {
      broadcastIntent
          .putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * A maximum age of 0 disables the staleness check in loadPlaylist, so any saved playlist that
   * loads is accepted.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    final Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460673.PlaylistManager.action.LOAD", null, context,
        Audio460673_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Matches the start of every action and broadcast name used here, but not the extra keys, which
   * lack the Audio460673 segment.
   */
  public static String getPrefix()
  {
    return "com.mivorio.dev717264.app887919.Audio460673.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Expanding counts as loading for callers of this check.
   */
  static boolean isLoading(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when no status was ever stored; otherwise the stored name, written by
   * saveStatus with name(), is turned back into the enum constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sp = context.getSharedPreferences(
        PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    if (sp != null)
    {
      if (sp.contains("STATUS"))
      {
        status = PlaylistStatus.valueOf(sp.getString(
            "STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * True while a save or an expansion is the last recorded status.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Name of the private preferences file that holds the STATUS key shared by saveStatus and
   * readStatus.
   */
  private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev717264.app887919.Audio460673.PlaylistManager";
}
