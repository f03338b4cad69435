/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picking the job from the intent's action string. Each job moves a status through setStatus,
 * which keeps it in a field and also commits it to private shared preferences so the static
 * is...() checks can read it from any context. Results go out as local broadcasts carrying the
 * filename, status name or playlist id. A loaded or expanded playlist is kept in a static field
 * that the expand and save jobs read, so a load has to come before an expand or save. Cancel
 * intents are caught in onStartCommand and set flags that the running job checks once its work
 * returns.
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

public class Audio460670_PlaylistManager extends IntentService
{
  /**
   * Static so it outlives each service instance, since an IntentService stops itself when its
   * queue drains and later expand or save jobs still need the playlist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set only by a CANCEL intent in onStartCommand and never cleared, so it affects every later job
   * in this instance's queue.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand cancels these on the main thread while onHandleIntent uses
   * them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value passed to setStatus; the static queries read the copy in preferences
   * instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio460670_PlaylistManager()
  {
    super("Audio460670_PlaylistManager");
  }

  /**
   * Sets max age 0, which turns off the staleness check in loadPlaylist; without the extra,
   * onHandleIntent would fall back to one day.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev717264.app887919.Audio460670.PlaylistManager.action.LOAD", null, paramContext, Audio460670_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null for a stale, missing or unreadable file, and the status records which. A
   * loader with an error yields null with ERROR_LOADING; a cancelled one leaves the status as it
   * was.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return localPlaylist;
    try
    {
      // The clock is read before loading, so age is measured from when the load started.
      long l = System.currentTimeMillis();
      this.loader.load(this, paramString);
      if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
      {
        // Example: max age 86400000 and a file stamped 90000000 ms before the clock read gives age
        // 90000000, over the limit, so STALE and null.
        long age = l - this.loader.timestamp;
        // A positive max age rejects files that are too old or dated in the future.
        if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return localPlaylist;
        }
        // Reached only after load succeeded and passed the age check; AudioService is told before
        // the caller broadcasts.
        localPlaylist = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist);
      }
      else if (this.loader.hasFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return null;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    // Reached only after an IOException other than FileNotFoundException; every other path has
    // already returned.
    setStatus(PlaylistStatus.ERROR_LOADING);
    return null;
  }

  /**
   * Lets callers without a service instance query the status; UNKNOWN if it was never written.
   * valueOf throws IllegalArgumentException if the stored string names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460670.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getPrefsName()
  {
    return "com.mivorio.dev717264.app887919.Audio460670.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
   * broadcast; an IOException from save ends the same way after printing its trace.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Every status change is written with commit(), which is synchronous, so a static query made
   * right afterwards sees it.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    putStatusPref("STATUS", paramPlaylistStatus);
  }

  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev717264.app887919.Audio460670.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void putStatusPref(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460670.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences == null)
      return;
    SharedPreferences.Editor localEditor = localSharedPreferences.edit();
    if (localEditor == null)
      return;
    localEditor.putString(paramString, paramPlaylistStatus.name());
    localEditor.commit();
  }

  /**
   * Sends the current status name plus the filename and playlist id when they are non-null, so
   * receivers can tell which job failed.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev717264.app887919.Audio460670.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    boolean bool = false;
    if (localPlaylistStatus == PlaylistStatus.EXPANDING)
      bool = true;
    return bool;
  }

  /**
   * These helpers test the persisted status, so they reflect the last job even after the service
   * has been destroyed.
   */
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    boolean bool = false;
    if ((localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING))
      bool = true;
    return bool;
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    boolean bool = false;
    if ((localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING))
      bool = true;
    return bool;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here rather than in the constructor because the service Context is not usable until
    // onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is left alone while SAVING so a save already writing is not cut off; otherwise
    // pending or running loaders and expanders are marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    Object localObject = paramIntent.getAction();
    if ("com.mivorio.dev717264.app887919.Audio460670.PlaylistManager.action.LOAD".equals(localObject))
    {
      setStatus(PlaylistStatus.LOADING);
      localObject = paramIntent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
      // The default of 86400000 ms (24 hours) applies only when the extra is missing;
      // createLoadIntent always sets 0.
      long l = paramIntent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((localObject == null) || ("".equals(localObject)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError((String)localObject, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist((String)localObject, l);
      // Checks all three cancel sources after the load returns; an expander left from an earlier
      // EXPAND job in this instance also counts.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError((String)localObject, null);
        return;
      }
      // Null here means STALE, NOT_FOUND or ERROR_LOADING, and the status name in the broadcast
      // tells the receiver which.
      if (localPlaylist == null)
      {
        localObject = new Intent();
        ((Intent)localObject).setAction("com.mivorio.dev717264.app887919.Audio460670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        ((Intent)localObject).addCategory("android.intent.category.DEFAULT");
        ((Intent)localObject).putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", this.status.name());
        ((Intent)localObject).putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", paramIntent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME"));
        this.broadcastManager.sendBroadcast((Intent)localObject);
        return;
      }
      if (localPlaylist == null)
        return;
      paramIntent = new Intent();
      paramIntent.setAction("com.mivorio.dev717264.app887919.Audio460670.PlaylistManager.broadcast.PLAYLIST_LOADED");
      paramIntent.addCategory("android.intent.category.DEFAULT");
      // Stored before broadcasting so receivers that call getCurrentPlaylist see the new playlist.
      currentPlaylist = localPlaylist;
      paramIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", (String)localObject);
      paramIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
      this.broadcastManager.sendBroadcast(paramIntent);
      return;
    }
    if ("com.mivorio.dev717264.app887919.Audio460670.PlaylistManager.action.EXPAND".equals(localObject))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expanding works on whatever the last LOAD or EXPAND stored; with nothing stored it fails
      // at once.
      localObject = currentPlaylist;
      if (localObject == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str = ((Playlist)localObject).id;
      // The four string arrays are looked up by these resource ids and handed to the expander
      // together.
      int i = paramIntent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String dest_filename = paramIntent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
      // Saving after expanding needs the flag; an empty filename turns it off, but a missing
      // (null) one does not, and savePlaylist then reports ERROR_SAVING.
      boolean bool1 = "".equals(dest_filename);
      boolean n = false;
      if (!bool1)
      {
        boolean bool2 = paramIntent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        n = false;
        if (bool2)
          n = true;
      }
      Playlist localPlaylist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, ((Playlist)localObject).id);
        return;
      }
      else if (localObject != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          // The expander takes id, name, author, image URL, album and genre from the current
          // playlist and builds a new playlist from the four arrays.
          this.expander = new Playlist.PlaylistExpander(((Playlist)localObject).id, ((Playlist)localObject).name);
          if (this.expander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(m);
            this.expander.author = ((Playlist)localObject).author;
            this.expander.imageUrl = ((Playlist)localObject).imageUrl;
            this.expander.album = ((Playlist)localObject).album;
            this.expander.genre = ((Playlist)localObject).genre;
            localPlaylist = this.expander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
        }
      }
      // A cancel from onStartCommand is seen here after expand returns and wins over any built
      // result.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str);
        return;
      }
      if (localPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded((Playlist)localObject);
        if (localPlaylist != null)
        {
          paramIntent = new Intent();
          paramIntent.setAction("com.mivorio.dev717264.app887919.Audio460670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          paramIntent.addCategory("android.intent.category.DEFAULT");
          // The expanded playlist replaces the current one before the broadcast and before the
          // optional save.
          currentPlaylist = localPlaylist;
          paramIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.broadcastManager.sendBroadcast(paramIntent);
        }
        if (n)
          savePlaylist(localPlaylist, dest_filename);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, str);
      return;
    }
    if ("com.mivorio.dev717264.app887919.Audio460670.PlaylistManager.action.SAVE".equals(localObject))
    {
      // Uses the static current playlist; if none is set, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.mivorio.dev717264.app887919.Audio460670.PlaylistManager.action.CANCEL".equals(localObject);
  }

  // Cancel requests are handled here so they take effect while a queued job is running.
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.mivorio.dev717264.app887919.Audio460670.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // After flagging, stopSelf lets onDestroy cancel again, and super still queues this intent,
      // where onHandleIntent matches no job for it.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
