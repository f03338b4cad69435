/*
 * Drives a player screen that lists a playlist of audio tracks and controls playback through a
 * bound AudioService, with an AudioCacheService bound alongside for downloads and cache state. The
 * playlist is either built in memory from resource arrays or, when expandable, loaded, expanded
 * and saved by Audio460606_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. Playback changes reach the screen through AudioServiceReceiver
 * broadcasts and a one-second polling runnable, while the playlist, audioService and cacheService
 * fields are shared state that every path reads. onStart binds both services and registers the
 * receivers, and onStop saves the playlist and undoes both, so each binding and registration lives
 * only between those two calls. When the audio service connects, the activity reconciles its own
 * playlist with the one the service holds before any autoplay happens.
 */
package com.mivorio.dev717264.app887919;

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

public class Audio460606 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Set in cacheConnection.onServiceConnected, which also creates and starts cacheTask. onStop
   * cancels the task and unbinds the cache service together with the audio service.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private CacheSyncTask cacheTask;

  /**
   * Sound type chosen from the context menu (1 ringtone, 2 notification, 3 alarm) and the track
   * index it applies to, kept while the write-settings screen or permission dialog is in front. -1
   * in both means nothing is pending; every outcome path (grant, denial, cancel, negative button)
   * resets them to -1.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;

  private Toast toast = null;

  /**
   * Tints for the play, pause, prev and next buttons and the time and title texts (iconColor), and
   * for the shuffle and repeat indicators when they are off (indicatorColor). applyThemeColors
   * replaces both from the theme or from a passed colour.
   */
  private int iconColor = -536870913;
  private int indicatorColor = -536870913;
  private int controlsColor;
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Each flag gates both the matching entry added in onCreateItemContextMenu and its handling in
   * onContextItemSelected.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  /**
   * Last text given to setTrackTitle, kept even when the title view isn't found yet. It is saved
   * across recreation and compared with the no_track string to decide whether a new now-playing
   * text may replace it.
   */
  private String statusText;
  /**
   * Flipped on every blink tick, so the time view alternates between visible and invisible while
   * playback is paused.
   */
  private boolean titleBlinkOn = false;
  private SetRingtoneReceiver ringtoneReceiver;
  private boolean shareVisible = true;
  private PlaylistManagerReceiver playlistReceiver;
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track to start once the service and the playlist are both ready, read only from the launch
   * intent; -1 means none. Whichever of onServiceConnected or refreshPlaylistAdapter runs with
   * both available consumes it and resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * True when the track list comes from the playlist manager service rather than being built in
   * memory. It decides whether onStop saves and onRestart reloads, and it survives recreation
   * through the bundle.
   */
  private boolean playlistExpandable;
  private boolean needsAutoPlay;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * needRefreshAction keeps the refresh menu item; progressActive records that its spinner should
   * run, so a request made before the menu exists is honoured when onCreateOptionsMenu runs.
   */
  private boolean needRefreshAction;
  private boolean progressActive;
  private Playlist playlist;
  private PlaylistLoader playlistTask;
  int appNameIndex = -1;

  private static boolean initialized = true;
  private static MivorioActivity.AdGate adsHelper = new MivorioActivity.AdGate();
  TrackInfoTask infoTask;
  /**
   * URI of the last live stream whose info fetch returned no metadata. isNewHtml compares against
   * it so the same stream isn't fetched again, and it is kept across recreation under
   * LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * Track whose info is being fetched while progress dialog 3 is up. Saved under GettingTrackInfo,
   * so a recreated activity restarts the fetch when the dialog is shown again.
   */
  AudioItem pendingItem;
  /**
   * Field values shown by track info dialog 2. onPrepareDialog hides the heading, divider and text
   * of any section whose value is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  View trackInfoView;
  /**
   * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and reapplied
   * after layout in onPrepareDialog; a fresh fetch resets it to 0.
   */
  int trackInfoScrollY;
  private boolean retainingInstance;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * Reconciles the activity's playlist with the service's on connect: adopts the service copy when
   * both are the same list, hands ours over when the service has none, then runs any pending
   * autoplay and refreshes the shuffle and repeat indicators.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The reference from serviceRef can still be null, so each later step here tests
      // audioService before using it.
      Audio460606.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Audio460606.this.serviceBound = true;
      Audio460606.this.updateControls();
      // Reconnecting to a paused session of this playlist resumes the blinking time display that
      // the Paused broadcast would otherwise have started.
      if(Audio460606.this.audioService != null && Audio460606.this.isPlayingThisPlaylist() && Audio460606.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        if(Audio460606.this.blinkHelper != null) {
          Audio460606.this.blinkHelper.start();
        }
      }

      if(Audio460606.this.playlist != null && Audio460606.this.audioService != null) {
        Playlist serviceList = Audio460606.this.audioService.getPlaylist();
        if(serviceList != null && serviceList.size() != 0) {
          if(Audio460606.this.playlist.isSamePlaylist(serviceList)) {
            // the service already holds this playlist, so adopt its copy
            Audio460606.this.playlist = serviceList;
            // Clearing startPosition and auto-play means adopting or handing over a list never
            // starts sound by itself; only playTrack below does that.
            Audio460606.this.audioService.startPosition = 0;
            Audio460606.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio460606.this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          // The service has no list or an empty one, so it takes ours, still without starting
          // playback.
          Audio460606.this.audioService.setPlaylist(Audio460606.this.playlist);
          Audio460606.this.audioService.startPosition = 0;
          Audio460606.this.audioService.setAutoPlay(false);
        }

        // A requested track plays only if the service is stopped, or paused on a different list.
        // For example, with the service paused on this same list, autoPlayTrack 3 is discarded
        // rather than replacing the paused track.
        if(Audio460606.this.autoPlayTrack >= 0) {
          if(Audio460606.this.audioService.isStopped() || (Audio460606.this.audioService.isPaused()
              && !Audio460606.this.playlist.isSamePlaylist(Audio460606.this.audioService.getPlaylist()))) {
            Audio460606.this.playTrack(Audio460606.this.autoPlayTrack);
          }
          Audio460606.this.autoPlayTrack = -1;
          Audio460606.this.needsAutoPlay = false;
        } else if(Audio460606.this.needsAutoPlay) {
          Audio460606.this.playTrack(0);
          Audio460606.this.needsAutoPlay = false;
        }
      }

      Audio460606.this.updateShuffleIndicator(Audio460606.this.getShuffleMode());
      Audio460606.this.updateRepeatIndicator(Audio460606.this.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio460606.this.serviceBound = false;
    }
  };
  /**
   * On connect, switches the cache service to audio_cache.dat and folds the older per-activity
   * cache file into it before CacheSyncTask starts, so the sync walks the merged entries.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Audio460606.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Audio460606.this.cacheBound = true;
      Audio460606.this.cacheService.switchCache("audio_cache.dat");
      Audio460606.this.cacheService.mergeAndDelete("Audio460606_cache.dat");
      Audio460606.this.cacheTask = new CacheSyncTask();
      Audio460606.this.cacheTask.activity = Audio460606.this;
      Audio460606.this.cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio460606.this.cacheBound = false;
      Audio460606.this.playlistTask = null;
    }
  };
  /**
   * Each tick toggles the current-time view, producing the blink shown while paused. start() is
   * called on Paused states and resetTitleBlink stops it and leaves the view visible.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if(Audio460606.this.currentTimeView != null) {
        Audio460606.this.currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });
  /**
   * Polls the service position once a second and mirrors it on the seek bar and the current-time
   * label. It reschedules itself only while the service reports playing, so pausing or stopping
   * ends the loop until updateControls posts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if(Audio460606.this.audioService != null) {
        if(seekBar != null) {
          int currentPosition = Audio460606.this.audioService.getCurrentPosition();
          // -1 means the service has no position yet; the label then shows 0:00.
          if(currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          }
          else {
            seekBar.setProgress(currentPosition);
            setCurrentTime("0:00");
          }

          if(Audio460606.this.audioService.isPlaying()) {
            seekBar.postDelayed(Audio460606.this.progressUpdater, 1000L);
          }
        }

      }
    }
  };

  /**
   * If the refresh item exists the spinner starts now and nothing stays pending; otherwise
   * progressActive is left true so onCreateOptionsMenu starts it once the item is created.
   */
  private void startRefreshAnimation() {
    boolean pending = true;
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    }
    progressActive = pending;
  }

  private void stopRefreshAnimation() {
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    progressActive = false;
  }

  /**
   * Request code 50 is the return from the system write-settings screen opened in
   * requestWriteSettingsPermission. When writing is now permitted and a choice is pending, the
   * flow continues to the storage permission step; otherwise the pending choice is dropped. Code
   * 50 has no break, so super.onActivityResult runs for it as well as for every other code.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode) {
      case 50:
        if(canWriteSettings()) {
          if(pendingRequestType != -1 && pendingTrackIndex != -1) {
            requestStoragePermissionThenSet(pendingRequestType, pendingTrackIndex);
          }
        } else {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Looks the seek bar up again on each call, since onStop clears the cached reference. With a
   * service playing this playlist, it syncs the bar's range and position, the time labels and the
   * buttons, and starts polling; otherwise it resets everything to the no-track state.
   */
  private void updateControls() {
    this.seekBar = ((SeekBar)this.findViewById(R.id.seekbar));
    if(this.seekBar != null) {
      if(this.audioService != null && this.isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if(this.audioService.isPrepared()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when the view hasn't been cached yet, no text has been set,
          // or it still shows no_track, so a newer now-playing text from a broadcast is kept.
          if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
            this.setTrackTitle(this.audioService.getNowPlayingText());
          }

          String timeText;
          int position = this.audioService.getCurrentPosition();
          if(position != -1) {
            this.seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            timeText = "0:00";
          }

          this.setCurrentTime(timeText);
          // position is reused for the duration; -1 again falls back to 0:00.
          position = this.audioService.getDuration();
          if(position != -1) {
            timeText = TimeFormatter.format(position);
          } else {
            timeText = "0:00";
          }

          this.setTotalTime(timeText);
          if(this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        // A new listener replaces the previous one on each call. Only user drags act: the service
        // seeks only while it plays this playlist, but the label follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser && Audio460606.this.audioService != null) {
              if(isPlayingThisPlaylist()) {
                Audio460606.this.audioService.seekTo(progress);
              }

              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.resetTitleBlink();
        // The list is redrawn so rows that showed a playing or paused marker are refreshed.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  /**
   * Creates the adapter on first use and later only swaps its playlist, then restores the saved
   * scroll position. With both a playlist and a service, it runs pending autoplay under the same
   * rule as onServiceConnected: a requested track or track 0 plays only if the service is stopped,
   * or paused on a different list. Without a service, the flags stay set for the connection
   * callback.
   */
  private void refreshPlaylistAdapter() {
    if(this.recyclerView != null) {
      if(this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio460606));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      this.restoreListPosition();
      if(this.playlist != null && this.audioService != null) {
        if(this.autoPlayTrack >= 0) {
          boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          if(this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
            this.playTrack(this.autoPlayTrack);
          }

          this.autoPlayTrack = -1;
        } else {
          // Nothing pending, so needsAutoPlay isn't touched.
          if(!this.needsAutoPlay) {
            return;
          }

          boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          if(this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
            this.playTrack(0);
          }
        }

        this.needsAutoPlay = false;
      }

    }
  }

  /**
   * statusText is updated even when the view isn't found, so saved state and the no_track
   * comparisons still see the latest text.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if(this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }

    if(this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }

  }

  private void setCurrentTime(String text) {
    if(this.currentTimeView == null) {
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    }

    if(this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }

  }

  /**
   * Stops the blink and forces the time visible, since a tick may have left it invisible. It does
   * nothing before the time view has been cached by setCurrentTime.
   */
  private void resetTitleBlink() {
    if(this.blinkHelper != null && this.currentTimeView != null) {
      this.blinkHelper.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }

  }

  private void setTotalTime(String text) {
    if(this.totalTimeView == null) {
      this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
    }

    if(this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }

  }

  /**
   * The pause button shows only when playback is on and the service's list is this playlist; any
   * other case shows play. Views are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean playingThis = playing && this.isPlayingThisPlaylist();
    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      if(playingThis) {
        // Exactly one of play and pause takes space at a time.
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      if(playingThis) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED, the only state treated as usable storage
   * here.
   */
  private static boolean isExternalStorageMounted() {
    boolean retval = false;
    String state = Environment.getExternalStorageState();
    if("mounted".equals(state)) {
      retval = true;
    }

    return retval;
  }

  /**
   * Builds the share text for a track from its title, an optional parenthesised list of album,
   * artist and year, and for remote tracks the URI. Example: title "Song", no album, artist
   * "Band", year "1999" gives "Song (Band, 1999)". Without a title only the URI is used, and the
   * result is always wrapped in the listening_to string.
   */
  private String buildTrackDescription(AudioItem item) {
    String retval = "";
    if(item != null) {
      String title = item.title;
      if(title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        String info = title;
        if(hasAlbum || hasArtist || hasYear) {
          info = title + " ";
          info = info + "(";
          if(hasAlbum) {
            info = info + album;
            if(hasArtist) {
              info = info + ", " + artist;
            }

            if(hasYear) {
              info = info + ", " + year;
            }
          } else if(hasArtist) {
            info = info + artist;
            if(hasYear) {
              info = info + ", " + year;
            }
          } else if(hasYear) {
            info = info + year;
          }

          info = info + ")";
        }

        // Remote tracks also share their URI, separated from the title part by a space.
        if(item.isRemote()) {
          if(info.length() > 0) {
            info = info + " ";
          }

          info = info + item.uri;
        }

        retval = info;
      } else {
        String path = item.uri;
        if(path != null && path.length() > 0) {
          retval = item.uri;
        }
      }
    }

    retval = this.getString(R.string.listening_to, new Object[]{retval});
    return retval;
  }

  /**
   * Checks in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and no ringtone request on a device with no phone radio. Only then does it start
   * SetRingtoneService with the item, the playlist folder and the type. type here uses sound codes
   * 1, 2 and 4, not the menu codes 1 to 3.
   */
  private void setAsSound(int itemIndex, int type) {
    if(!isExternalStorageMounted()) {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
    } else {
      AudioItem item = null;
      if(this.playlist != null) {
        if(this.playlist.isValidIndex(itemIndex)) {
          item = this.playlist.getItem(itemIndex);
        }

        if(item != null) {
          if(item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
            return;
          }

          if(!this.isPhoneServiceAbsent() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
          this.startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }

  }

  /**
   * Maps the sound codes used by setAsSound (1 ringtone, 2 notification, 4 alarm) to display
   * names. Code 3 and any other value throw IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    switch(soundType) {
      case 1:
        return this.getString(R.string.ringtone);
      case 2:
        return this.getString(R.string.notification_sound);
      case 3:
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
      case 4:
        return this.getString(R.string.alarm_sound);
    }
  }

  /**
   * type uses the menu codes 1 to 3, and it doubles as the permission request code so
   * onRequestPermissionsResult can map the answer back. When the permission is already granted the
   * sound is set at once, with menu code 3 translated to sound code 4.
   */
  private void requestStoragePermissionThenSet(final int type, final int itemIndex) {
    this.pendingRequestType = type;
    this.pendingTrackIndex = itemIndex;
    // The rationale dialog shows only when the system says one should be shown; otherwise
    // permission is requested directly.
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Any button but the positive one, or a cancel, clears the pending choice.
            switch(which) {
              case DialogInterface.BUTTON_NEGATIVE:
                Audio460606.this.pendingRequestType = -1;
                Audio460606.this.pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is the stored menu type, which onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(Audio460606.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                break;
              default:
                Audio460606.this.pendingRequestType = -1;
                Audio460606.this.pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio460606.this.pendingRequestType = -1;
            Audio460606.this.pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.pendingRequestType);
      }
    } else {
      switch(type) {
        case 1:
          this.setAsSound(itemIndex, 1);
          break;
        case 2:
          this.setAsSound(itemIndex, 2);
          break;
        case 3:
          this.setAsSound(itemIndex, 4);
      }

      this.pendingRequestType = -1;
      this.pendingTrackIndex = -1;
    }

  }

  /**
   * Before Android M, apps could write system settings without a runtime grant, so true is
   * returned there.
   */
  private boolean canWriteSettings() {
    boolean retval = true;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      retval = Settings.System.canWrite(this);
    }

    return retval;
  }

  /**
   * Stores the pending choice, then asks whether to open the system write-settings screen for this
   * package. A positive answer starts it with request code 50, so onActivityResult can continue
   * with the storage permission once the user returns.
   */
  private void requestWriteSettingsPermission(final int type, final int itemIndex) {
    this.pendingRequestType = type;
    this.pendingTrackIndex = itemIndex;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case DialogInterface.BUTTON_NEGATIVE:
            Audio460606.this.pendingRequestType = -1;
            Audio460606.this.pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
            Audio460606.this.startActivityForResult(intent, 50);
            break;
          default:
            Audio460606.this.pendingRequestType = -1;
            Audio460606.this.pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio460606.this.pendingRequestType = -1;
        Audio460606.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; a back press or
   * outside touch reaches the separate cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Reuses a single Toast, only changing its text, so each new mode message goes through the same
   * object. Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Returns true when there is no telephony manager or the phone type isn't NONE. Callers use it
   * as the condition for offering and allowing ringtones.
   */
  private boolean isPhoneServiceAbsent() {
    boolean retval = false;
    TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    if(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      retval = true;
    }

    return retval;
  }

  /**
   * Request codes 1 to 3 are the menu types from requestStoragePermissionThenSet. A grant sets the
   * pending track with sound code 1, 2 or 4, while a denial does nothing more. The pending choice
   * is cleared after every code, including those passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case 1:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsSound(this.pendingTrackIndex, 1);
        }
        break;
      case 2:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsSound(this.pendingTrackIndex, 2);
        }
        break;
      case 3:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsSound(this.pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * controlsColor -1 keeps the current strip background; color -1 lets applyThemeColors take the
   * text colour from the toolbar theme.
   */
  @Override
  protected final void applyColors(int controlsColor, int color) {
    if(controlsColor != -1) {
      this.controlsColor = controlsColor;
      LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
      if(musicControls != null) {
        musicControls.setBackgroundColor(this.controlsColor);
      }
    }

    this.applyThemeColors(color);
  }

  /**
   * Resolves iconColor from the passed colour, or from the toolbar theme's text colour when -1 is
   * passed and the theme attribute exists. indicatorColor is then the theme's secondary colour
   * derived from iconColor, falling back to iconColor itself. Both are applied to every control
   * that is present.
   */
  private void applyThemeColors(int color) {
    if(color == -1) {
      color = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if(color != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, color));
        this.iconColor = color;
      }
    } else {
      this.iconColor = color;
    }

    this.indicatorColor = this.iconColor;
    color = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if(color != 0) {
      this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, color), this.iconColor);
    }

    ImageView imageView = (ImageView)this.findViewById(R.id.play);
    if(imageView != null) {
      imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.pause);
    if(imageView != null) {
      imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)this.findViewById(R.id.track_title);
    if(textView != null) {
      textView.setTextColor(this.iconColor);
    }

    textView = (TextView)this.findViewById(R.id.time_current);
    if(textView != null) {
      textView.setTextColor(this.iconColor);
    }

    imageView = (ImageView)this.findViewById(R.id.prev);
    if(imageView != null) {
      imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.next);
    if(imageView != null) {
      imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if(imageView != null) {
      imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(imageView != null) {
      imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)this.findViewById(R.id.time_total);
    if(textView != null) {
      textView.setTextColor(this.iconColor);
    }

  }

  @Override
  protected final boolean shouldShowAds() {
    return adsHelper.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle() {
    return this.getString(R.string.Audio460606_activity_title);
  }

  @Override
  public final String[] getActivityClasses() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public final void reloadAds() {
    super.reloadAds();
    AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  /**
   * Inflates the controls strip, wires every button to onClick, restores saved state, reads the
   * autoplay request, then chooses where the playlist comes from. Any pending permission choice is
   * not part of the restored state.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setActivityTitle(R.string.Audio460606_activity_title);
    // The controls strip is a ViewStub inflated once here. NO_ID keeps the id the inflated root
    // has in its own layout.
    ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
    if(stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if(stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton)this.findViewById(R.id.prev);
    if(button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)this.findViewById(R.id.next);
    if(button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if(button != null) {
      button.setOnClickListener(this);
    }

    // The list rows don't change the RecyclerView's own size, so setHasFixedSize lets it skip
    // relayout on content changes.
    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if(this.appNameIndex == -1) {
      this.appNameIndex = AppTheme.getThemeId(this);
    }

    // True when the info dialog was up or an info fetch was in progress; loadPlaylist then
    // receives 0 instead of the 86400000 ms (24 hours) maximum age.
    boolean restoringTrackInfo;
    if(bundle != null) {
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
      if(this.pendingItem != null) {
        restoringTrackInfo = true;
      }

      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    // Only a fresh launch reads the autoplay track, so recreation after rotation doesn't start it
    // again.
    Intent intent = this.getIntent();
    if(intent != null && bundle == null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.needsAutoPlay = false;
    // If the manager isn't already loading, an expandable list is requested from the saved JSON
    // and arrives later via PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, while a fixed list is built
    // here from the four resource arrays. If a load is already under way, its broadcast will
    // deliver the list.
    if(!Audio460606_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460606_track_types, R.array.Audio460606_track_files);
      if(this.playlistExpandable) {
        this.needRefreshAction = true;
        this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        // The built list carries the saved shuffle and repeat modes and the owning class name, and
        // it is shown straight away.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460606/playlist_50";
        Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio460606_track_files, R.array.Audio460606_track_titles, R.array.Audio460606_track_descriptions, R.array.Audio460606_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = this.getShuffleMode();
        loaded.repeatMode = this.getRepeatMode();
        loaded.ownerClassName = this.getClass().getName();
        this.playlist = loaded.build();
        this.refreshPlaylistAdapter();
      }
    } else {
      // On recreation these flags come from the bundle; only a fresh start recomputes them.
      if(bundle == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460606_track_types, R.array.Audio460606_track_files);
      }

      if(Audio460606_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }

    // The volume keys change media volume on this screen.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    // The rotation is recorded once at creation.
    Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null) {
      this.rotation = display.getRotation();
    }

    this.applyThemeColors(-1);
  }

  /**
   * Cancels any running info fetch and drops the pending item so no listener acts on a destroyed
   * activity, and stops the blink timer.
   */
  @Override
  public void onDestroy() {
    if(this.infoTask != null) {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }

    this.pendingItem = null;
    this.audioService = null;
    this.blinkHelper.stop();
    super.onDestroy();
  }

  /**
   * Dispatches the control-strip buttons by view id. Play, pause and stop go to the service as
   * start intents; prev and next use the service only when it plays this playlist, and otherwise
   * move the local selection.
   */
  @Override
  public void onClick(View v) {
    if(v != null) {
      int id = v.getId();
      if(id == R.id.stop) {
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }

        return;
      } else if(id == R.id.play) {
        // Play hands this playlist to the service and starts at its current index, or at 0 when
        // there is no playlist. Nothing happens while the service is unbound.
        if(this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int trackIndex = 0;
          if(this.playlist != null) {
            trackIndex = this.playlist.getCurrentIndex();
          }

          intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          getEventName();
          this.getString(R.string.Audio460606_activity_title);
          return;
        }

        return;
      } else if(id == R.id.pause) {
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }

        return;
      } else if(id == R.id.prev) {
        if(this.isPlayingThisPlaylist()) {
          this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        } else if(this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        return;
      } else if(id == R.id.next) {
        if(this.isPlayingThisPlaylist()) {
          this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else if(this.playlist != null) {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        return;
      } else if(id == R.id.indicator_shuffle) {
        if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        } else {
          this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }

        return;
      } else {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
        if(id == R.id.indicator_repeat) {
          switch(this.getRepeatMode()) {
            case ALL_TRACKS:
              this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
              break;
            case OFF:
              this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          }
        }

      }
    }
  }

  /**
   * Saves the scroll position and current track on every pause, so restoreListPosition can reapply
   * them later.
   */
  @Override
  public void onPause() {
    super.onPause();

    this.saveListPosition();
    this.retainingInstance = false;
  }

  /**
   * Shuffle and repeat modes live in this named preferences file, separate from the
   * activity-private preferences that hold the list position.
   */
  private SharedPreferences getPlayerPreferences() {
    return this.getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Missing keys default to SEQUENTIAL; null comes back only if no preferences object is returned.
   * valueOf throws IllegalArgumentException if the stored text isn't a ShuffleMode constant name.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode() {
    Playlist.ShuffleMode retval = null;
    SharedPreferences pref = this.getPlayerPreferences();
    if(pref != null) {
      String saved = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      retval = Playlist.ShuffleMode.valueOf(saved);
    }

    return retval;
  }

  private Playlist.RepeatMode loadSavedRepeatMode() {
    Playlist.RepeatMode retval = null;
    SharedPreferences pref = this.getPlayerPreferences();
    if(pref != null) {
      String saved = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      retval = Playlist.RepeatMode.valueOf(saved);
    }

    return retval;
  }

  /**
   * Stores the first fully visible row (0 when none is), plus the playlist's player state and
   * current index when a playlist exists. commit writes synchronously before onPause returns.
   */
  private void saveListPosition() {
    if(this.layoutManager != null) {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if(position == RecyclerView.NO_POSITION) {
        position = 0;
      }

      SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
      if(pref != null) {
        SharedPreferences.Editor ed = pref.edit();
        if(ed != null) {
          ed.putInt("listIndex", position);
          if(this.playlist != null) {
            ed.putString("playerState", this.playlist.playerState.name());
            ed.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          ed.commit();
        }
      }
    }
  }

  private void restoreListPosition() {
    SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
    if(pref != null) {
      int position = pref.getInt("listIndex", 0);
      if(this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }

  }

  /**
   * For expandable playlists, rereads the manager's status on return: EXPANDED re-runs the
   * expansion, SAVED reloads the file when it is at most 24 hours old, and any other status
   * changes nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if(this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio460606_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if(status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }

  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Shows share as an always-visible action or removes it, and keeps the refresh item only when
   * needRefreshAction is set. A spinner requested earlier through progressActive starts now that
   * the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem item;
    if(this.shareVisible) {
      item = menu.findItem(R.id.share);
      if(item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      if(item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if(this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.progressActive) {
        this.startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
   * opens. Repeat defaults to repeat_mode_off for OFF and any unlisted value.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if(item != null) {
      SubMenu submenu = item.getSubMenu();
      if(submenu != null) {
        int shuffleId = R.id.shuffle_mode_on;
        if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleId = R.id.shuffle_mode_off;
        }

        item = submenu.findItem(shuffleId);
        if(item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if(item != null) {
      SubMenu submenu = item.getSubMenu();
      if(submenu != null) {
        Playlist.RepeatMode repeat = this.getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch(repeat) {
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
        }

        item = submenu.findItem(id);
        if(item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The shuffle and repeat entries leave retval false so super also sees them; the final OR passes
   * any unhandled item on to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retval = true;
    Playlist.RepeatMode repeatMode;
    int id = item.getItemId();
    switch(id) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        this.saveListPosition();
        this.expandPlaylist();
        getEventName();
        this.getString(R.string.Audio460606_activity_title);
        break;
      // Prefers the service's now-playing text, skipping it when it equals no_track, and appends
      // the URI for remote tracks. Otherwise it builds a description from the playlist's current
      // item. Example: now playing "Song" from a remote track gives the listening_to text for
      // "Song", then a space and the URI.
      case R.id.share:
        Intent intent = null;
        String title = "";
        String trackDescription;
        if(this.audioService != null && this.audioService.isPrepared()) {
          String innerTitle = this.audioService.getNowPlayingText();
          if(innerTitle != null && innerTitle.length() > 0 && !innerTitle.equals(this.getString(R.string.no_track))) {
            title = this.getString(R.string.listening_to, innerTitle);
          }

          AudioItem track = this.audioService.getCurrentItem();
          if(track != null && track.isRemote()) {
            trackDescription = title;
            if(title.length() > 0) {
              trackDescription = title + " ";
            }

            title = trackDescription + track.uri;
          }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          title = this.buildTrackDescription(this.playlist.getCurrentItem());
        }

        // If no text was found, the app name is shared instead.
        if(title.length() == 0) {
          title = this.getString(R.string.listening_to, new Object[]{AppTheme.getAppName(this, this.appNameIndex)});
        }

        intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", title);
        this.startActivity(intent);
        break;
      case R.id.stop:
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      case R.id.shuffle_mode_off:
        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        retval = false;
        break;
      case R.id.shuffle_mode_on:
        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        retval = false;
        break;
      // Without a playlist the repeat entries are not applied and fall through to super.
      case R.id.repeat_mode_all:
        if(this.playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          this.setRepeatMode(repeatMode, null);
          break;
        }

        retval = false;
        break;
      case R.id.repeat_mode_off:
        if(this.playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          this.setRepeatMode(repeatMode, null);
          break;
        }

        retval = false;
        break;
      case R.id.repeat_mode_single:
        if(this.playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          this.setRepeatMode(repeatMode, null);
          break;
        }

        retval = false;
        break;
      default:
        retval = false;
    }

    return retval || super.onOptionsItemSelected(item);
  }

  /**
   * Applies the repeat mode to the service and the local playlist, updates the indicator, persists
   * it for getRepeatMode, and shows the message only when it is non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(newMode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = newMode;
    }

    this.updateRepeatIndicator(newMode);
    SharedPreferences pref = this.getPlayerPreferences();
    if(pref != null) {
      SharedPreferences.Editor ed = pref.edit();
      if(ed != null) {
        ed.putString("REPEAT_MODE", newMode.name());
        ed.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * Applies the mode to the local playlist and shuffles it when switching to SHUFFLE. The
   * service's list is shuffled again only when hasSameOrder reports it differs from the local
   * list, or when there's no local list. The mode is then persisted and shown.
   */
  private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
    if(this.playlist != null) {
      this.playlist.shuffleMode = newMode;
      if(newMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist serviceList = null;
    if(this.audioService != null) {
      serviceList = this.audioService.getPlaylist();
    }

    if(serviceList != null) {
      serviceList.shuffleMode = newMode;
      if(newMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null?!serviceList.hasSameOrder(this.playlist):true)) {
        serviceList.shuffle();
      }
    }

    this.updateShuffleIndicator(newMode);
    SharedPreferences pref = this.getPlayerPreferences();
    if(pref != null) {
      SharedPreferences.Editor ed = pref.edit();
      if(ed != null) {
        ed.putString("PLAYLIST_MODE", newMode.name());
        ed.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * ALL_TRACKS and ONE_TRACK draw with iconColor, with ONE_TRACK using the repeat-one icon; OFF
   * and any other value use indicatorColor. The last setColorFilter call is the one that takes
   * effect.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(imageView != null) {
      switch(repeatMode) {
        case ALL_TRACKS:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
      }
    }

  }

  /**
   * SHUFFLE only retints the existing drawable; SEQUENTIAL and any other value reset the icon and
   * use indicatorColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageView imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if(imageView != null) {
      switch(shuffleMode) {
        case SEQUENTIAL:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
      }
    }

  }

  /**
   * The playlist reaches the manager through setCurrentPlaylist, while the intent carries only the
   * action and the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460606.PlaylistManager.action.SAVE", null, this, Audio460606_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460606_playlist.json");
    Audio460606_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

  }

  @Override
  public void onResume() {
    super.onResume();

  }

  /**
   * Saves the info-dialog fields, the pending fetch item and the refresh flags. The scroll offset
   * is read from the live dialog only while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if(this.pendingItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.pendingItem);
    }

    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View scroll = this.trackInfoView.findViewById(R.id.scrollview);
      if(scroll != null) {
        this.trackInfoScrollY = scroll.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  /**
   * Reads the player type, binds both services (guarded by the flags in the comment below),
   * registers the three local receivers once each, and refreshes the controls. Receivers are null
   * after onStop, so each visible period registers a new set.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // bindRequested stops a second bindService before the first connection callback arrives. Both
    // flags are cleared on unbind in onStop.
    if(!this.serviceBound && !this.bindRequested) {
      this.bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      // The cache service is bound under the same guard and unbound together with the audio
      // service in onStop.
      bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if(this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if(this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if(this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if(this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if(this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460606.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460606.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460606.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if(this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }

    this.updateControls();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync, unbinds
   * both services, and unregisters every receiver. Cached views are dropped so the next start
   * looks them up again, and the refresh spinner stops.
   */
  @Override
  public void onStop() {
    super.onStop();
    if(this.playlistExpandable && !Audio460606_PlaylistManager.isSaving(this)) {
      this.savePlaylist();
    }

    if(this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    if(this.serviceBound || this.bindRequested) {
      this.unbindService(this.audioConnection);
      unbindService(cacheConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }

    if(this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if(this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if(this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshAnimation();
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the progress shown during the fetch. Closing dialog
   * 2 in any way clears showingTrackInfo; cancelling dialog 3 cancels the fetch task and clears
   * the pending item.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            Audio460606.this.showingTrackInfo = false;
          }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio460606.this.showingTrackInfo = false;
          }
        };
        dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, onClick).setOnCancelListener(onCancel).create();
        break;
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(this.getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if(Audio460606.this.infoTask != null) {
              Audio460606.this.infoTask.cancel(true);
              Audio460606.this.infoTask = null;
              Audio460606.this.pendingItem = null;
              // removeDialog discards the cached progress dialog, so the next showDialog(3)
              // creates a new one.
              Audio460606.this.removeDialog(3);
            }

          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * For dialog 2, fills each info section and hides the ones whose value is empty. For dialog 3,
   * starts the fetch for pendingItem, so every showing of the progress dialog, including one
   * restored after recreation, begins a new request.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView textView;
    if(id == 2) {
      if(this.showingTrackInfo && this.trackInfoView != null) {
        textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if(textView != null) {
          textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
        }

        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(textView != null) {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(textView != null) {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(textView != null) {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(textView != null) {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(textView != null) {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null) {
              // The scroll is posted so it runs after the dialog's layout; applied earlier, it
              // would act on an unmeasured view.
              scroll.post(new Runnable() {
                @Override
                public final void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if(id == 3) {
      // Chooses the source of info: live streams use StreamInfoTask unless the URI is the last one
      // that returned nothing, assets use AssetInfoTask on a file descriptor, and all other tracks
      // use RemoteInfoTask. With no pending item, the progress dialog is simply removed.
      final AudioItem item = this.pendingItem;
      if(item != null) {
        if(item.type.isLiveStream()) {
          if(this.isNewHtml(item.uri)) {
            this.pendingItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public final void onTrackInfo(TrackMetadata metadata) {
                // A null result records this stream as bad so the next request skips the fetch,
                // and empty metadata is shown in the meantime.
                if(metadata == null) {
                  Audio460606.this.lastBadHtml = item.uri;
                  metadata = TrackMetadata.empty();
                }

                Audio460606.this.showTrackInfo(item, metadata);
              }
            };
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            this.infoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
          } else {
            this.showTrackInfo(item, TrackMetadata.empty());
          }
        } else {
          this.pendingItem = item;
          TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public final void onTrackInfo(TrackMetadata metadata) {
                final String title = metadata.getSongTitle();
                final String album = metadata.album;
                final String artist = metadata.artist;
                final String year = metadata.year;
              Audio460606.this.infoTask = null;
              Audio460606.this.pendingItem = null;
              // UI changes are posted to the handler, which was created with the activity, so the
              // dialog swap runs on that thread whatever thread the listener is called on.
              if(Audio460606.this.handler != null) {
                Audio460606.this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Audio460606.this.removeDialog(3);
                    // An empty or missing title from the metadata falls back to the playlist's
                    // title; the stream-only section is cleared.
                    Audio460606.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                    Audio460606.this.trackInfoAlbum = album;
                    Audio460606.this.trackInfoArtist = artist;
                    Audio460606.this.trackInfoYear = year;
                    Audio460606.this.trackInfoShoutcast = "";
                    Audio460606.this.trackInfoDescription = item.description;
                    Audio460606.this.trackInfoScrollY = 0;
                    Audio460606.this.showingTrackInfo = true;
                    Audio460606.this.showDialog(2);
                  }
                });
              }
            }
          };
          if(item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            this.infoTask = assetTask;

            try {
              String path = item.uri;
              // Asset paths are relative to the playlist folder. Example: folder
              // "Audio460606/playlist_50" and uri "a.mp3" open "Audio460606/playlist_50/a.mp3"; a
              // null or empty folder uses the uri as it is.
              String dir = this.playlist != null ? this.playlist.folder : "Audio460606/playlist_50";
              if(dir != null && !"".equals(dir)) {
                path = dir + "/" + path;
              }

              assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              this.infoTask = null;
              this.pendingItem = null;
              if(this.handler != null) {
                this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Audio460606.this.showTrackInfo(item, TrackMetadata.empty());
                  }
                });
              }
            }
          } else {
            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            this.infoTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
          }
        }
      } else if(this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio460606.this.removeDialog(3);
          }
        });
      }
    }

  }

  /**
   * Clears the fetch state at once and swaps the progress dialog for the info dialog on the
   * handler's thread, with the scroll reset to the top.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    this.infoTask = null;
    this.pendingItem = null;
    if(this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio460606.this.removeDialog(3);
          Audio460606.this.setStreamTrackInfo(item, metadata);
          Audio460606.this.trackInfoScrollY = 0;
          Audio460606.this.showingTrackInfo = true;
          Audio460606.this.showDialog(2);
          Audio460606.this.isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * metadata is compared by identity with TrackMetadata.empty(), so only that shared instance
   * counts as no data. With data and a song title, the title becomes the track title, a blank line
   * and the song. Example: "Radio One" and "Song" give "Radio One", newline, newline, "Song". The
   * status section lists online state, listeners, peak, maximum and bitrate, one per line. Artist,
   * album and year are blanked so those sections are hidden.
   */
  private void setStreamTrackInfo(AudioItem item, TrackMetadata metadata) {
    String shoutcast;
    if(metadata != null && metadata != TrackMetadata.empty()) {
      String newline = System.getProperty("line.separator");
      this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
          .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline)
          .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
          .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
          .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    } else {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }

    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * A null URI is never treated as new, so no fetch is started for it.
   */
  private boolean isNewHtml(String uri) {
    return uri != null && !uri.equals(this.lastBadHtml);
  }

  /**
   * False while the cache service is unbound or the name is empty; otherwise true only if the
   * cached file exists on disk.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
  }

  // Hands the given playlist to the audio service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newList) {
    if(this.audioService != null && newList != null) {
      Playlist serviceList = this.audioService.getPlaylist();
      if(serviceList != null) {
        Playlist.prepare();
        // When the service's list isn't the current one but is the same playlist, the service's
        // current item is located in newList. The service's own index is used if its item matches,
        // then an item lookup, then a URI lookup, and newList's index is moved there when valid. A
        // different playlist returns early and leaves the service untouched.
        if(!serviceList.matches(this.playlist)) {
          if(!serviceList.isSamePlaylist(newList)) {
            return;
          }

          int index = serviceList.getCurrentIndex();
          if(index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem serviceItem = this.audioService.getCurrentItem();
            if(serviceItem != null) {
              index = newList.indexOf(serviceItem);
              if(index == -1) {
                index = newList.indexOfUri(serviceItem.uri);
              }
            } else {
              index = -1;
            }
          }

          if(newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }

        // The new list records the service's playback state so the adapter can mark the playing
        // row.
        newList.playerState = this.audioService.getState();
      }

      this.audioService.setPlaylist(newList);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Moves the selection to trackIndex and starts it on the service, which first takes this
   * playlist. Without an adapter item or a bound service only the index changes. If the binding
   * was lost, the play intent is also used to bind again, and updateControls runs once the
   * connection is back.
   */
  private void playTrack(int trackIndex) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if(adapter != null) {
      item = (AudioItem)adapter.getItem(trackIndex);
    }

    if(item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
      this.startService(intent);
      // Clearing the cached view lets the next setTrackTitle find it again and makes
      // updateControls accept the new now-playing text.
      this.trackTitleView = null;
      if(!this.serviceBound) {
        this.bindRequested = true;
        this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        this.updateControls();
      }
    }

  }

  /**
   * The menu item id is the track index and the group id selects the action. Groups 1 to 3 go
   * through the write-settings and storage permission steps; 4 shares, 6 fetches info, 11 and 12
   * download, 13 cancels a download, 14 and 15 play, 16 to 18 pause, stop or rewind the current
   * track, and 19 deletes the cached file.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int track = item.getItemId();
    if(track != -1) {
      boolean logEvent = false;
      switch(item.getGroupId()) {
        case 1:
          if(this.ringtoneAllowed) {
            if(this.canWriteSettings()) {
              this.requestStoragePermissionThenSet(1, track);
            } else {
              this.requestWriteSettingsPermission(1, track);
            }
          }
          break;
        case 2:
          if(this.notificationAllowed) {
            if(this.canWriteSettings()) {
              this.requestStoragePermissionThenSet(2, track);
            } else {
              this.requestWriteSettingsPermission(2, track);
            }
          }
          break;
        case 3:
          if(this.alarmAllowed) {
            if(this.canWriteSettings()) {
              this.requestStoragePermissionThenSet(3, track);
            } else {
              this.requestWriteSettingsPermission(3, track);
            }
          }
          break;
        case 4: {
          if(this.shareAllowed) {
            Intent intent = null;
            String trackDescription = null;
            String title = null;
            if(this.playlist != null) {
              AudioItem shareItem = this.playlist.getItem(track);
              if(shareItem != null) {
                trackDescription = this.buildTrackDescription(shareItem);
                title = trackDescription;
                // An empty description falls back to the app name.
                if(trackDescription.length() == 0) {
                  title = this.getString(R.string.listening_to, new Object[]{AppTheme.getAppName(this, this.appNameIndex)});
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", title);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(intent != null) {
              this.startActivity(intent);
            }
          }
          break;
        }
        case 6: {
          if(this.playlist != null) {
            AudioItem infoItem = this.playlist.getItem(track);
            if(infoItem != null) {
              this.pendingItem = infoItem;
              this.showDialog(3);
            }
          }
          break;
        }
        // Downloads a non-live, downloadable track and starts playing it when done, through a
        // PendingIntent to the service's PLAY action that carries the track index, playlist id,
        // manager prefix and title. A second PendingIntent lets the service reload the saved
        // playlist first.
        case 11: {
          if(this.playlist != null) {
            AudioItem item1 = this.playlist.getItem(track);
            if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
              // Separate request codes from IdGenerator keep the two PendingIntents from being
              // treated as the same one.
              int requestCode = IdGenerator.next();
              Playlist playlist = this.playlist;
              String title1 = item1.title;
              Intent resultIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
              resultIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", track);
              resultIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
              if(playlist != null) {
                resultIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
              }

              resultIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460606_PlaylistManager.getActionPrefix());
              if(title1 != null && !title1.isEmpty()) {
                resultIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title1);
              }

              Intent reloadIntent = Audio460606_PlaylistManager.createLoadIntent(this, "Audio460606_playlist.json");
              resultIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
              PendingIntent resultPendingIntent = PendingIntent.getService(this, requestCode, resultIntent, 0);
              if(resultPendingIntent != null) {
                // A bound cache service is called directly; otherwise an intent starts it with the
                // same request.
                if(this.cacheService != null) {
                  this.cacheService.download(item1.uri, false, true, resultPendingIntent);
                } else {
                  Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                  cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", resultPendingIntent);
                  this.startService(cacheIntent);
                }

                logEvent = true;
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        case 12: {
          if(this.playlist != null) {
            AudioItem item1 = this.playlist.getItem(track);
            if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
              if(this.cacheService == null) {
                Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                this.startService(cacheIntent);
              } else {
                this.cacheService.queueDownload(item1.uri);
              }
            }
          }
          break;
        }
        case 13: {
          if(this.playlist != null && this.cacheService != null) {
            AudioItem item1 = this.playlist.getItem(track);
            if(item1 != null) {
              this.cacheService.cancelDownload(item1.uri);
            }
          }
          break;
        }
        case 14:
        case 15:
          this.playTrack(track);
          logEvent = true;
          break;
        case 16: {
          // Pause and stop act only when the selected row is the current track of the list the
          // service is playing; otherwise the entry does nothing.
          if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent resultIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(resultIntent);
          }
          break;
        }
        case 17: {
          if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent resultIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(resultIntent);
          }
          break;
        }
        // Rewinds the current track to 0 and resets the cached size to 0. For other tracks only
        // the size is reset, which needs the cache service. The list is redrawn only if something
        // changed.
        case 18: {
          boolean changed = false;
          if(this.audioService != null && this.playlist != null) {
            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
              changed = true;
              this.audioService.startPosition = 0;
              this.audioService.setAutoPlay(false);
              this.audioService.seekTo(0);
              if(this.cacheService != null) {
                this.cacheService.setItemSize(this.playlist.getUri(track), 0);
              }
            } else if(this.cacheService != null) {
              changed = true;
              this.cacheService.setItemSize(this.playlist.getUri(track), 0);
            }

            if(changed) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if(adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19: {
          if(this.playlist != null) {
            AudioItem item1 = this.playlist.getItem(track);
            if(item1 != null) {
              if(this.cacheService == null) {
                Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                this.startService(cacheIntent);
              } else {
                this.cacheService.deleteCache(item1.uri);
              }
            }
          }
          break;
        }
        default:
          return super.onContextItemSelected(item);
      }

      if(logEvent) {
        getEventName();
        this.getString(R.string.Audio460606_activity_title);
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Builds the long-press menu for a valid track, using group ids that onContextItemSelected
   * dispatches on. The ringtone entry also requires isPhoneServiceAbsent to return true, and track
   * info is offered only when the item exists.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int track) {
    if(this.playlist != null && this.playlist.isValidIndex(track)) {
      AudioItem item = this.playlist.getItem(track);
      if(item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, track, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if(this.ringtoneAllowed && this.isPhoneServiceAbsent()) {
        menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
      }

      if(this.notificationAllowed) {
        menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
      }

      if(this.alarmAllowed) {
        menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
      }

      if(this.shareAllowed) {
        menu.add(4, track, 0, R.string.audio_context_menu_share);
      }
    }

  }

  /**
   * Negative positions are ignored; any other tap plays that row.
   */
  @Override
  public final void onItemClick(int track) {
    if(track >= 0) {
      this.playTrack(track);
      getEventName();
      this.getString(R.string.Audio460606_activity_title);
    }
  }

  /**
   * Publishes an empty playlist shell with the current modes, then asks the manager to fill it
   * from the four resource arrays and save it afterwards. The result arrives as PLAYLIST_EXPANDED
   * or ERROR, which stops the spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460606.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio460606_PlaylistManager.class);
    Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
    pl.name = "Audio460606/playlist_50";
    pl.source = Playlist.PlaylistSource.AUTOMATIC;
    pl.shuffleMode = this.getShuffleMode();
    pl.repeatMode = this.getRepeatMode();
    pl.ownerClassName = this.getClass().getName();
    Audio460606_PlaylistManager.setCurrentPlaylist(pl.build());
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460606_track_files);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460606_track_titles);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460606_track_descriptions);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460606_track_types);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460606_playlist.json");
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.startRefreshAnimation();
  }

  /**
   * maxAgeMillis bounds how old the saved file may be; the outcome arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460606.PlaylistManager.action.LOAD", null, this, Audio460606_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460606_playlist.json");
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }

  /**
   * The saved preference wins; the playlist, then the service, then SEQUENTIAL are used only when
   * no preferences object exists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode retval = this.loadSavedShuffleMode();
    if(retval == null) {
      if(this.playlist != null) {
        retval = this.playlist.shuffleMode;
      } else if(this.audioService != null) {
        retval = this.audioService.getShuffleMode();
      } else {
        retval = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return retval;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode retval = this.loadSavedRepeatMode();
    if(retval == null) {
      if(this.playlist != null) {
        retval = this.playlist.repeatMode;
      } else if(this.audioService != null) {
        retval = this.audioService.getRepeatMode();
      } else {
        retval = Playlist.RepeatMode.OFF;
      }
    }

    return retval;
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * False while the service is unbound or no playlist exists; otherwise it depends on
   * isSamePlaylist with the service's list, which may be null.
   */
  private boolean isPlayingThisPlaylist() {
    Playlist serviceList = null;
    if(this.audioService != null) {
      serviceList = this.audioService.getPlaylist();
    }

    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(serviceList);
  }

  /**
   * Runs off the main thread to bring each cache entry of the playlist into line with the files on
   * disk and, when the audio service is bound, with what it is playing. It reads the activity's
   * fields directly, returns whether anything changed, and redraws the list only in that case.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio460606 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] args) {
      Playlist list = this.activity.playlist;
      boolean changed = false;
      if(list != null && this.activity.cacheService != null) {
        // These two CacheSettings flags gate file trust and automatic requeueing for the whole
        // pass.
        boolean storageReadable = CacheSettings.isCacheEnabled();
        boolean networkConnected = CacheSettings.isAutoDownloadEnabled();
        int playlistCount;
        if(this.activity.audioService != null) {
          boolean currentList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // isCurrentTrack is only acted on together with currentList, so no row is treated as
          // current when the service plays another list.
          AudioItem currentTrack = currentList?this.activity.audioService.getCurrentItem():AudioItem.empty();
          playlistCount = this.activity.playlist.size();
          changed = false;

          for(int ndx = 0; ndx < playlistCount && !this.isCancelled(); ndx++) {
            AudioItem track = this.activity.playlist.getItem(ndx);
            if(track != null) {
              String uri = track.uri;
              boolean isCurrentTrack = track.isSameAs(currentTrack);
              if(this.activity.cacheService.hasCacheItem(uri)) {
                CacheItem trackCache = this.activity.cacheService.getCacheItem(uri);
                // A downloaded flag whose file is missing, or whose cache is disabled, is cleared.
                // An entry in DOWNLOADED state without the flag gets the flag when the file
                // exists, or is reset to NONE.
                if(trackCache.downloaded) {
                  if(!(storageReadable && this.activity.isCachedFileAvailable(trackCache.fileName))) {
                    this.activity.cacheService.setItemDownloaded(uri, false);
                    changed = true;
                  }
                } else if(trackCache.state == CacheItem.CacheState.DOWNLOADED) {
                  if(storageReadable && this.activity.isCachedFileAvailable(trackCache.fileName)) {
                    this.activity.cacheService.setItemDownloaded(uri, true);
                  } else {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheState state = trackCache.state;
                // Queued entries are queued again only when the auto-download flag is set and the
                // track can be downloaded. Entries marked PLAYING or STREAMING for any track other
                // than the service's current one become STOPPED.
                if(networkConnected && state == CacheItem.CacheState.QUEUED) {
                  if(track.isDownloadable() && !track.type.isLiveStream()) {
                    this.activity.cacheService.queueDownload(track.uri);
                  }
                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentList || !isCurrentTrack)) {
                  this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current track's entry mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED while paused. A stopped current track is skipped and doesn't set changed.
              if(currentList && isCurrentTrack) {
                if(this.activity.audioService.isPlaying()) {
                  if(this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if(!this.activity.audioService.isPaused()) {
                    continue;
                  }

                  this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                }

                changed = true;
              }
            }
          }
        } else {
          // Without a bound audio service only the downloaded-file checks run.
          playlistCount = this.activity.playlist.size();
          changed = false;

          for(int ndx = 0; ndx < playlistCount && !this.isCancelled(); ndx++) {
            AudioItem track = this.activity.playlist.getItem(ndx);
            if(track != null) {
              String uri = track.uri;
              if(this.activity.cacheService.hasCacheItem(uri)) {
                CacheItem trackCache = this.activity.cacheService.getCacheItem(uri);
                if(trackCache.downloaded) {
                  if(storageReadable && this.activity.isCachedFileAvailable(trackCache.fileName)) {
                    continue;
                  }

                  this.activity.cacheService.setItemDownloaded(uri, false);
                } else {
                  if(trackCache.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }

                  if(storageReadable && this.activity.isCachedFileAvailable(trackCache.fileName)) {
                    this.activity.cacheService.setItemDownloaded(uri, true);
                  } else {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }

                changed = true;
              }
            }
          }
        }
      } else if(this.activity.playlist != null) {
        AudioCacheService service = this.activity.cacheService;
      }

      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Cancelled runs never touch the list, even when the background pass changed entries.
      boolean changed = ((Boolean) result).booleanValue();
      if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
        ;
      } else if("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
        ;
      }

    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * PLAYLIST_LOADED adopts the loaded list, syncs it into the service, saves it and refreshes the
   * controls. PLAYLIST_NOT_LOADED starts an expansion, and PLAYLIST_EXPANDED adopts the expanded
   * list and stops the spinner. An ERROR carrying ERROR_EXPANDING also stops the spinner, and
   * PLAYLIST_SAVED changes nothing.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.mivorio.dev717264.app887919.Audio460606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if("com.mivorio.dev717264.app887919.Audio460606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          Audio460606.this.expandPlaylist();
        } else if("com.mivorio.dev717264.app887919.Audio460606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          boolean updateService = true;
          // updateService is decided against the old playlist, before it is replaced: true when
          // the service is bound and holds no list or the same one. For example, a service playing
          // another list keeps it.
          if(Audio460606.this.audioService == null || Audio460606.this.audioService.getPlaylist() != null && !Audio460606.this.audioService.getPlaylist().isSamePlaylist(Audio460606.this.playlist)) {
            updateService = false;
          }

          Playlist.RepeatMode repeatMode = Audio460606.this.getRepeatMode();
          Playlist.ShuffleMode shuffleMode = Audio460606.this.getShuffleMode();
          Playlist expanded = Audio460606_PlaylistManager.getCurrentPlaylist();
          if(expanded != null) {
            Audio460606.this.playlist = expanded;
            Audio460606.this.playlist.repeatMode = repeatMode;
            Audio460606.this.playlist.shuffleMode = shuffleMode;
            Audio460606.this.syncServicePlaylist(Audio460606.this.playlist);
            Audio460606.this.refreshPlaylistAdapter();
            Audio460606.this.updateShuffleIndicator(Audio460606.this.getShuffleMode());
            Audio460606.this.updateRepeatIndicator(Audio460606.this.getRepeatMode());
            if(updateService) {
              Audio460606.this.audioService.setPlaylist(Audio460606.this.playlist);
              Audio460606.this.audioService.startPosition = 0;
            }
          }

          Audio460606.this.stopRefreshAnimation();
        } else if(!"com.mivorio.dev717264.app887919.Audio460606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev717264.app887919.Audio460606.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
          if(statusName != null) {
            // valueOf throws IllegalArgumentException if the status name isn't a PlaylistStatus
            // constant.
            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            switch(status) {
              case ERROR_EXPANDING:
                Audio460606.this.stopRefreshAnimation();
                return;
            }
          }
        }

      } else {
        boolean updateService = true;
        if(Audio460606.this.audioService == null || Audio460606.this.audioService.getPlaylist() != null && !Audio460606.this.audioService.getPlaylist().isSamePlaylist(Audio460606.this.playlist)) {
          updateService = false;
        }

        Playlist.RepeatMode repeatMode = Audio460606.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio460606.this.getShuffleMode();
        Playlist loaded = Audio460606_PlaylistManager.getCurrentPlaylist();
        if(loaded != null) {
          Audio460606.this.playlist = loaded;
          Audio460606.this.playlist.repeatMode = repeatMode;
          Audio460606.this.playlist.shuffleMode = shuffleMode;
          Audio460606.this.syncServicePlaylist(Audio460606.this.playlist);
          Audio460606.this.refreshPlaylistAdapter();
          Audio460606.this.updateShuffleIndicator(Audio460606.this.getShuffleMode());
          Audio460606.this.updateRepeatIndicator(Audio460606.this.getRepeatMode());
          // The loaded list is saved back at once, which refreshes the saved file with the current
          // modes.
          Audio460606.this.savePlaylist();
          if(updateService) {
            Audio460606.this.audioService.setPlaylist(Audio460606.this.playlist);
            Audio460606.this.audioService.startPosition = 0;
          }

          Audio460606.this.updateControls();
          // A paused session of this playlist resumes the blinking time after the reload.
          if(Audio460606.this.audioService != null && Audio460606.this.isPlayingThisPlaylist() && Audio460606.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            if(Audio460606.this.blinkHelper != null) {
              Audio460606.this.blinkHelper.start();
            }
          }
        }

      }
    }
  }

  /**
   * Handles playback broadcasts only while the service is playing this playlist; every broadcast
   * is dropped otherwise, including while unbound. State changes update the buttons, time, title
   * and blink, then redraw the list; other actions update the position or the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!Audio460606.this.isPlayingThisPlaylist()) {
        return;
      }
      if("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
        intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
        switch(AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if(Audio460606.this.audioService != null) {
              Audio460606.this.setTrackTitle(Audio460606.this.audioService.getNowPlayingText());
            }

            // Preparing already shows the pause button and zeroes the position so the controls
            // respond before sound starts.
            Audio460606.this.updatePlayPauseButtons(true);
            Audio460606.this.resetTitleBlink();
            if(Audio460606.this.seekBar != null) {
              Audio460606.this.seekBar.setProgress(0);
            }

            Audio460606.this.setCurrentTime("0:00");
            break;
          case Stopped:
            if(Audio460606.this.seekBar == null) {
              Audio460606.this.seekBar = ((SeekBar)Audio460606.this.findViewById(R.id.seekbar));
            }

            if(Audio460606.this.seekBar != null) {
              Audio460606.this.seekBar.setProgress(0);
            }

            Audio460606.this.setCurrentTime("0:00");
            Audio460606.this.updatePlayPauseButtons(false);
            Audio460606.this.resetTitleBlink();
            // A stopped service blanks the title unless it already shows no_track.
            if(Audio460606.this.statusText != null && !Audio460606.this.statusText.equals(Audio460606.this.getString(R.string.no_track))) {
              Audio460606.this.setTrackTitle("");
            }
            break;
          case Playing:
            // updateControls restarts the polling runnable, which stops by itself whenever
            // playback is not running.
            Audio460606.this.updateControls();
            Audio460606.this.updatePlayPauseButtons(true);
            Audio460606.this.resetTitleBlink();
            break;
          case Paused:
            Audio460606.this.updatePlayPauseButtons(false);
            if(Audio460606.this.blinkHelper != null) {
              Audio460606.this.blinkHelper.start();
            }
        }

        RecyclerView.Adapter adapter = Audio460606.this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else {
        int newPosition;
        if("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
          if(Audio460606.this.seekBar != null) {
            newPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
            Audio460606.this.seekBar.setProgress(newPosition);
            Audio460606.this.setCurrentTime(TimeFormatter.format(newPosition));
          }

        } else {
          String trackText;
          if("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            trackText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
            if(trackText != null && trackText.length() != 0) {
              // Text arriving while the service is stopped blanks the title, unless it already
              // shows no_track; null or empty text shows no_track.
              if(Audio460606.this.audioService != null && Audio460606.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio460606.this.statusText != null && !Audio460606.this.statusText.equals(Audio460606.this.getString(R.string.no_track))) {
                trackText = "";
              }
            } else {
              trackText = Audio460606.this.getString(R.string.no_track);
            }

            Audio460606.this.setTrackTitle(trackText);
          } else if(!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            if("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
              trackText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
              if(trackText == null) {
                return;
              }

              Audio460606.this.setTrackTitle(trackText);
            }

          }
        }
      }
    }
  }
}
