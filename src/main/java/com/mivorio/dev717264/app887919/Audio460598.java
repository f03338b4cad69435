/*
 * Runs a playlist screen that shows audio tracks with playback controls, while actual playback is
 * done by a bound AudioService and download records are kept by a bound AudioCacheService. The
 * playlist is either built directly from resource arrays or obtained through
 * Audio460598_PlaylistManager. The manager is driven by start-service intents, and its local
 * broadcasts reach PlaylistManagerReceiver, which turns them into list and service updates.
 * onStart binds both services and registers the receivers, and onStop saves, cancels and unbinds.
 * The playlist field, the bound service object and the cached views are shared by the click
 * handlers, the broadcast receivers and a once-a-second progress updater. Ringtone-type actions
 * pass through chained permission steps that keep their target in pendingRequestCode and
 * pendingTrackIndex until a result arrives.
 */
package com.mivorio.dev717264.app887919;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio460598 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  /**
   * File name passed to the playlist manager with every load, save and expand request, so all
   * three requests name the same stored file.
   */
  private static final String AUDIO_PLAYLIST_FILENAME = "Audio460598_playlist.json";
  /**
   * This screen's own cache file; the cache connection passes it to mergeAndDelete right after
   * switching the cache service to its shared file.
   */
  private static final String AUDIO_CACHE_FILENAME = "Audio460598_cache.dat";

  /**
   * Theme index used to look up the app name for share text; it stays -1 until onCreate fills it
   * from AppTheme.getThemeId.
   */
  int appIndex = -1;

  /**
   * Request code and playlist position of a ringtone-type action that is waiting on a permission
   * answer, with -1 in both meaning nothing is pending. They carry the target through the settings
   * screen and the permission prompt, and every final outcome, whether grant, refusal or cancel,
   * resets them to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private Toast toast = null;
  /**
   * Tint of the play, pause, skip and time widgets and of an active shuffle or repeat indicator;
   * applyThemeColors replaces both colours from the theme or from a supplied text colour.
   */
  private int primaryColor = 0xdfffffff;
  private int indicatorColor = 0xdfffffff;

  /**
   * Request codes for the storage permission prompt; each one maps to a single RingtoneManager
   * type in both ensureStoragePermission and onRequestPermissionsResult. The code 50 below belongs
   * to the system write-settings screen and returns through onActivityResult instead.
   */
  private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
  private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_STORAGE_PERMISSION_ALARM_SOUND = 3;
  private static final int REQUEST_CHANGE_SYSTEM_SETTINGS_PERMISSION = 50;
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate; a key must be identical
   * in both places or the restored value quietly falls back to the Bundle default.
   */
  private static final String CURRENT_TRACK_INFO_VISIBLE = "ShowingTrackInfo";
  private static final String CURRENT_TRACK_DESCRIPTION = "LastBad7Html";
  private static final String PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
  private static final String CURRENT_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String CURRENT_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String CURRENT_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String CURRENT_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String CURRENT_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String CURRENT_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String CURRENT_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String START_PROGRESS_AFTER_RESTART = "StartProgressWhenActionReady";
  private static final String REFRESH_ACTION_VISIBLE = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATUS_TEXT = "StatusText";
  /**
   * Launch intent extras; the auto-play extra holds a playlist position to start and is read only
   * on a fresh start with no saved state.
   */
  private static final String START_UP_INTENT_EXTRA = "fromNotification";
  private static final String AUTO_PLAY_TRACK_INTENT_EXTRA = "AutoPlayTrack";

  // Context menu groups.
  private static final int MENU_RINGTONE = 1;
  private static final int MENU_NOTIFICATION_SOUND = 2;
  private static final int MENU_ALARM_SOUND = 3;
  private static final int MENU_SHARE = 4;
  private static final int MENU_TRACK_INFO = 6;
  /**
   * These groups are handled in onContextItemSelected along with the ones onCreateItemContextMenu
   * adds; in every case the group id selects the action and the item id carries the playlist
   * position.
   */
  private static final int MENU_PLAY_IN_BACKGROUND = 11;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_PLAY = 14;
  private static final int MENU_PLAY_INLINE = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_RESET = 18;
  private static final int MENU_DELETE = 19;

  /**
   * serviceBound turns true only in onServiceConnected, while bindRequested records that onStart
   * has already called bindService, so a second onStart before the connection arrives does not
   * bind again. onStop resets both.
   */
  private boolean serviceBound = false;
  private AudioService audioService;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private boolean bindRequested = false;
  /**
   * The list shown on screen. When the service already holds the same playlist, onServiceConnected
   * replaces this field with the service's object, so both sides then work on one instance.
   */
  private Playlist playlist;
  private PlaylistLoader playlistLoader;
  private PlayerType playerType = PlayerType.STREAM;
  private LocalBroadcastManager broadcastManager;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View trackInfoView;
  private boolean retaining;
  /**
   * True when the track resources call for expansion through the playlist manager; the screen then
   * loads, saves and refreshes through the manager instead of building the list itself, and
   * onRestart and onStop act only in that case.
   */
  private boolean playlistExpandable;
  private static boolean initialized = true;
  private static MivorioActivity.AdGate licenseChecker = new MivorioActivity.AdGate();
  /**
   * refreshSpinning parks a spinner request made while no refresh menu item existed, and
   * onCreateOptionsMenu starts the spinner once the item is found. needRefreshAction decides
   * whether the refresh item stays in the menu at all.
   */
  private boolean refreshSpinning;
  private boolean needRefreshAction;
  private MenuItem refreshItem;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched and the task fetching it. Both are set when a fetch starts
   * in onPrepareDialog and cleared together when info arrives, the progress dialog is cancelled,
   * the asset cannot be opened or the activity is destroyed.
   */
  AudioItem pendingItem;
  TrackInfoTask metadataTask;
  /**
   * Compared against a track URI by isNewHtml and carried across recreation in the saved state;
   * being volatile, any read sees the latest write from any thread.
   */
  volatile String lastHtml;
  /**
   * Playlist position asked for by the launch intent, or -1; refreshList or onServiceConnected
   * consumes it once both a playlist and the service exist.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;
  private int controlsColor;
  private boolean showShareAction = true;
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showContextShare = true;
  /**
   * Created on the thread that constructs the activity, so runnables posted to it run there;
   * showTrackInfo and the track-info fallback paths post through it so dialog work is done on that
   * thread.
   */
  private final Handler handler = new Handler();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The playlist travels to the manager through the static setter rather than inside the intent,
   * so the setter is called before startService hands over the SAVE action.
   */
  private void savePlaylist()
  {
    final Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460598.PlaylistManager.action.SAVE", null, this, Audio460598_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
    Audio460598_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }

  /**
   * Registered in onStart for the two SetRingtoneService broadcasts and unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Turns the playlist manager's replies into screen and service updates: a loaded or expanded
   * playlist replaces the field, PLAYLIST_NOT_LOADED starts an expansion from resources, and an
   * expansion error stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev717264.app887919.Audio460598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the field is replaced: the service is pointed at the new playlist only if
        // it holds none or holds the one this screen showed so far, which leaves playback of any
        // other playlist alone. With no service the flag stays false, which also keeps the
        // audioService calls below from running on null.
        boolean changePlaylist;
        if (audioService != null)
        {
          final Playlist servicePlaylist = audioService.getPlaylist();
          changePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
        }
        else
        {
          changePlaylist = false;
        }

        // Read before the swap, so the modes come from preferences or the old playlist and never
        // from the one just loaded; the loaded playlist then takes the user's modes over whatever
        // was stored with it.
        final Playlist.RepeatMode rm = getRepeatMode();
        final Playlist.ShuffleMode sm = getShuffleMode();

        // A null result means the manager published no playlist, and the broadcast then changes
        // nothing on screen.
        final Playlist plt = Audio460598_PlaylistManager.getLastPlaylist();
        if (plt != null)
        {
          playlist = plt;
          // Restore the repeat and shuffle modes
          playlist.repeatMode = rm;
          playlist.shuffleMode = sm;
          syncServicePlaylist(playlist);
          refreshList();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Writes the loaded playlist back through the manager, now carrying the restored repeat
          // and shuffle modes.
          savePlaylist();

          if (changePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlaybackUi();

          // A paused track of this playlist starts the blinking of the elapsed time, the same as
          // on service connection.
          if (audioService != null && isPlaylistActive())
          {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
              if (blinkHelper != null)
                blinkHelper.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev717264.app887919.Audio460598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist could be loaded, so the list is rebuilt from the resource arrays,
        // which also starts the refresh spinner.
        expandPlaylist();
      }
      else if ("com.mivorio.dev717264.app887919.Audio460598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as PLAYLIST_LOADED except that nothing is saved here, because expandPlaylist
        // already asked the manager to save after expanding, and the playback UI is not refreshed.
        // The spinner stops whether or not a playlist came back.
        boolean changePlaylist;
        if (audioService != null)
        {
          final Playlist servicePlaylist = audioService.getPlaylist();
          changePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
        }
        else
        {
          changePlaylist = false;
        }

        final Playlist.RepeatMode rm = getRepeatMode();
        final Playlist.ShuffleMode sm = getShuffleMode();

        final Playlist plt = Audio460598_PlaylistManager.getLastPlaylist();
        if (plt != null)
        {
          playlist = plt;
          // Restore the repeat and shuffle modes
          playlist.repeatMode = rm;
          playlist.shuffleMode = sm;
          syncServicePlaylist(playlist);
          refreshList();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (changePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshSpinner();
      }
      else if ("com.mivorio.dev717264.app887919.Audio460598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev717264.app887919.Audio460598.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
        // constant; a missing extra skips the switch entirely.
        final String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_EXPANDING:
            stopRefreshSpinner();
            break;
          default:
            break;
          }
        }
      }
    }
  }
  private PlaylistManagerReceiver playlistReceiver;

  // Hands the new playlist to the service, keeping the now playing track selected in it.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // Playlist.prepare() runs before any of the playlist comparisons below.
        Playlist.prepare();
        // If the service playlist already matches the screen's playlist field, the index
        // carry-over is skipped and only the player state is copied. Otherwise a service playlist
        // that is not the same list as newPlaylist is left untouched and the method returns
        // without calling setPlaylist.
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          // The service's own index is trusted only when it points at the item the service reports
          // as current. Otherwise that item is searched in newPlaylist, first as an item and then
          // by URI; for example, a current item at index 3 in the service list but at index 5 in
          // the new list yields 5.
          int nowPlayingIndex = servicePlaylist.getCurrentIndex();
          if (nowPlayingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(nowPlayingIndex), audioService.getCurrentItem()))
          {
            final AudioItem nowPlaying = audioService.getCurrentItem();
            if (nowPlaying != null)
            {
              nowPlayingIndex = newPlaylist.indexOf(nowPlaying);
              if (nowPlayingIndex == -1)
                nowPlayingIndex = newPlaylist.indexOfUri(nowPlaying.uri);
            }
            else
            {
              nowPlayingIndex = -1;
            }
          }
          // An index still -1 or out of range leaves newPlaylist's own current index as it was.
          if (newPlaylist.isValidIndex(nowPlayingIndex))
            newPlaylist.setCurrentIndex(nowPlayingIndex);
        }
        // newPlaylist takes the service's playback state before it replaces the service's
        // playlist, and the start position is reset to 0 so the handover does not resume
        // mid-track.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Reconciles the cache service's records for each item of the screen's playlist with the files
   * on disk and with what the player is doing, on a background thread. The activity field must be
   * set before execute, as the cache connection does, since doInBackground reads everything
   * through it. It returns true when any record was changed, which makes onPostExecute redraw the
   * list.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Audio460598 activity;

    @Override
    protected final Boolean doInBackground(Void... params)
    {
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null)
      {
        final boolean storageAvailable = CacheSettings.isCacheEnabled();
        final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        // With a player connected the loop also corrects play-state records; without one only the
        // download records are checked.
        if (activity.audioService != null)
        {
          final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // If the current track is taken from a different playlist, don't cross-reference it.
          final AudioItem nowPlaying = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.size();
          // The loop stops early once cancellation is requested, as onStop does.
          for (int i = 0; i < count && !isCancelled(); ++i)
          {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              final String playlistUri = item.uri;
              final boolean isCurrentTrack = item.isSameAs(nowPlaying);
              if (activity.cacheService.hasCacheItem(playlistUri))
              {
                final CacheItem cacheItem = activity.cacheService.getCacheItem(playlistUri);
                // A record marked downloaded whose file is gone, or whose cache is disabled, loses
                // the mark. A record in state DOWNLOADED without the mark gets the mark back when
                // the file exists and is reset to NONE when it does not.
                if (cacheItem.downloaded)
                {
                  if (!(storageAvailable && activity.isCached(cacheItem.fileName)))
                  {
                    activity.cacheService.setItemDownloaded(playlistUri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && activity.isCached(cacheItem.fileName))
                    activity.cacheService.setItemDownloaded(playlistUri, true);
                  else
                    activity.cacheService.setItemStatus(playlistUri, CacheItem.CacheState.NONE);
                  changed = true;
                }

                // cs is read from the cacheItem fetched above. With auto-download on, a QUEUED
                // item that is downloadable and not a live stream is queued again; a PLAYING or
                // STREAMING record that is not the current track of the player's playlist is set
                // to STOPPED.
                final CacheItem.CacheState cs = cacheItem.state;
                if (autoDownload && cs == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                    activity.cacheService.queueDownload(item.uri);
                }
                else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                {
                  if (!samePlaylist || !isCurrentTrack)
                  {
                    activity.cacheService.setItemStatus(playlistUri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's record mirrors the player, whether or not it had a record
              // before: STREAMING or PLAYING while playing, PAUSED when paused, and left unchanged
              // through continue when neither.
              if (samePlaylist && isCurrentTrack)
              {
                CacheItem.CacheState cs;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                    cs = CacheItem.CacheState.STREAMING;
                  else
                    cs = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!activity.audioService.isPaused())
                    continue;
                  cs = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemStatus(playlistUri, cs);
                changed = true;
              }
            }
          }
        }
        else
        {
          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i)
          {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              final String playlistUri = item.uri;
              if (activity.cacheService.hasCacheItem(playlistUri))
              {
                final CacheItem cacheItem = activity.cacheService.getCacheItem(playlistUri);
                if (cacheItem.downloaded)
                {
                  if (!(storageAvailable && activity.isCached(cacheItem.fileName)))
                  {
                    activity.cacheService.setItemDownloaded(playlistUri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && activity.isCached(cacheItem.fileName))
                    activity.cacheService.setItemDownloaded(playlistUri, true);
                  else
                    activity.cacheService.setItemStatus(playlistUri, CacheItem.CacheState.NONE);
                  changed = true;
                }
              }
            }
          }
        }
      }
      return changed;
    }

    /**
     * Runs on the main thread; a cancelled task or an unchanged cache leaves the list alone.
     */
    @Override
    protected final void onPostExecute(Boolean result)
    {
      if (!isCancelled() && result && activity.recyclerView != null)
      {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }
  private CacheSyncTask cacheTask;

  /**
   * True only when the cache service is bound, the name is non-empty and a file exists at the path
   * the service gives for that name; a false result makes the sync task drop the downloaded mark.
   */
  private boolean isCached(String fileName)
  {
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
  }

  /**
   * Builds the share text for one item. Example: title T, artist A, album B and year Y give "T (A,
   * B, Y)"; with only album and year, "T (B, Y)"; a remote item then gets a space and its URI
   * appended. Without a title the URI alone is used, a null item gives an empty label, and the
   * result always passes through the listening_to format string.
   */
  private String buildTrackLabel(AudioItem item)
  {
    String item_label = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        // Include artist, album and year info if it exists.
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          title += " (";
          if (hasArtist)
          {
            title += artist;
            if (hasAlbum)
              title += ", " + album;
            if (hasYear)
              title += ", " + year;
          }
          else if (hasAlbum)
          {
            title += album;
            if (hasYear)
              title += ", " + year;
          }
          else if (hasYear)
            title += year;
          title += ")";
        }

        if (item.isRemote())
        {
          if (title.length() > 0)
            title += " ";
          title += item.uri;
        }

        item_label = title;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
          item_label = item.uri;
      }
    }
    return getString(R.string.listening_to, item_label);
  }

  /**
   * Asks the manager to load the saved playlist no older than maxAge milliseconds; the replies
   * arrive at PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
   */
  private void loadPlaylist(long maxAge)
  {
    final Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460598.PlaylistManager.action.LOAD", null, this, Audio460598_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Finishes a track-info request: the request fields are cleared at once, and the dialog work is
   * posted so it runs on the handler's thread after the caller returns. Non-empty metadata adds
   * the server's song title under the track title plus a block of listener and bitrate lines; null
   * or the empty instance leaves only the title. Artist, album and year are blanked, so those
   * sections stay hidden in onPrepareDialog, and the dialog opens scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    metadataTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          if (metadata != null && metadata != TrackMetadata.empty())
          {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // A status of 0 selects the offline text; any other value selects the online text.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Managed dialog ids; onCreateDialog builds each dialog once and onPrepareDialog refills it
   * before every showing.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

  private static String getEventName()
  {
      return "Audio".toLowerCase() + "_event";
  }

  /**
   * Applies a shuffle mode to both the screen's playlist and the service's playlist, stores it and
   * optionally shows a toast. Turning shuffle on reshuffles the screen's playlist, while the
   * service's playlist is reshuffled only when it lacks the screen's order, so a service list
   * already in that order keeps it.
   */
  private void setShuffleMode(Playlist.ShuffleMode sm, String toastMessage)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = sm;
      if (sm == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    final Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = sm;
      if (sm == Playlist.ShuffleMode.SHUFFLE)
      {
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
          servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(sm);

    final SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // Stored under PLAYLIST_MODE, which readShuffleMode reads back; commit writes
        // synchronously before the toast appears.
        editor.putString("PLAYLIST_MODE", sm.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * SHUFFLE changes only the tint to primaryColor and keeps the current drawable; every other mode
   * restores the shuffle drawable tinted with indicatorColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode sm)
  {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      switch (sm)
      {
      case SHUFFLE:
        shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Unlike shuffle, the repeat mode reaches the service through setRepeatMode rather than through
   * its playlist object; the screen's playlist gets it directly, and REPEAT_MODE in preferences
   * keeps it for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode rm, String toastMessage)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(rm);
    }
    if (playlist != null)
    {
      playlist.repeatMode = rm;
    }
    updateRepeatIcon(rm);

    final SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", rm.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * ALL_TRACKS and ONE_TRACK draw in primaryColor, ONE_TRACK with the repeat-one drawable; OFF and
   * anything else use the plain repeat drawable in indicatorColor. In ALL_TRACKS the later
   * two-argument setColorFilter is the one left in effect.
   */
  private void updateRepeatIcon(Playlist.RepeatMode rm)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      switch (rm)
      {
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * One listener serves both buttons, so it must switch on the button id; the cancel listener
   * covers dismissals by back press, which neither button reports.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * One Toast is created lazily and reused, so a new message replaces the text of the one showing
   * rather than queueing a second toast; null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  protected void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitle()
  {
    return getString(R.string.Audio460598_activity_title);
  }

  @Override
  public String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityType()
  {
    return "Audio";
  }

  @Override
  protected boolean shouldShowAds()
  {
    return licenseChecker.isAllowed(this, "none");
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void reloadAds()
  {
    super.reloadAds();
    AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * statusText records the text even when the view cannot be found; updatePlaybackUi and the
   * receiver compare it with the no_track string, and it is saved with the instance state.
   */
  private void setTrackTitle(final String title)
  {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * The view is looked up lazily and cached; the same cached view is what the blink timer toggles.
   */
  private void setCurrentTimeText(final String time)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(time);
  }

  private void setTotalTimeText(final String time)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(time);
  }

  /**
   * Second step of the settings-then-storage chain: after the write-settings screen returns, a
   * granted permission continues with the storage check for the remembered action and track, and a
   * refusal drops them. The result code is not consulted because canWriteSettings reads the actual
   * state.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    case REQUEST_CHANGE_SYSTEM_SETTINGS_PERMISSION:
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
      }
      else
      {
        // User did not grant permission to change settings.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Last step of the permission chain: a grant runs setRingtone for the remembered track with the
   * type matching the request code, while a denial or an empty result array, which the platform
   * delivers when the prompt is interrupted, does nothing. The pending pair is cleared after the
   * switch in every case, including codes handled by the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case REQUEST_STORAGE_PERMISSION_RINGTONE:
      if (grantResults.length > 0)
      {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND:
      if (grantResults.length > 0)
      {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case REQUEST_STORAGE_PERMISSION_ALARM_SOUND:
      if (grantResults.length > 0)
      {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Maps a RingtoneManager type to its label for error toasts; any other type throws
   * IllegalArgumentException, so callers pass only the three types used here.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    final int resourceId;
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
    case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
    case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
    default:
        throw new IllegalArgumentException("Invalid type: "+ringtoneType);
    }
    return getString(resourceId);
  }

  /**
   * A missing TelephonyManager counts as telephony present; otherwise only PHONE_TYPE_NONE means
   * no phone. The result hides the ringtone menu entry and refuses ringtone setting on such
   * devices.
   */
  private boolean hasTelephony()
  {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (tm == null)
      {
          return true;
      }
      return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid with
   * an item, the item is not a live stream, and telephony exists for the ringtone type; the first
   * failed check shows a long toast and stops. Notification and alarm types skip the telephony
   * check. When all pass, SetRingtoneService is started with the item, the playlist folder and the
   * type.
   */
  private void setRingtone(int index, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(index))
          item = playlist.getItem(index);
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }

          if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
          {
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
          else
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Records the action and track before anything else, since the rationale dialog and the
   * permission prompt answer later through callbacks that only see those fields. With the
   * permission already held, the action runs at once and the pair is cleared; an unknown request
   * code then does nothing.
   */
  private void ensureStoragePermission(int requestCode, int index)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;

    // Check whether we have the permission to write to the external storage directory.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Explain to the user why we need to request the permission.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio460598.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
              break;
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        // Request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else
    {
      switch (requestCode)
      {
      case REQUEST_STORAGE_PERMISSION_RINGTONE:
        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND:
        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_STORAGE_PERMISSION_ALARM_SOUND:
        setRingtone(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Before Android M (API 23) there is no runtime check, so the answer is always true; from M on
   * it asks Settings.System.canWrite.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * First step when the app cannot write system settings: confirming opens the system screen for
   * this package, whose return is handled in onActivityResult under request code 50; declining or
   * cancelling clears the pending pair.
   */
  private void ensureSettingsPermission(int requestCode, int index)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;

    // Ask the user for permission to change system settings.
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
          startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS_PERMISSION);
          break;
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Starts playback of one position through the service. The index is first applied to the
   * screen's playlist, the adapter must yield an item there, and then the playlist carrying that
   * index goes to the service, followed by a play intent. Nothing further happens without a
   * service object or when the adapter has no item at the index.
   */
  private void playTrack(int trackIndex)
  {
    // Update playlist to reflect new track selection.
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    // Verify that the selection worked before firing the intent.
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // recyclerView is set in onCreate and dereferenced here without a check.
    final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Dropping the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;

        // When not yet bound, binding with the same play intent delivers the service, and
        // onServiceConnected then refreshes the UI instead of this branch.
        if (!serviceBound)
        {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * A value of -1 in either argument means no colour was supplied: the controls keep the layout's
   * background, and the text colour comes from the toolbar theme.
   */
  @Override
  protected void applyColors(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      controlsColor = backgroundColor;
      LinearLayout c = (LinearLayout)findViewById(R.id.music_controls);
      if (c != null)
        c.setBackgroundColor(controlsColor);
    }

    applyThemeColors(textColor);
  }

  /**
   * primaryColor comes from textColor or, when that is -1, from the toolbar theme's text colour,
   * keeping its previous value if the theme attribute is absent. indicatorColor starts equal to
   * primaryColor and becomes the theme's secondary colour when the attribute exists. The
   * indicators get indicatorColor here, and updateShuffleIcon and updateRepeatIcon switch them to
   * primaryColor while a mode is active.
   */
  private void applyThemeColors(int textColor)
  {
    if (textColor == -1)
    {
      int parentThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (parentThemeAttr != 0)
      {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, parentThemeAttr));
      }
    }
    else
      primaryColor = textColor;

    // The shuffle and repeat indicators take their colour from the toolbar theme.
    indicatorColor = primaryColor;
    final int parentThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (parentThemeAttr != 0)
    {
      indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, parentThemeAttr), primaryColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(primaryColor);
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(primaryColor);
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(primaryColor);
  }

  /**
   * Called once per id by the managed-dialog mechanism. The info view is kept in trackInfoView so
   * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position; OK and
   * cancel both clear showingTrackInfo, so a closed dialog is not saved as showing.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    final Dialog dialog;
    final LayoutInflater dialogInflater;
    switch (id)
    {
    case DIALOG_TRACK_INFO:
      dialogInflater = LayoutInflater.from(this);
      trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this)
      .setTitle(R.string.track_info_dialog_title)
      .setView(trackInfoView)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int position)
        {
          showingTrackInfo = false;
        }
      })
      .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;

    case DIALOG_TRACK_INFO_PROGRESS:
      dialog = new ProgressDialog(this);
      ProgressDialog pd = (ProgressDialog)dialog;
      pd.setMessage(getString(R.string.getting_track_info));
      pd.setIndeterminate(true);

      // Cancel the pending track info request when the dialog is cancelled.
      pd.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          // With no task running, cancelling just closes the dialog and pendingItem is kept.
          if (metadataTask != null)
          {
            metadataTask.cancel(true);
            metadataTask = null;
            pendingItem = null;
            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        }
      });
      break;

    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Puts the current playlist into the list, creating the adapter on the first call, then restores
   * the saved scroll position and handles any pending auto-play. The auto-play part needs both a
   * playlist and a service object; without them the request stays for onServiceConnected.
   */
  private void refreshList()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460598));
    }
    else
    {
      final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    restoreListPosition();

    if (playlist != null && audioService != null)
    {
      // A requested track plays only when the service is stopped or paused on a different
      // playlist, so anything playing and this playlist's own paused track are not interrupted;
      // the request is cleared either way. Example: service paused on another playlist with
      // autoPlayTrack 2 plays position 2 and resets the field to -1.
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending)
          return;
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * refreshItem is kept only while the refresh action is wanted; a spinner parked earlier in
   * refreshSpinning starts now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction)
    {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning)
      {
        startRefreshSpinner();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    String message;

    boolean handled = false;
    switch (item.getItemId()) {
    // The share text prefers what a prepared service reports as now playing, ignoring the no_track
    // text, and appends the URI of a remote track. Without a prepared service it describes the
    // screen's current item, and with nothing else it names the app.
    case R.id.share:
      message = "";
      if (audioService != null && audioService.isPrepared())
      {
        String otherText = audioService.getNowPlayingText();
        if (otherText != null && otherText.length() > 0 && !otherText.equals(getString(R.string.no_track)))
          message = getString(R.string.listening_to, otherText);
        final AudioItem now_playing = audioService.getCurrentItem();
        if (now_playing != null)
        {
          if (now_playing.isRemote())
          {
            if (message.length() > 0)
              message += " ";
            message += now_playing.uri;
          }
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        message = buildTrackLabel(playlist.getCurrentItem());
      }
      if (message.length() == 0)
        message = getString(R.string.listening_to, AppTheme.getAppName(this, appIndex));
      final Intent msg = new Intent(Intent.ACTION_SEND);
      msg.setType("text/plain");
      msg.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(msg);
      handled = true;
      break;
    // Always answers with the no_current_track toast.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // The list position is saved first so restoreListPosition can scroll back after the expanded
    // playlist arrives through refreshList.
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      getEventName();
      getString(R.string.Audio460598_activity_title);
      handled = true;
      break;
    case R.id.stop:
      if (audioService != null)
      {
        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;
    // Shuffle choices leave handled false, so the selection is also passed to the superclass.
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    // Repeat choices apply only with a playlist present; otherwise they fall through to the
    // superclass.
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    default:
      break;
    }

    if (handled)
      return true;

    return super.onOptionsItemSelected(item);
  }

  /**
   * Dispatches the control buttons. Play hands the screen's playlist to the service and asks it to
   * play the current index, or 0 without a playlist; pause and stop only forward their actions.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      final int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getString(R.string.Audio460598_activity_title);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      else if (id == R.id.prev)
      {
        // When the service is playing this playlist, the service moves to the previous track;
        // otherwise only the screen's selection moves and the list redraws, with no sound started.
        // Next works the same way.
        if (isPlaylistActive())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlaylistActive())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
        switch (getRepeatMode())
        {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle icicle)
  {
    super.onRestoreInstanceState(icicle);
  }

  @Override
  public void onCreate(Bundle icicle)
  {
    super.onCreate(icicle);

    // Fetched before anything else because onStart registers the receivers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio460598_activity_title);

    // With NO_ID as the inflated id, the inflated layout keeps the id of its own root rather than
    // taking one from the stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = (ImageButton)findViewById(R.id.next);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imageButton != null)
      imageButton.setOnClickListener(this);

    // The layout must contain R.id.recycler, because setHasFixedSize below and later calls
    // dereference it without a check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // This should help performance since the RecyclerView knows that this list
    // will be a fixed size
    recyclerView.setHasFixedSize(true);

    // We are going to use a LinearLayoutManager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appIndex == -1)
      appIndex = AppTheme.getThemeId(this);

    // getTrackInfo notes a track-info request interrupted by recreation; together with
    // showingTrackInfo it forces a fresh playlist load with a max age of 0.
    boolean getTrackInfo = false;
    if (icicle != null)
    {
      showingTrackInfo = icicle.getBoolean(CURRENT_TRACK_INFO_VISIBLE);
      lastHtml = icicle.getString(CURRENT_TRACK_DESCRIPTION);
      pendingItem = (AudioItem) icicle.getParcelable(PENDING_TRACK_INFO_ITEM);
      if (pendingItem != null)
        getTrackInfo = true;
      trackInfoTitle = icicle.getString(CURRENT_TRACK_INFO_TITLE);
      trackInfoAlbum = icicle.getString(CURRENT_TRACK_INFO_ALBUM);
      trackInfoArtist = icicle.getString(CURRENT_TRACK_INFO_ARTIST);
      trackInfoYear = icicle.getString(CURRENT_TRACK_INFO_YEAR);
      trackInfoShoutcast = icicle.getString(CURRENT_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = icicle.getString(CURRENT_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = icicle.getInt(CURRENT_TRACK_INFO_SCROLL_Y, 0);
      String displayText = icicle.getString(STATUS_TEXT);
      statusText = displayText;
      if (displayText != null)
        setTrackTitle(displayText);
      refreshSpinning = icicle.getBoolean(START_PROGRESS_AFTER_RESTART);
      needRefreshAction = icicle.getBoolean(REFRESH_ACTION_VISIBLE);
      playlistExpandable = icicle.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }

    Intent intent = getIntent();
    // Launch extras are read only on a fresh start, so a recreation does not replay the auto-play
    // request.
    if (intent != null && icicle == null)
    {
      autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_INTENT_EXTRA, -1);
      intent.getBooleanExtra(START_UP_INTENT_EXTRA, false);
    }
    autoPlayPending = false;

    // Restore the playlist
    if (!Audio460598_PlaylistManager.isLoading(this))
    {
      // Expandable playlists go through the manager, whose reply may in turn lead to an expansion;
      // the max age is 0 when track info is on screen or pending and 86400000 ms (24 hours)
      // otherwise.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio460598_track_types, R.array.Audio460598_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        loadPlaylist(showingTrackInfo || getTrackInfo ? 0L : 86400000L);
      }
      else
      {
        // A fixed playlist is built here from the track arrays and shown at once, with no round
        // trip through the manager.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460598/playlist_42";
        final Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio460598_track_files, R.array.Audio460598_track_titles, R.array.Audio460598_track_descriptions, R.array.Audio460598_track_types);
        // When loading a static playlist, keep the shuffle and repeat modes the user may have set.
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    }
    else
    {
      // While the manager is still loading, a restored instance keeps the flags from its Bundle
      // and a fresh one computes them; an expansion in progress requests the spinner, which waits
      // in refreshSpinning until the menu exists.
      if (icicle == null)
      {
        // If we have just been created (rather than restored), determine if we are using an expandable
        // playlist.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio460598_track_types, R.array.Audio460598_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio460598_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Get the screen rotation
    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // -1 means no explicit text colour, so the colours are taken from the toolbar theme.
    applyThemeColors(-1);
  }

  private int displayRotation = -1;

  /**
   * Checks the submenu entries that match the current modes each time the menu is prepared; any
   * shuffle mode other than SEQUENTIAL checks the on entry, and any repeat mode other than
   * ALL_TRACKS or ONE_TRACK checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    int id;
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null)
      {
        final Playlist.ShuffleMode sm = getShuffleMode();
        if (sm == Playlist.ShuffleMode.SEQUENTIAL)
          id = R.id.shuffle_mode_off;
        else
          id = R.id.shuffle_mode_on;
        item = submenu.findItem(id);
        if (item != null)
          item.setChecked(true);
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null)
      {
        final Playlist.RepeatMode rm = getRepeatMode();
        switch (rm)
        {
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;
        default:
          id = R.id.repeat_mode_off;
          break;
        }
        item = submenu.findItem(id);
        if (item != null)
          item.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Runs before every showing. For the info dialog each section's heading, line and text are shown
   * only when its value is non-empty. For the progress dialog a metadata task is started for
   * pendingItem, chosen by the item's kind: stream info, asset info or remote info.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    case DIALOG_TRACK_INFO:
      // After recreation the dialog can be shown before the values exist, so nothing is filled
      // unless showingTrackInfo is set and the view has been inflated.
      if (!showingTrackInfo || trackInfoView == null)
        break;
      TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (textView != null)
        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
      View separatorView = trackInfoView.findViewById(R.id.artist_heading);
      View v = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0)
      {
        if (separatorView != null)
          separatorView.setVisibility(View.VISIBLE);
        if (v != null)
          v.setVisibility(View.VISIBLE);
        if (textView != null)
        {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (separatorView != null)
          separatorView.setVisibility(View.GONE);
        if (v != null)
          v.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }
      separatorView = trackInfoView.findViewById(R.id.album_heading);
      v = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
      {
        if (separatorView != null)
          separatorView.setVisibility(View.VISIBLE);
        if (v != null)
          v.setVisibility(View.VISIBLE);
        if (textView != null)
        {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (separatorView != null)
          separatorView.setVisibility(View.GONE);
        if (v != null)
          v.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }
      separatorView = trackInfoView.findViewById(R.id.year_heading);
      v = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0)
      {
        if (separatorView != null)
          separatorView.setVisibility(View.VISIBLE);
        if (v != null)
          v.setVisibility(View.VISIBLE);
        if (textView != null)
        {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (separatorView != null)
          separatorView.setVisibility(View.GONE);
        if (v != null)
          v.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }
      separatorView = trackInfoView.findViewById(R.id.shoutcast_heading);
      v = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
      {
        if (separatorView != null)
          separatorView.setVisibility(View.VISIBLE);
        if (v != null)
          v.setVisibility(View.VISIBLE);
        if (textView != null)
        {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (separatorView != null)
          separatorView.setVisibility(View.GONE);
        if (v != null)
          v.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }
      separatorView = trackInfoView.findViewById(R.id.description_heading);
      v = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0)
      {
        if (separatorView != null)
          separatorView.setVisibility(View.VISIBLE);
        if (v != null)
          v.setVisibility(View.VISIBLE);
        if (textView != null)
        {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
          {
            // Posted so the scroll runs after the new text is laid out; ScrollView clamps scrollTo
            // to the current content height, so an immediate call could stop short.
            scrollView.post(new Runnable()
            {
              @Override
              public void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (separatorView != null)
          separatorView.setVisibility(View.GONE);
        if (v != null)
          v.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }
      break;
    case DIALOG_TRACK_INFO_PROGRESS:
      if (pendingItem != null)
      {
        final AudioItem item = pendingItem;
        // Live streams fetch stream info only when the URI differs from lastHtml; otherwise the
        // dialog opens with empty metadata and no request is made.
        if (item.type.isLiveStream())
        {
          boolean isNewHtml = isNewHtml(item.uri);
          if (isNewHtml)
          {
            pendingItem = item;
            final TrackInfoTask.Listener taskCallback = new TrackLoadListener(this, item);
            final StreamInfoTask streamTask = new StreamInfoTask(taskCallback);
            metadataTask = streamTask;
            streamTask.execute(new String[]{item.uri});
          }
          else
            showTrackInfo(item, TrackMetadata.empty());
        }
        else
        {
          pendingItem = item;
          final TrackInfoTask.Listener taskCallback = new TrackInfoLoadedListener(this, item);
          // Asset items are read through an AssetFileDescriptor, while all other items go to
          // RemoteInfoTask with their URI.
          if (item.isAsset())
          {
            final AssetInfoTask infoTask = new AssetInfoTask(taskCallback);
            metadataTask = infoTask;
            try
            {
              final String asset = item.uri;
              String fileName = asset;
              // Assets under an audio folder are opened by relative path: folder "audio" with URI
              // "a.mp3" opens "audio/a.mp3". Before the playlist has loaded, as after recreation,
              // the folder this screen's playlist uses is taken.
              final String audio_folder = playlist != null ? playlist.folder : "Audio460598/playlist_42";
              if (audio_folder != null && !"".equals(audio_folder))
                fileName = audio_folder+"/"+asset;
              // openFd throws an IOException for a missing or compressed asset. The catch clears
              // the pending request and reports through TrackInfoFallback.
              AssetFileDescriptor afd = getAssets().openFd(fileName);
              infoTask.execute(new AssetFileDescriptor[]{afd});
            }
            catch (IOException e)
            {
              e.printStackTrace();
              metadataTask = null;
              pendingItem = null;
              if (handler != null)
                handler.post(new TrackInfoFallback(this, item));
              break;
            }
          }
          else
          {
            final RemoteInfoTask remoteTask = new RemoteInfoTask(taskCallback);
            metadataTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
          }
        }
      }
      else if (handler != null)
      {
        // A null pendingItem posts the error task instead of starting any fetch.
        handler.post(new Audio460598_TrackInfoErrorTask(this));
      }
      break;
    }
  }

  /**
   * Null is never new; any other string is new unless it equals lastHtml, which includes the case
   * where lastHtml is null.
   */
  private boolean isNewHtml(String html)
  {
    return html != null && !html.equals(lastHtml);
  }

  @Override
  public void onItemClick(int trackIndex)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (trackIndex < 0)
      return;

    playTrack(trackIndex);

    getEventName();
    getString(R.string.Audio460598_activity_title);
  }

  /**
   * Every entry uses its action as the group id and the row position as the item id, which is how
   * onContextItemSelected learns both. An invalid position adds nothing; a valid position with no
   * item still gets the sound and share entries but no info entry.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (showRingtoneMenu)
      {
        // Allow setting the ringtone only if the device supports ringer.
        if (hasTelephony())
            menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (showNotificationMenu)
      {
        menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (showAlarmMenu)
      {
        menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (showContextShare)
      {
        menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Reads the action from the group id and the playlist position from the item id; item id -1 and
   * unknown groups go to the superclass, and every handled group returns true even when its checks
   * let nothing happen.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    final int menuOption = menuItem.getItemId();
    if (menuOption != -1)
    {
      AudioItem item;
      String message;
      switch (menuItem.getGroupId())
      {
      case MENU_TRACK_INFO:
        if (playlist != null)
        {
          item = playlist.getItem(menuOption);
          if (item != null)
          {
            // pendingItem is what the progress dialog's onPrepareDialog reads to choose and start
            // the fetch.
            pendingItem = item;
            showDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        }
        break;
      // Each sound action first needs the write-settings permission where the platform requires
      // it, then storage permission, before setRingtone runs; both steps keep the action and
      // position in the pending fields.
      case MENU_RINGTONE:
        if (showRingtoneMenu)
        {
          if (canWriteSettings())
            ensureStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, menuOption);
          else
            ensureSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, menuOption);
        }
        break;
      case MENU_NOTIFICATION_SOUND:
        if (showNotificationMenu)
        {
          if (canWriteSettings())
            ensureStoragePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND, menuOption);
          else
            ensureSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND, menuOption);
        }
        break;
      case MENU_ALARM_SOUND:
        if (showAlarmMenu)
        {
          if (canWriteSettings())
            ensureStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM_SOUND, menuOption);
          else
            ensureSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM_SOUND, menuOption);
        }
        break;
      case MENU_SHARE:
        if (showContextShare)
        {
          Intent intent = null;
          if (playlist != null)
          {
            final AudioItem audioItem = playlist.getItem(menuOption);
            if (audioItem != null)
            {
              String text = buildTrackLabel(audioItem);
              if (text.length() == 0)
                text = getString(R.string.listening_to, AppTheme.getAppName(this, appIndex));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
            startActivity(intent);
        }
        break;
      // Builds a play intent for this position and wraps it in a PendingIntent that is handed to
      // the cache service as its autoplay intent; a second PendingIntent, sent along in the play
      // intent, asks the manager to load the saved playlist. Each PendingIntent gets a fresh
      // IdGenerator request code, so one does not replace another built from an equal intent.
      case MENU_PLAY_IN_BACKGROUND:
        {
          if (playlist != null)
          {
            item = playlist.getItem(menuOption);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
              final int requestCode = IdGenerator.next();
              Playlist plt = playlist;
              String title =  item.title;
              final Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
              intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", menuOption);
              intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
              if (plt != null)
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", plt.id);
              intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460598_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty())
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
              final Intent completionIntent = Audio460598_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILENAME);
              final PendingIntent callback = PendingIntent.getService(this, IdGenerator.next(), completionIntent, 0);
              intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", callback);
              final PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
              if (pi != null)
              {
                // Without a bound cache service the same request goes to AudioCacheService as a
                // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent attached.
                if (cacheService != null)
                  cacheService.download(item.uri, false, true, pi);
                else
                {
                  Intent i = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  i.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                  i.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                  i.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pi);
                  startService(i);
                }

                getEventName();
                getString(R.string.Audio460598_activity_title);
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
      case MENU_DOWNLOAD:
        {
          if (playlist != null)
          {
            item = playlist.getItem(menuOption);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
              // Downloadable non-live items are queued on the bound cache service, or sent as a
              // DOWNLOAD intent with AUTOPLAY false when it is not bound.
              if (cacheService == null)
              {
                Intent i = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                i.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                startService(i);
              }
              else
                cacheService.queueDownload(item.uri);
            }
          }
        }
        break;
      case MENU_CANCEL_DOWNLOAD:
        {
          // Cancelling needs the bound cache service; without it this choice does nothing.
          if (playlist != null && cacheService != null)
          {
            item = playlist.getItem(menuOption);
            if (item != null)
              cacheService.cancelDownload(item.uri);
          }
        }
        break;
      case MENU_PLAY:
      case MENU_PLAY_INLINE:
        playTrack(menuOption);
        getEventName();
        getString(R.string.Audio460598_activity_title);
        break;
      case MENU_PAUSE:
        // Pause and stop act only when the row is the current item of the playlist the service is
        // playing, so a menu opened on another row cannot pause or stop unrelated playback.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuOption))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case MENU_STOP:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuOption))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case MENU_RESET:
        // Resets progress: for the current row of the active playlist the player seeks to 0, and
        // for any row the cache service's item size is set to 0; the list redraws only when one of
        // these happened.
        if (audioService != null && playlist != null)
        {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuOption))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null)
              cacheService.setItemSize(playlist.getUri(menuOption), 0);
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.setItemSize(playlist.getUri(menuOption), 0);
            changed = true;
          }
          if (changed)
          {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case MENU_DELETE:
        {
          // Deletes the cached copy through the bound cache service or, when it is unbound,
          // through a DELETE intent to AudioCacheService.
          if (playlist != null)
          {
            item = playlist.getItem(menuOption);
            if (item != null)
            {
              if (cacheService == null)
              {
                Intent i = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                startService(i);
              }
              else
                cacheService.deleteCache(item.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
      }
    }
    else
    {
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Preference key for the playlist's player state, written by saveListPosition into the
   * activity's own preferences.
   */
  private final static String SAVED_PLAYER_STATE = "playerState";

  private void saveListPosition()
  {
      if (layoutManager != null)
      {
          // NO_POSITION (no completely visible row, or an empty list) is stored as 0. These values
          // go to the activity's own preferences, not to the file from getPrefs.
          int position = layoutManager.findFirstCompletelyVisibleItemPosition();
          if (position == RecyclerView.NO_POSITION)
              position = 0;
          final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
          if (prefs != null)
          {
              final SharedPreferences.Editor editor = prefs.edit();
              if (editor != null) {
                  editor.putInt("listIndex", position);
                  if (playlist != null) {
                      editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
                      editor.putInt("currentTrack", playlist.getCurrentIndex());
                  }
                  editor.commit();
              }
          }
      }
  }

  /**
   * Scrolls to the row stored by saveListPosition, or to row 0 when nothing was stored.
   */
  private void restoreListPosition()
  {
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
          final int position = prefs.getInt("listIndex", 0);
          if (layoutManager != null)
              layoutManager.scrollToPosition(position);
      }
  }

  /**
   * Preferences file that holds the shuffle and repeat modes, kept apart from the activity's
   * getPreferences file that stores the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Preferences win: when getPrefs returns a file, readRepeatMode gives the stored mode or OFF, so
   * the playlist and service fallbacks apply only when it returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode rm = readRepeatMode();
    if (rm == null)
    {
      if (playlist != null)
        rm = playlist.repeatMode;
      else if (audioService != null)
        rm = audioService.getRepeatMode();
      else
        rm = Playlist.RepeatMode.OFF;
    }
    return rm;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode sm = readShuffleMode();
    if (sm == null)
    {
      if (playlist != null)
        sm = playlist.shuffleMode;
      else if (audioService != null)
        sm = audioService.getShuffleMode();
      else
        sm = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return sm;
  }

  private Playlist.RepeatMode readRepeatMode()
  {
    Playlist.RepeatMode rm = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null)
      rm = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    return rm;
  }

  private Playlist.ShuffleMode readShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null)
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    return mode;
  }

  /**
   * On connection the UI is refreshed first, then the screen's and service's playlists are
   * reconciled, and only then is any pending auto-play served.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      updatePlaybackUi();

      if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (blinkHelper != null)
          blinkHelper.start();
      }

      if (playlist != null && audioService != null)
      {
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // When the service already holds the same playlist, the screen adopts the service's
          // object so later index and state changes made by either side are seen by both. A
          // non-empty different playlist in the service is left alone, while an empty or missing
          // one is replaced by the screen's.
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }

        // As in refreshList, an auto play track plays only if the service is stopped, or paused on
        // another playlist.
        if (autoPlayTrack >= 0)
        {
          if (audioService.isStopped() || (audioService.isPaused()
              && !playlist.isSamePlaylist(audioService.getPlaylist())))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // The icons are redrawn because getShuffleMode and getRepeatMode can fall back to the
      // service now that it is connected.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      serviceBound = false;
    }
  };

  /**
   * Switches the service to its shared cache file, folds this screen's own cache file into it,
   * then starts a CacheSyncTask; the activity field is set before execute because doInBackground
   * reads every value through it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.switchCache("audio_cache.dat");
      cacheService.mergeAndDelete(AUDIO_CACHE_FILENAME);
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio460598.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Disconnection clears the flag and playlistLoader; cacheService itself is not cleared here.
      cacheBound = false;
      playlistLoader = null;
    }
  };

  /**
   * True only when the service's playlist is the same playlist as the screen's; the receivers,
   * prev and next, and the seek bar act on the service only in that case.
   */
  private boolean isPlaylistActive()
  {
    final boolean hasTrack;
    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
      hasTrack = true;
    else
      hasTrack = false;
    return hasTrack;
  }

  /**
   * Shows exactly one of play and pause: pause when playback is running on this screen's playlist,
   * play in every other case, including playback of a different playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    final boolean audioPaused;
    if (isPlaying && isPlaylistActive())
      audioPaused = true;
    else
      audioPaused = false;

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (audioPaused)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (audioPaused)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Each tick flips the elapsed-time view between visible and invisible; it is started when this
   * playlist is paused and stopped by resetBlink.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private boolean blinkVisible = false;

  /**
   * Stops the timer and forces the time view visible, so a blink stopped on an invisible tick does
   * not leave it hidden.
   */
  private void resetBlink()
  {
    if (blinkHelper != null && currentTimeView != null)
    {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Handles playback broadcasts from the service, but only while the service is playing this
   * screen's playlist; broadcasts that arrive for any other playlist are dropped before the action
   * is examined.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if (!isPlaylistActive())
        return;
      if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
      {
        final String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
        intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

        // valueOf throws NullPointerException if the state extra is missing and
        // IllegalArgumentException if it is not a PlaybackState name.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          resetBlink();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          break;
        // Stopped resets the bar and the time, and clears the title unless it already shows
        // no_track.
        case Stopped:
          if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          resetBlink();
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
          break;
        case Playing:
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          resetBlink();
          break;
        // Paused brings back the play button and starts the time blink.
        case Paused:
          updatePlayPauseButtons(false);
          if (blinkHelper != null)
            blinkHelper.start();
          break;
        default:
          break;
        }
        // The list redraws after every state change so its rows can reflect the new state.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position updates are ignored until the seek bar has been found by updatePlaybackUi or a
        // Stopped broadcast; onStop clears it again.
        if (seekBar != null)
        {
          final int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String trackTitle = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; non-empty text arriving while the service is stopped blanks
        // the title unless it currently reads no_track.
        if (trackTitle == null || trackTitle.length() == 0)
          trackTitle = getString(R.string.no_track);
        else if (audioService != null)
        {
          if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
            trackTitle = "";
        }
        setTrackTitle(trackTitle);
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))
      {
        final String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }
  private AudioServiceReceiver audioServiceReceiver;

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Brings the seek bar, times, title and buttons in line with the service. With this playlist
   * active and a prepared player, the bar range is the duration, position and total time go
   * through TimeFormatter with -1 shown as 0:00, and a playing player schedules progressUpdater
   * one second later. Without an active playlist everything resets to 0:00 and no_track.
   */
  private void updatePlaybackUi()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
        if (audioService != null && isPlaylistActive())
        {
            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when no title is shown
                // yet or it reads no_track, so an error message set by the receiver stays visible.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPosition = audioService.getCurrentPosition();
                String timeMessage;
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    timeMessage = TimeFormatter.format(seekPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeMessage = "0:00";
                }
                setCurrentTimeText(timeMessage);

                int duration = audioService.getDuration();
                timeMessage = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                setTotalTimeText(timeMessage);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Only drags by the user seek, and only while this playlist is still active; the time
            // label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlaylistActive())
                            audioService.seekTo(progress);
                        final String timeMessage = TimeFormatter.format(progress);
                        setCurrentTimeText(timeMessage);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            final String timeMessage = "0:00";
            setCurrentTimeText(timeMessage);
            setTotalTimeText(timeMessage);
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
  }
  /**
   * Refreshes the bar and elapsed time and reposts itself once a second while the service plays;
   * the chain ends when playback stops, the service object is gone or onStop has cleared seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
        if (audioService != null)
        {
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                String timeMessage;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    timeMessage = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(position);
                    timeMessage = "0:00";
                }
                setCurrentTimeText(timeMessage);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    }
  };

  /**
   * Records a playlist built from an expander carrying the screen's name, modes and owner as the
   * manager's last playlist, then asks the manager to rebuild it from the four track arrays and
   * save the result. The answer comes back as PLAYLIST_EXPANDED or as an ERROR with
   * ERROR_EXPANDING, and both stop the spinner started here.
   */
  private void expandPlaylist()
  {
    final Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460598.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460598_PlaylistManager.class);
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio460598/playlist_42";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio460598_PlaylistManager.setLastPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460598_track_files);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460598_track_titles);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460598_track_descriptions);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460598_track_types);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshSpinner();
  }

  // Show an indeterminate progress meter when refreshing the playlist.
  private void startRefreshSpinner()
  {
    // Without the menu item the request is parked in refreshSpinning for onCreateOptionsMenu; with
    // it, expanding the action view shows the spinner and the parked request is cleared.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshSpinning = false;
    }
    else
      refreshSpinning = true;
  }

  /**
   * Works with or without the menu item and always clears any parked spinner request.
   */
  private void stopRefreshSpinner()
  {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    refreshSpinning = false;
  }

  /**
   * retaining is set when the framework asks for state to carry across recreation and cleared
   * again in onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Returning to a stopped screen with an expandable playlist refreshes ads and then follows the
   * manager's stored status: EXPANDED re-expands, SAVED reloads with a max age of 86400000 ms (24
   * hours), and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus status = Audio460598_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Binds the player and cache services once per start and stop cycle, registers the three local
   * receivers, then draws the controls from whatever state is already known.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // bindRequested stops a second bind while the first connection is still pending; onStop resets
    // it.
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      final Intent startIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null; onStop unregisters it
    // and nulls the field, which keeps one registration per start.
    if (audioServiceReceiver == null)
    {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (ringtoneReceiver == null)
    {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null)
    {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460598.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460598.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460598.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    updatePlaybackUi();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    retaining = false;
  }

  /**
   * Undoes onStart: an expandable playlist is saved unless a save is already running, the cache
   * sync is cancelled, both services are unbound and the receivers are unregistered.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Audio460598_PlaylistManager.isSaving(this))
      savePlaylist();

    // Cancel any pending cache synchronisation.
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinding runs once a bind was requested, even if no connection has arrived yet; the
    // audioService reference itself stays until onDestroy.
    if (serviceBound || bindRequested)
    {
      unbindService(playerConnection);
      unbindService(cacheConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping the cached views makes later lookups fresh, and the null seekBar also ends the
    // progressUpdater chain.
    trackTitleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  /**
   * Writes the fields onCreate reads back. The info dialog's scroll position is captured only
   * while the dialog is showing; otherwise no scroll key is written and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingItem != null)
      outState.putParcelable(PENDING_TRACK_INFO_ITEM, pendingItem);
    outState.putString(CURRENT_TRACK_DESCRIPTION, lastHtml);
    outState.putBoolean(CURRENT_TRACK_INFO_VISIBLE, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null)
      {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt(CURRENT_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(CURRENT_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(CURRENT_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(CURRENT_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(CURRENT_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(CURRENT_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(CURRENT_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_AFTER_RESTART, refreshSpinning);
    outState.putBoolean(REFRESH_ACTION_VISIBLE, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  /**
   * Cancels a running metadata fetch, clears the request and the service reference, and stops the
   * blink timer before the superclass finishes tearing down the activity.
   */
  @Override
  public void onDestroy()
  {
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;

    audioService = null;

    blinkHelper.stop();
    super.onDestroy();
  }
}
