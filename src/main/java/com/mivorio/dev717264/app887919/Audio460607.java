/*
 * Shows a list of audio tracks with playback controls and drives a bound AudioService, partly by
 * starting it with action intents and partly by direct calls, then mirrors its state from local
 * broadcasts. The list comes either straight from resource arrays or from a playlist manager
 * service that loads, expands and saves it and answers by broadcast. PlaylistManagerReceiver swaps
 * in the new playlist, syncs it into the audio service and redraws the list. A second bound cache
 * service holds per-track download state, and CacheSyncTask reconciles it with files on disk and
 * with playback in the background. Both services are bound and the receivers registered in
 * onStart, and all are released in onStop.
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
import android.support.v4.content.ContextCompat;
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

public class Audio460607 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

  /**
   * Same file name goes to the playlist manager for save, load and expand, and into the load
   * intent nested in cache-and-play, so all of them work on one stored playlist.
   */
  private final static String PLAYLIST_FILE = "Audio460607_playlist.json";
  /**
   * When the cache service connects, it switches to CACHE_FILE first, then merges entries from
   * OLD_CACHE_FILE into it and deletes the old file.
   */
  private final static String CACHE_FILE = "audio_cache.dat";
  private final static String OLD_CACHE_FILE = "Audio460607_cache.dat";
  /**
   * Static, so every instance of this activity asks the same gate in shouldShowAds.
   */
  private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The activity's own playlist. It may be replaced by the service's instance in
   * onServiceConnected or by the manager's copy in PlaylistManagerReceiver, so don't cache
   * references to it.
   */
  private Playlist playlist;
  /**
   * Set in onCreate from the track type and file arrays, or restored from saved state. It decides
   * whether the manager service loads, saves and expands the playlist.
   */
  private boolean playlistExpandable;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored across
   * recreation.
   */
  private boolean refreshNeeded;
  /**
   * Remembers that refresh progress was asked for before the menu item existed, so
   * onCreateOptionsMenu can start it once the item is found.
   */
  private boolean progressActive;
  /**
   * -1 means not yet chosen, and onCreate fills it from AppTheme. The share actions use it to name
   * the app when there is no track text.
   */
  int stationId = -1;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  private MenuItem refreshMenuItem;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Tint for the main controls and text. applyThemeColors replaces it with the accent or the
   * toolbar text color.
   */
  private int primaryColor = 0xDFFFFFFF;
  /**
   * Tint for the shuffle and repeat indicators when they are off. applyThemeColors derives it from
   * primaryColor.
   */
  private int indicatorColor = 0xDFFFFFFF;
  private int controlsBackgroundColor;
  /**
   * Mirrors the last text given to setTrackTitle, even when the view is missing. It is compared
   * against the no-track placeholder and saved across recreation.
   */
  private String statusText;
  /**
   * Created once by showToast and reused, so quick indicator taps replace the text of one toast
   * instead of stacking new ones.
   */
  private Toast toast = null;
  /**
   * Asks for track 0 to start once both the playlist and the service are ready. onCreate sets it
   * false.
   */
  private boolean autoPlayPending;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
   * refreshPlaylistView or onServiceConnected first sees both playlist and service consumes it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;
  private static boolean defaultEnabled = true;
  /**
   * One of the three request codes below, or -1. It is paired with pendingTrackIndex while a
   * permission flow is in progress, and both are reset to -1 when the flow ends.
   */
  private int pendingPermissionRequest = -1;
  /**
   * Codes 1 to 3 serve both as the intent of a sound request and as the runtime-permission request
   * code, so onRequestPermissionsResult can tell which sound type to set.
   */
  private static final int RINGTONE_REQUEST = 1;
  private static final int NOTIFICATION_REQUEST = 2;
  private static final int ALARM_REQUEST = 3;
  /**
   * Activity-result code for the system write-settings screen, handled in onActivityResult.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;
  private int pendingTrackIndex = -1;
  /**
   * Context-menu group ids pick the action, while the item id carries the list position. This lets
   * onContextItemSelected recover both from one MenuItem.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
  private static final int MENU_GROUP_CACHE_QUEUE = 12;
  private static final int MENU_GROUP_CACHE_STOP = 13;
  private static final int MENU_GROUP_PLAY_AND_CACHE = 14;
  private static final int MENU_GROUP_PLAY_STOP = 15;
  private static final int MENU_GROUP_CONTROL_PAUSE = 16;
  private static final int MENU_GROUP_CONTROL_STOP = 17;
  private static final int MENU_GROUP_CONTROL_REPLAY = 18;
  private static final int MENU_GROUP_DELETE_CACHE = 19;
  /**
   * Managed dialog id for the track detail dialog built in onCreateDialog.
   */
  private static final int CONFIRM_SET = 2;
  /**
   * Managed dialog id for the indeterminate progress dialog. Preparing it starts the track info
   * fetch.
   */
  private static final int CONFIRM_CANCEL = 3;
  /**
   * Created when the activity is constructed on the main thread. Task callbacks post dialog work
   * to it so that work runs on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private PlaylistLoader cacheObserver;

  /**
   * If the refresh item exists, its action view is expanded now. Otherwise the request is stored
   * in progressActive and replayed by onCreateOptionsMenu.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressActive = false;
    } else {
      progressActive = true;
    }
  }

  /**
   * Clears the pending flag even when there is no menu item, so a later menu creation won't start
   * progress that already ended.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressActive = false;
  }

  /**
   * Looks up the seek bar again on every call, since onStop drops the reference. It then either
   * resets the controls or fills them from the service, depending on whether the service is
   * playing this activity's playlist.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Service missing or busy with another playlist: show an idle state and redraw the rows so
      // none reflects the other playlist's progress.
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        // Duration and position are read only once the service reports prepared. Before that the
        // bar just sits at 0 while staying enabled.
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // Replaces the title only when none is shown or it is the placeholder, so text set by a
          // broadcast, such as an error message, stays.
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          String s;
          // -1 from getCurrentPosition or getDuration means unknown and shows as 0:00.
          int p = audioService.getCurrentPosition();
          if (p != -1) {
            seekBar.setProgress(p);
            s = TimeFormatter.format(p);
          } else {
            seekBar.setProgress(0);
            s = "0:00";
          }
          setCurrentTimeText(s);

          p = audioService.getDuration();

          if (p != -1) {
            s = TimeFormatter.format(p);
          } else {
            s = "0:00";
          }
          setTotalTimeText(s);
          if (audioService.isPlaying()) {
            // Starts the one-second polling loop. progressUpdater reposts itself while the service
            // plays and stops on its own once it doesn't.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is attached on each call. Only user drags act, and the service is sought
        // only when it plays this playlist, though the time label always follows the thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // Last step, so the play or pause button matches the service after the seek state is set.
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Polls the service once a second while playing. It does nothing once seekBar is cleared in
   * onStop, which ends the loop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int p = audioService.getCurrentPosition();
        if (p != -1) {
          seekBar.setProgress(p);
          setCurrentTimeText(TimeFormatter.format(p));
        } else {
          seekBar.setProgress(p);
          setCurrentTimeText("0:00");
        }
        // Reposts only while playing, so pausing or stopping ends polling until updatePlaybackUi
        // starts it again.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Returns "audio_event", the lowercased "Audio" plus the suffix.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * The playlist travels through the static setCurrentPlaylist. The intent carries only the SAVE
   * action and the file name, so the setter must run before startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.action.SAVE", null,
        this, Audio460607_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    Audio460607_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * ageLimit goes in the MAX_AGE_MILLISECS extra. onCreate passes 0 while track info is showing or
   * loading, and 86400000 (24 hours) otherwise. The outcome arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long ageLimit) {
    Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.action.LOAD", null,
        this, Audio460607_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
    startService(intent);
  }

  /**
   * Stopping the blinker can leave the time label hidden mid-cycle, so visibility is forced back
   * on.
   */
  private void resetBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True while the detail dialog is open. It is cleared by the dialog's button or cancel and saved
   * across recreation.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the detail text. It is saved from the live view in onSaveInstanceState and
   * reset to 0 for each new fetch.
   */
  int trackInfoScrollY;
  /**
   * Text fields shown by the detail dialog. They are filled by showTrackInfoDialog and restored
   * from saved state, and empty ones hide their section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. Non-null means a fetch is pending, and it is saved so a
   * recreated activity restarts the fetch.
   */
  AudioItem trackInfoItem;
  private View trackInfoView;
  /**
   * Running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isDifferentHtml. It is saved and restored with the instance state.
   */
  volatile String lastHtml;

  /**
   * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the uri for
   * remote items, and falls back to the bare uri when there is no title. For example, title
   * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". The result is always
   * passed through the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String msg = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        String desc = title;
        // The comma rules keep the parentheses free of leading or doubled commas for each mix of
        // missing parts, such as album "B" alone giving "Song (B)".
        if (haveArtist || haveAlbum || haveYear) {
          desc += " (";
          if (haveArtist) {
            desc += artist;
            if (haveAlbum) {
              desc += ", " + album;
            }
            if (haveYear) {
              desc += ", " + year;
            }
          } else if (haveAlbum) {
            desc += album;
            if (haveYear) {
              desc += ", " + year;
            }
          } else if (haveYear) {
            desc += year;
          }
          desc += ")";
        }
        // Remote items get their address appended after a space, so shared text carries a playable
        // link.
        if (item.isRemote()) {
          String url = item.uri;
          if (desc.length() > 0) {
            desc += " ";
          }
          desc += url;
        }
        msg = desc;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          msg = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, msg);
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(
            MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE,
            R.string.audio_context_menu_notification_sound
        );
      }
      if (alarmMenuEnabled) {
        menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // Item id -1 carries no position, so the menu item is not one of this activity's track entries
    // and goes to the superclass.
    boolean handled = true;
    final int index = menuItem.getItemId();
    if (index != -1) {
      final int groupId = menuItem.getGroupId();
      String msg = null;
      AudioItem item = null;
      Intent intent = null;
      switch(groupId){
        // Records the item and opens the progress dialog. onPrepareDialog for CONFIRM_CANCEL then
        // starts the fetch.
        case MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            item = playlist.getItem(index);
            if (item != null) {
              trackInfoItem = item;
              showDialog(CONFIRM_CANCEL);
            }
          }
          break;
        // Without write-settings access the user is sent to the system screen first.
        // onActivityResult resumes with the storage permission step, which sets the sound.
        case MENU_GROUP_RINGTONE:
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              requestStorageThenSet(RINGTONE_REQUEST, index);
            } else {
              requestSettingsThenSet(RINGTONE_REQUEST, index);
            }
          }
          break;
        case MENU_GROUP_NOTIFICATION_SOUND:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestStorageThenSet(NOTIFICATION_REQUEST, index);
            } else {
              requestSettingsThenSet(NOTIFICATION_REQUEST, index);
            }
          }
          break;
        case MENU_GROUP_ALARM_SOUND:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestStorageThenSet(ALARM_REQUEST, index);
            } else {
              requestSettingsThenSet(ALARM_REQUEST, index);
            }
          }
          break;
        // Share text is built from the chosen item. If the text is empty, it falls back to the app
        // name, then goes out through an ACTION_SEND chooser-less intent.
        case MENU_GROUP_SHARE:
          if (shareMenuEnabled) {
            if (playlist != null) {
              item = playlist.getItem(index);
              if (item != null) {
                msg = buildNowPlayingText(item);
                if (msg.length() == 0) {
                  msg = getString(R.string.listening_to, AppTheme.getAppName(this, stationId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
              } else {
                Toast.makeText(Audio460607.this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG
                ).show();
              }
            } else {
              Toast.makeText(Audio460607.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Both groups simply start the chosen track through playTrack.
        case MENU_GROUP_PLAY_AND_CACHE:
        case MENU_GROUP_PLAY_STOP:
          playTrack(index);
          getEventName();
          getString(R.string.Audio460607_activity_title);
          break;
        // Caches a non-live, downloadable track and plays it when done. A PLAY intent for
        // AudioService, which also nests a pending load intent for the playlist manager, is
        // wrapped in a PendingIntent and handed to the cache service as the autoplay action.
        case MENU_GROUP_CACHE_AND_PLAY:
          if (playlist != null) {
            item = playlist.getItem(index);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              // Fresh request codes keep each PendingIntent distinct. Android would otherwise
              // match an existing one whose intent differs only in extras and reuse it with the
              // old extras.
              int requestCode = IdGenerator.next();
              String title = item.title;
              Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null,
                                             this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                  Audio460607_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
              }
              Intent pmIntent = Audio460607_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
              playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                  PendingIntent.getService(this, IdGenerator.next(), pmIntent, 0));
              PendingIntent pending =
                  PendingIntent.getService(this, requestCode, playIntent, 0);
              if (pending != null) {
                // Calls the bound cache service directly when it is connected. Otherwise the same
                // request goes as a DOWNLOAD intent with the autoplay flag and the pending play
                // intent.
                if (cacheService != null) {
                  cacheService.download(item.uri, false, true, pending);
                } else {
                  intent =
                      new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                 getApplicationContext(), AudioCacheService.class
                  );
                  intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                  intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pending);
                  startService(intent);
                }
                getEventName();
                getString(R.string.Audio460607_activity_title);
              } else {
                Toast.makeText(Audio460607.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Queues a download without playback, either by intent with AUTOPLAY false or by the bound
        // service's queue.
        case MENU_GROUP_CACHE_QUEUE:
          if (playlist != null) {
            item = playlist.getItem(index);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              if (cacheService == null) {
                intent =
                    new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                               getApplicationContext(), AudioCacheService.class
                );
                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                cacheService.queueDownload(item.uri);
              }
            }
          }
          break;
        // Cancelling needs the bound cache service. There is no intent fallback here.
        case MENU_GROUP_CACHE_STOP:
          if (playlist != null && cacheService != null) {
            item = playlist.getItem(index);
            if (item != null) {
              cacheService.cancelDownload(item.uri);
            }
          }
          break;
        // If the item is the service's current track, playback rewinds to 0 without autoplay and
        // the cache size resets. Any other item only has its cache size reset, and only when the
        // cache service is bound. The list redraws when either happened.
        case MENU_GROUP_CONTROL_REPLAY:
          if (audioService != null && playlist != null) {
            boolean replay = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                              playlist.isCurrentIndex(index));
            if (replay) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemSize(playlist.getUri(index), 0);
              }
            } else if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(index), 0);
              replay = true;
            }
            if (replay) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Stop and pause act only when the item is the current track of the service's own
        // playlist. For any other row they do nothing.
        case MENU_GROUP_CONTROL_STOP:
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                startService(intent);
              }
            }
          }
          break;
        case MENU_GROUP_CONTROL_PAUSE:
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                startService(intent);
              }
            }
          }
          break;
        // Deletes the cached file by intent when the cache service is unbound, or by direct call
        // when it is bound. Both breaks leave the switch.
        case MENU_GROUP_DELETE_CACHE:
          if (playlist != null) {
            item = playlist.getItem(index);
            if (item != null) {
              if (cacheService == null) {
                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                );
                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                startService(intent);
              } else {
                cacheService.deleteCache(item.uri);
              }
            }
            break;
          }
          break;
        default:
          handled = super.onContextItemSelected(menuItem);
          break;
      }
    } else {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  /**
   * Fills the detail fields without showing anything. Missing or empty metadata gives the item
   * title only. Otherwise the stream's song title is appended after two line separators, and the
   * status, listener, peak, max and bitrate lines fill the shoutcast block. Artist, album and year
   * are cleared, so their sections hide.
   */
  private void showTrackInfoDialog(AudioItem item, TrackMetadata md) {
    String shoutcastText = "";
    String songText;
    String n = System.getProperty("line.separator");
    if (md == null || md == TrackMetadata.empty()) {
      songText = item.title;
    } else {
      String name = md.getSongTitle();
      songText = name.length() > 0 ? item.title + n + n + name : item.title;
      shoutcastText =
        (md.status != 0 ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline)) + n +
        getString(
            R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners
        ) + n +
        getString(R.string.metadata_peak_listeners, md.peakListeners) + n +
        getString(R.string.metadata_max_listeners, md.maxListeners) + n +
        getString(R.string.metadata_bitrate, md.bitrate);
    }
    trackInfoTitle = songText;
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * True only for non-null text that differs from lastHtml, so null never triggers a stream fetch.
   */
  private boolean isDifferentHtml(String html) {
    return html != null && !html.equals(lastHtml);
  }

  /**
   * Called from a task listener. The task and item are cleared first, so a later cancel of the
   * progress dialog finds nothing to stop. The dialog changes are then posted to the main thread.
   */
  private void showTrackInfoDialogAndStart(final AudioItem item, final TrackMetadata metadata) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // removeDialog rather than dismiss drops the managed progress dialog, so onCreateDialog
          // builds a new one next time.
          removeDialog(CONFIRM_CANCEL);
          showTrackInfoDialog(item, metadata);
          trackInfoScrollY = 0;
          // Set before showDialog, so onPrepareDialog for CONFIRM_SET sees it and fills the view.
          showingTrackInfo = true;
          showDialog(CONFIRM_SET);
          isDifferentHtml(item.uri);
        }
      });
    }
  }

  // Hands the service's state and current track over to a freshly loaded playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Needs both a service and a new playlist. If the service's playlist differs from the
    // activity's current one and is not the same playlist as the new one, it returns and leaves
    // the service untouched.
    if (audioService != null && newPlaylist != null) {
      Playlist playerPlaylist = audioService.getPlaylist();
      if (playerPlaylist != null) {
        Playlist.prepare();
        if (!playerPlaylist.matches(playlist)) {
          if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keeps the service's current index when it still points at the service's current item.
          // Otherwise it finds that item in the new playlist, first with indexOf and then by uri,
          // and falls back to -1 when the service has no current item.
          int current = playerPlaylist.getCurrentIndex();
          if (current == -1 ||
              !AudioItem.areSame(playerPlaylist.getItem(current), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              current = newPlaylist.indexOf(currentItem);
              if (current == -1) {
                current = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              current = -1;
            }
          }
          // An index not found (-1) or out of range is not applied, so the new playlist keeps
          // whatever current index it already had.
          if (newPlaylist.isValidIndex(current)) {
            newPlaylist.setCurrentIndex(current);
          }
        }
        // The player state is copied even when the playlists match and the index search was
        // skipped, so the new playlist reflects whether the service is playing.
        newPlaylist.playerState = audioService.getState();
      }
      // Reached also when the service had no playlist, so a freshly bound service is given the new
      // one.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the file at the service's
   * path for it exists.
   */
  private boolean hasLocalFile(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0 &&
        new File(cacheService.getItemPath(fileName)).exists();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case CONFIRM_SET:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the inflated
        // widgets and the scroll view.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog =
            new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
                                            trackInfoView
                                        ).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // User cancelled
                showingTrackInfo = false;
              }
            }).create();
        break;
      case CONFIRM_CANCEL:
        // Cancelling the progress dialog cancels the fetch and clears the pending item. Nothing is
        // removed if the task already finished and cleared itself.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // User cancelled
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(CONFIRM_CANCEL);
            }
          }
        });
        dialog = pd;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == CONFIRM_SET) {
      // Fills the view only while showingTrackInfo is set, so a dialog restored after it was
      // closed keeps its old text.
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          // An empty or null title shows the no-title string instead of a blank line.
          String name =
              trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                  trackInfoTitle : getString(R.string.track_has_no_title);
          tv.setText(name);
        }

        // Each of the artist, album, year, shoutcast and description sections shows or hides its
        // heading, divider line and text together, based on whether the value is non-empty.
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            // Scrolling is posted so it runs after layout has measured the text. A scrollTo before
            // layout would be clamped to 0.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == CONFIRM_CANCEL) {
      // Dispatches by item kind. Live streams use StreamInfoTask only when isDifferentHtml accepts
      // the uri, and otherwise show the dialog at once with empty metadata. Assets use
      // AssetInfoTask on an asset descriptor, and anything else uses RemoteInfoTask on the uri.
      if (trackInfoItem != null) {
        final AudioItem item = trackInfoItem;
        if (item.type.isLiveStream()) {
          if (isDifferentHtml(item.uri)) {
            trackInfoItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(TrackMetadata metadata) {
                showTrackInfoDialogAndStart(item, metadata);
              }
            };
            StreamInfoTask task = new StreamInfoTask(listener);
            trackInfoTask = task;
            task.execute(item.uri);
          } else {
            showTrackInfoDialogAndStart(item, TrackMetadata.empty());
          }
        } else {
          trackInfoItem = item;
          TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(TrackMetadata metadata) {
              showTrackInfoDialogAndStart(item, metadata);
            }
          };
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try {
              String uri = item.uri;
              // Asset paths are relative to the playlist folder. For example, folder
              // "Audio460607/playlist_51" with uri "a.mp3" opens "Audio460607/playlist_51/a.mp3".
              // An empty folder leaves the uri as is.
              String folder = playlist != null ? playlist.folder : "Audio460607/playlist_51";
              if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }
              AssetFileDescriptor asset = getAssets().openFd(uri);
              task.execute(asset);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(CONFIRM_CANCEL);
                    Toast.makeText(Audio460607.this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;
            task.execute(item.uri);
          }
        }
      } else {
        // No pending item, for example when the dialog is shown again without a new request. The
        // removal and toast are posted so they run after this prepare call returns.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(CONFIRM_CANCEL);
              Toast.makeText(Audio460607.this, R.string.error_could_not_get_selected_item,
                             Toast.LENGTH_SHORT).show();
            }
          });
        }
      }
    }
  }

  /**
   * Only SHUFFLE keeps the current drawable and tints it primaryColor. SEQUENTIAL and any other
   * value reset the shuffle icon with indicatorColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS and ONE_TRACK use primaryColor. OFF
   * and any other value show the plain repeat icon in indicatorColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.refresh:
        // Refresh saves the scroll position first, then rebuilds the playlist from resources
        // through the manager, which also starts the progress indicator.
        saveListState();
        expandPlaylist();
        getEventName();
        getString(R.string.Audio460607_activity_title);
        break;
      case R.id.share: {
          String msg = "";
          // Prefers the service's now-playing text, skipping the no-track placeholder, plus the
          // uri for a remote current item. Without a prepared service it uses the playlist's
          // current item, and as a last resort the app name.
          if (audioService != null && audioService.isPrepared()) {
            String status = audioService.getNowPlayingText();
            if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
              msg = getString(R.string.listening_to, status);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
              if (msg.length() > 0) {
                msg += " ";
              }
              msg += currentItem.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            msg = buildNowPlayingText(playlist.getCurrentItem());
          }

          if (msg.length() == 0) {
            msg = getString(R.string.listening_to, AppTheme.getAppName(this, stationId));
          }

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, msg);
          startActivity(intent);
          break;
        }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.goto_current_track:
        // Shows the no-current-track toast regardless of playback state.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        MenuItem menuItem;
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          menuItem = subMenu.findItem(R.id.shuffle_mode_off);
        } else {
          menuItem = subMenu.findItem(R.id.shuffle_mode_on);
        }
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        MenuItem menuItem;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            menuItem = subMenu.findItem(R.id.repeat_mode_off);
            break;
          case ALL_TRACKS:
            menuItem = subMenu.findItem(R.id.repeat_mode_all);
            break;
          case ONE_TRACK:
            menuItem = subMenu.findItem(R.id.repeat_mode_single);
            break;
          default:
            menuItem = subMenu.findItem(R.id.repeat_mode_off);
            break;
        }
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Applies the mode to the activity's playlist first. The service's playlist is then shuffled
   * only if hasSameOrder says its order differs from the activity's, or there is no activity
   * playlist. The mode name is stored under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String notification) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist playerPlaylist = null;
    if (audioService != null) {
      playerPlaylist = audioService.getPlaylist();
    }
    if (playerPlaylist != null) {
      playerPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playerPlaylist.hasSameOrder(playlist))) {
        playerPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getShuffleMode reads the new value on the very next
        // call.
        editor.commit();
      }
    }
    // Menu choices pass null and stay silent. Indicator taps pass text and get a toast.
    if (notification != null && notification.length() > 0) {
      showToast(notification);
    }
  }

  /**
   * Pushes the mode to the service and the activity's playlist, updates the icon and stores the
   * name under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (notification != null && notification.length() > 0) {
      showToast(notification);
    }
  }

  /**
   * Shows exactly one of play and pause. Playing counts only when the service plays this
   * activity's playlist, so another playlist's playback shows play here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlaying = (playing && isPlayingThisPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The view is looked up lazily and kept. A missing view silently skips the update.
   */
  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * statusText is recorded before the view check, so the title survives into saved state even if
   * the view isn't found.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Assumes telephony when no TelephonyManager is returned. Only PHONE_TYPE_NONE yields false,
   * which hides and blocks the ringtone option.
   */
  private boolean hasTelephony() {
    boolean result = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      result = false;
    }
    return result;
  }

  /**
   * Below API 23 (M) there is no runtime write-settings check, so the answer is true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Stores the request and track, then asks for confirmation. OK opens the system write-settings
   * screen for this package, and onActivityResult continues. Cancel, back or the negative button
   * clear both pending values.
   */
  private void requestSettingsThenSet(final int request, final int index) {
    pendingPermissionRequest = request;
    pendingTrackIndex = index;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // User cancelled
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * Records the pending request. If storage permission is missing, it shows a rationale dialog or
   * asks directly, using the request code 1 to 3 so onRequestPermissionsResult can finish. If
   * granted, it sets the sound now and clears the pending pair.
   */
  private void requestStorageThenSet(final int request, int index) {
    pendingPermissionRequest = request;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Audio460607.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest
                    );
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // User cancelled
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      } else {
        // Request file access permission.
        ActivityCompat.requestPermissions(
            this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            pendingPermissionRequest
        );
      }
    } else {
      switch (request) {
        case RINGTONE_REQUEST:
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_REQUEST:
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_REQUEST:
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    switch (requestCode) {
      case RINGTONE_REQUEST: {
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
          // Storage permission was granted.
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case NOTIFICATION_REQUEST: {
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
          // Storage permission was granted.
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case ALARM_REQUEST: {
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
          // Storage permission was granted.
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        break;
      }
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * The same listener serves both buttons and tells them apart by the which argument, while cancel
   * goes to the separate cancel listener.
   */
  private void showConfirmDialog(
      String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    android.support.v7.app.AlertDialog dialog =
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
    dialog.show();
  }

  /**
   * Ignores null or empty text and reuses one Toast instance.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index gives an item,
   * the item is not a live stream and, for ringtones, there is a phone radio. It then hands item,
   * folder and type to SetRingtoneService, and each failure gets its own toast.
   */
  private void setAsSound(int index, int type) {
    if (isStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(
                this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG
            ).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra(
                "com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder
            );
            intent.putExtra(
                "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
          this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG
      ).show();
    }
  }

  /**
   * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
   * setAsSound is called only with those three.
   */
  private String getSoundTypeName(int type) {
    int id;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(id);
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Moves the activity playlist's cursor, then reads the item from the adapter. With an item and a
   * service it hands over the playlist, resets the start position and autoplay, and sends PLAY
   * with the index.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
        startService(intent);
        // Dropping the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;
        // If not yet bound, the play intent is also used to bind, and onServiceConnected then
        // refreshes the UI. Otherwise the UI is refreshed now.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getString(R.string.Audio460607_activity_title);
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent =
              new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Play resumes at the playlist's current index, or 0 when there is no playlist, after
          // giving the service this playlist.
          int track = 0;
          if (playlist != null) {
            track = playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", track);
          intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getString(R.string.Audio460607_activity_title);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Previous and next go to the service only when it holds this playlist. Otherwise just the
        // local cursor moves and the list redraws, and nothing starts playing.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(
              this, R.string.error_no_playlist,
              Toast.LENGTH_LONG
          ).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between the two modes. Repeat cycles OFF, then ONE_TRACK, then
        // ALL_TRACKS, then OFF again, each with a toast.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(
              Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off)
          );
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(
                Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(
                Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public final String[] getActivityClasses() {
    // Class list comes from the activity_000_classes string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final boolean shouldShowAds() {
    // Delegates to the shared static gate with the key "none".
    return adGate.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * App-private preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
   * getPreferences, which holds the per-activity list scroll state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
  }

  /**
   * A missing key defaults to OFF. A stored name that isn't a RepeatMode constant makes valueOf
   * throw IllegalArgumentException.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String mode =
          prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      result = Playlist.RepeatMode.valueOf(mode);
    }
    return result;
  }

  /**
   * A missing key defaults to SEQUENTIAL, and an unknown stored name throws
   * IllegalArgumentException from valueOf.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String mode =
          prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      result = Playlist.ShuffleMode.valueOf(mode);
    }
    return result;
  }

  /**
   * Stored preference wins. The playlist, then the service, then OFF are consulted only when
   * loadRepeatMode returns null, which here happens only if no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same precedence as getRepeatMode: stored value, then the playlist, then the service, then
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Builds a named playlist shell with source, modes and owner but no tracks, since addTracks is
   * not called here as it is in onCreate. It passes the shell through the static setter and sends
   * the four resource array ids so the manager fills, expands and saves it. Progress stops on
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent =
        new Intent("com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.action.EXPAND", null,
                   getApplicationContext(), Audio460607_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio460607/playlist_51";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = this.getClass().getName();
    Audio460607_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra(
        "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio460607_track_files
    );
    intent.putExtra(
        "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio460607_track_titles
    );
    intent.putExtra(
        "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio460607_track_descriptions
    );
    intent.putExtra(
        "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio460607_track_types
    );
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter on first use and swaps the playlist into it afterwards, then restores the
   * scroll position. With both a playlist and a service present, it handles any pending autoplay.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460607));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();
    if (playlist != null && audioService != null) {
      // An explicit track plays only if the service is stopped, or paused on another playlist. It
      // is consumed in either case, so it fires at most once.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (!autoPlayPending) {
        return;
      } else {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Scrolls to the index saved by saveListState, or 0 when none was saved.
   */
  private void restoreListScroll() {
    SharedPreferences state = this.getPreferences(MODE_PRIVATE);
    if (state != null) {
      int index = state.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row, with NO_POSITION stored as 0, together with the playlist's
   * player state name and current index in per-activity preferences.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int state = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (state == RecyclerView.NO_POSITION) {
        state = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", state);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Mirrors the service's broadcasts in the controls. Every broadcast is ignored unless the
   * service holds this activity's playlist, which also covers a missing service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
        intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

        // The state extra is the name of a PlaybackState constant and is converted with valueOf.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the new title, the pause button and a zeroed position before any audio
          // plays.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            resetBlinking();
            break;
          // Paused starts the blinker so the current time label flashes until playback resumes.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          case Stopped:
            // The seek bar may have been dropped in onStop, so it is looked up again before being
            // reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            resetBlinking();
            // Clears a real title on stop but keeps the no-track placeholder as it is.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Every state change redraws the list so the rows follow the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition =
              intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the placeholder. While the service is stopped and a real title is
        // showing, incoming text blanks the title instead.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action) &&
          "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reacts to the playlist manager's results: loaded or expanded playlists replace the current
   * one, a failed load falls back to expanding, and an expand error ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced. The local named playlist is declared only
        // afterwards, so here the name still means the old field. It is true when the service has
        // no playlist or holds the old one.
        boolean samePlaylist =
            (audioService != null &&
             (audioService.getPlaylist() == null ||
              audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio460607_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          // The manager's copy takes the stored modes, not the ones it was saved with, before
          // being synced into the service and shown.
          Audio460607.this.playlist = playlist;
          Audio460607.this.playlist.repeatMode = repeatMode;
          Audio460607.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Audio460607.this.playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded playlist is saved back straight away, and the playback controls and blinker
          // are updated to match the service.
          savePlaylist();
          if (samePlaylist) {
            // samePlaylist implies audioService was non-null when computed, so the service is
            // switched to the new object.
            audioService.setPlaylist(Audio460607.this.playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing usable was stored, so the playlist is rebuilt from resources.
        expandPlaylist();
      } else if ("com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as for a loaded playlist, except there is no save here and the refresh
        // progress is stopped at the end in any case.
        boolean samePlaylist =
            (audioService != null &&
             (audioService.getPlaylist() == null ||
              audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio460607_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio460607.this.playlist = playlist;
          Audio460607.this.playlist.repeatMode = repeatMode;
          Audio460607.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Audio460607.this.playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (samePlaylist) {
            audioService.setPlaylist(Audio460607.this.playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshProgress();
      } else if (!"com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
          "com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING has an effect, ending
        // the refresh spinner.
        String value = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
        if (value != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(value);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Opaque white (0xFFFFFFFF) marks "no accent given": the primary color then comes from the
   * toolbar theme's text color, if that theme attribute resolves. indicatorColor is the theme's
   * secondary color for it, or equals primaryColor when there is no toolbar theme.
   */
  private void applyThemeColors(int accentColor) {
    if (accentColor == 0xFFFFFFFF) {
      int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (styleId != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
      }
    } else {
      primaryColor = accentColor;
    }
    indicatorColor = primaryColor;
    int ts = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (ts != 0) {
      indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, ts),
          primaryColor
      );
    }

    // Primary tint goes on play, pause, prev, next, the title and both time labels, and
    // indicatorColor goes on the shuffle and repeat indicators.
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }

    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }
  }

  @Override
  protected final void applyColors(int colorPrimary, int accentColor) {
    // Opaque white again means no value, so the controls keep their background.
    if (colorPrimary != 0xFFFFFFFF) {
      controlsBackgroundColor = colorPrimary;
      LinearLayout bgView = (LinearLayout) findViewById(R.id.music_controls);
      if (bgView != null) {
        bgView.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyThemeColors(accentColor);
  }

  /**
   * Order matters: the control stub is inflated before any control is looked up, and the list and
   * layout manager exist before refreshPlaylistView can run. Saved state is restored before
   * deciding how long a stored playlist may be.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio460607_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    View view = findViewById(R.id.prev);
    if (view != null) {
      view.setOnClickListener(this);
    }
    view = findViewById(R.id.next);
    if (view != null) {
      view.setOnClickListener(this);
    }
    view = findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setOnClickListener(this);
    }
    view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationId == -1) {
      stationId = AppTheme.getThemeId(this);
    }

    boolean trackInfoLoading = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        trackInfoLoading = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // Autoplay is read only on a fresh start, so a recreated activity doesn't restart playback.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is idle, expandable playlists are loaded from storage, with age limit 0
    // while track info is involved and 24 hours otherwise. Others are built right here from the
    // four resource arrays and shown. When it is busy, its broadcasts deliver the playlist and
    // only the flags and progress are set.
    if (!Audio460607_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio460607_track_types, R.array.Audio460607_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        loadPlaylist(showingTrackInfo || trackInfoLoading ? 0L : 86400000L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio460607/playlist_51";
        builder = builder.addTracks(
            this, R.array.Audio460607_track_files, R.array.Audio460607_track_titles,
            R.array.Audio460607_track_descriptions, R.array.Audio460607_track_types
        );
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio460607_track_types, R.array.Audio460607_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio460607_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display;
    display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // Starts with the white sentinel, so the colors come from the toolbar theme until applyColors
    // supplies real ones.
    applyThemeColors(0xFFFFFFFF);
  }

  private int lastRotation = -1;

  @Override
  public final void reloadAds() {
    super.reloadAds();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio460607_activity_title);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Scroll position is saved on every pause, so restoreListScroll returns to it.
    saveListState();
    retainingInstance = false;
  }

  @Override
  public void onStop() {
    super.onStop();
    // Saves only expandable playlists, and not while the manager is already saving or expanding
    // one.
    if (playlistExpandable && !Audio460607_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Both services were bound together in onStart, so both are unbound together and the flags
    // reset for the next onStart.
    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      unbindService(cacheServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // Receivers are unregistered so nothing updates the UI while stopped. onStart registers new
    // ones.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so they are looked up again after restart. This also ends
    // progressUpdater's loop.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding blocks a second bind while the first is still waiting for onServiceConnected.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent =
          new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Runs before the connection callback on a fresh bind, so the controls first show the idle
    // state. onServiceConnected refreshes them again.
    updatePlaybackUi();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    // The fetch is cancelled and the service reference dropped before the superclass tears down
    // the activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    blinker.stop();
    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on restart. An EXPANDED status re-expands, and a
    // SAVED status reloads with a 24-hour limit.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio460607_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    if (trackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    state.putString("LastBad7Html", lastHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // Scroll offset is read from the live view only while the dialog is showing. Otherwise the key
    // is left out and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", progressActive);
    state.putBoolean("NeedRefreshAction", refreshNeeded);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The share item is forced onto the action bar when enabled and removed otherwise. The refresh
   * item is kept only when refreshNeeded, and progress requested before the menu existed starts
   * now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    refreshMenuItem = null;
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressActive) {
        startRefreshProgress();
      }
    } else {
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case WRITE_SETTINGS_REQUEST:
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
            requestStorageThenSet(pendingPermissionRequest, pendingTrackIndex);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Each tick shows or hides the current time label, then flips blinkVisible. Ticks do nothing
   * until the label has been looked up.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Set in onCreate and used to register and unregister all receivers.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  /**
   * On connect it marks the service bound, refreshes the controls and starts the blinker if this
   * playlist is paused. It then reconciles playlists and handles pending autoplay.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist playerPlaylist = audioService.getPlaylist();
        // An empty or missing service playlist gets the activity's. A matching one replaces the
        // activity's own, so both share one object and its current index.
        if (playerPlaylist == null || playerPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(playerPlaylist)) {
          playlist = playerPlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playerPlaylist);
          }
        }
        // Consumed here if refreshPlaylistView hasn't already done so. A stored track plays only
        // when the service is stopped, or paused on another playlist.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused()
              && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Audio460607.this.serviceBound = false;
    }
  };
  /**
   * On connect it switches the service to CACHE_FILE, merges the old cache file in, then starts a
   * new CacheSyncTask, which onStop cancels.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      cacheService.switchCache(CACHE_FILE);
      cacheService.mergeAndDelete(OLD_CACHE_FILE);
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio460607.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // cacheService itself is kept, so hasLocalFile and the menu actions still see it after a
      // disconnect.
      cacheServiceBound = false;
      cacheObserver = null;
    }
  };
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * All true here, and each is checked before its context-menu entry is added and again when
   * selected.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Current phase of the blinker. It starts false, so the first tick makes the label visible.
   */
  private boolean blinkVisible = false;

  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private CacheSyncTask cacheSyncTask;

  /**
   * Runs on a background thread over the activity's playlist and cache service. It reconciles
   * cache flags with files on disk and with what the audio service plays, and reports whether any
   * entry changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio460607 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      final int count;
      String uri;
      CacheItem.CacheState status;
      AudioItem item;
      AudioItem playing;
      boolean updated = false;
      boolean current;
      boolean matches;
      boolean autoDownload;
      boolean keepCache;
      if (activity.playlist != null) {
        if (activity.cacheService != null) {
          // With caching off, every downloaded entry is treated as having no file and is unmarked.
          keepCache = CacheSettings.isCacheEnabled();
          autoDownload = CacheSettings.isAutoDownloadEnabled();
          if (activity.audioService != null) {
            current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            // AudioItem.empty() is used when the service plays another playlist. Then current is
            // false, and every use of matches below is paired with current, so its value doesn't
            // matter.
            if (current) {
              playing = activity.audioService.getCurrentItem();
            } else {
              playing = AudioItem.empty();
            }
            count = activity.playlist.size();
            for (int ii = 0; ii < count; ii++) {
              if (isCancelled()) {
                break;
              }
              item = activity.playlist.getItem(ii);
              if (item != null) {
                uri = item.uri;
                matches = item.isSameAs(playing);
                if (activity.cacheService.hasCacheItem(uri)) {
                  CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                  if (cacheItem.downloaded) {
                    // Downloaded entries lose their flag unless caching is on and the file exists.
                    // Entries in the DOWNLOADED state without the flag get it back when the file
                    // exists, and otherwise drop to NONE.
                    if (!(keepCache && activity.hasLocalFile(cacheItem.fileName))) {
                      activity.cacheService
                          .setItemDownloaded(uri, false);
                      updated = true;
                    }
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if  (keepCache && activity.hasLocalFile(cacheItem.fileName)) {
                      activity.cacheService.setItemDownloaded(uri, true);
                    } else {
                      activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                    updated = true;
                  }
                  status = cacheItem.state;
                  // With auto-download on, entries still QUEUED are queued again if they are
                  // downloadable and not live. Entries left PLAYING or STREAMING for anything but
                  // the service's current item become STOPPED.
                  if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                      activity.cacheService.queueDownload(item.uri);
                    }
                  } else if (status == CacheItem.CacheState.PLAYING ||
                      status == CacheItem.CacheState.STREAMING) {
                    if (!current || !matches) {
                      activity.cacheService
                          .setItemStatus(uri, CacheItem.CacheState.STOPPED);
                      updated = true;
                    }
                  }
                }
                // The service's current item gets STREAMING, PLAYING or PAUSED from the live
                // service state. A stopped service skips it through continue, leaving its cache
                // state unchanged.
                if (current && matches) {
                  AudioCacheService cs = activity.cacheService;
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      status = CacheItem.CacheState.STREAMING;
                    } else {
                      status = CacheItem.CacheState.PLAYING;
                    }
                  } else if (activity.audioService.isPaused()) {
                    status = CacheItem.CacheState.PAUSED;
                  } else {
                    continue;
                  }
                  cs.setItemStatus(uri, status);
                  updated = true;
                }
              }
            }
          } else {
            // Without an audio service only the file reconciliation runs. Entries that need no
            // change reach continue and don't set updated.
            count = activity.playlist.size();
            for (int ii = 0; ii < count; ii++) {
              if (isCancelled()) {
                break;
              }
              item = activity.playlist.getItem(ii);
              if (item != null) {
                uri = item.uri;
                if (activity.cacheService.hasCacheItem(uri)) {
                  CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                  if (cacheItem.downloaded) {
                    if (keepCache && activity.hasLocalFile(cacheItem.fileName)) {
                      continue;
                    }
                    activity.cacheService.setItemDownloaded(uri, false);
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if  (keepCache && activity.hasLocalFile(cacheItem.fileName)) {
                      activity.cacheService.setItemDownloaded(uri, true);
                    } else {
                      activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                  } else {
                    continue;
                  }
                  updated = true;
                }
              }
            }
          }
        }
      }
      return updated;
    }

    @Override
    protected void onPostExecute(Object o) {
      // The list redraws only when the task wasn't cancelled and changed something.
      Boolean updated = (Boolean) o;
      if (!isCancelled() && updated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }
}
