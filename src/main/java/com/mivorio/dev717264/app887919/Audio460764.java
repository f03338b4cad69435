/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback by sending action
 * intents to AudioService, which it also binds to so it can read playback state directly. onStart
 * binds AudioService and AudioCacheService and registers local receivers for playback, ringtone
 * and playlist-manager broadcasts, and onStop undoes all of it. The playlist is either built
 * directly from resource arrays or, when expandable, loaded or expanded by
 * Audio460764_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace
 * currentPlaylist and resync the service. Context-menu actions set a track as a system sound
 * through a permission chain ending in SetRingtoneService, share it, fetch its info in a
 * background task, or drive the cache service. Shuffle and repeat modes persist in shared
 * preferences.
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

public class Audio460764 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

  private static boolean enabled = true;
  /**
   * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
   * fixed key "none".
   */
  private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

  /**
   * Context-menu group ids. onContextItemSelected dispatches on the group id, while the item id of
   * every entry carries the list position of the row it was opened on.
   */
  private static final int MENU_GROUP_SET_RINGTONE = 1;
  private static final int MENU_GROUP_SET_NOTIFICATION = 2;
  private static final int MENU_GROUP_SET_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;

  private static final int MENU_GROUP_TRACK_INFO = 6;

  private static final int MENU_GROUP_CACHE = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;

  /**
   * Both click groups end in playTrack for the row, so they behave the same.
   */
  private static final int MENU_GROUP_SINGLE_CLICK = 14;
  private static final int MENU_GROUP_DOUBLE_CLICK = 15;

  /**
   * Pause and stop act only when the chosen row is the service's current track of this activity's
   * playlist.
   */
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_DELETE_CACHE = 18;
  private static final int MENU_GROUP_REMOVE_FILE = 19;

  /**
   * Codes 1 to 3 serve three roles: the value stored in pendingType, the request code of the
   * storage-permission request, and the case label that setSoundWithPermission and
   * onRequestPermissionsResult map to a RingtoneManager type.
   */
  private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
  private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_SETTINGS_ALARM = 3;
  /**
   * Request code for the system write-settings screen; kept apart from 1 to 3 so onActivityResult
   * can tell that result from the permission codes.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Ids for the managed-dialog API: onCreateDialog builds each dialog once, and onPrepareDialog
   * fills or starts it on every showDialog call.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Evaluates to "audio_event"; eventKey returns it.
   */
  private static final String AUDIO_EVENT_KEY = "Audio".toLowerCase() + "_event";
  private static final String LAST_BAD_7_HTML = "LastBad7Html";
  private static final String PLAYLIST_EXPANDER_PREFIX = "Audio460764/playlist_190";
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate.
   */
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String INFO_TITLE = "TrackInfoTitle";
  private static final String INFO_ALBUM = "TrackInfoAlbum";
  private static final String INFO_ARTIST = "TrackInfoArtist";
  private static final String INFO_YEAR = "TrackInfoYear";
  private static final String INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String INFO_DESC = "TrackInfoDescription";
  private static final String REFRESH_PROGRESS = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATUS_TEXT = "StatusText";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String INFO_SCROLL_Y = "TrackInfoScrollY";
  /**
   * File name sent to the playlist manager for every load, save and expand request, and in the
   * reload intent built for cached playback.
   */
  private static final String PLAYLIST_FILENAME = "Audio460764_playlist.json";
  /**
   * Prefix of the playlist manager's action and broadcast names; the receiver filter in onStart
   * uses the same prefix, so the two must stay in step.
   */
  private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev717264.app887919.Audio460764.";
  private static final String PLAYLIST_MANAGER_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";

  /**
   * Set by cacheConnection; syncTask is cancelled and cleared in onStop.
   */
  private boolean cacheBound;
  private Audio460764.SyncCacheTask syncTask;
  private AudioCacheService cacheService;

  /**
   * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
   * cleared when its result arrives.
   */
  TrackInfoTask infoTask;
  /**
   * Holds the stream uri whose info should not be fetched again; the stream listener clears it.
   * volatile keeps the write visible because that listener hands its UI work to mainHandler
   * instead of touching views.
   */
  volatile String lastBadHtml;
  /**
   * Item whose info is being fetched. It is saved in the bundle so that, after recreation,
   * onPrepareDialog for DIALOG_GETTING_TRACK_INFO can start the fetch again.
   */
  AudioItem pendingInfoItem;

  /**
   * Content of the track-info dialog. It is saved and restored so the dialog can be filled again
   * after recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;

  /**
   * True when the playlist comes through the playlist manager rather than being built in place; it
   * also decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retaining;
  /**
   * Request to play track 0 once both the service and the playlist exist; onCreate clears it.
   */
  private boolean autoPlayPending;

  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;

  private String statusText;

  /**
   * Set when a spinner was requested before the refresh menu item existed, so onCreateOptionsMenu
   * can start it later; it survives recreation through the bundle.
   */
  private boolean refreshSpinning;
  /**
   * Whether the options menu keeps the refresh item; true only for expandable playlists.
   */
  private boolean needRefreshAction;
  private MenuItem refreshItem;

  /**
   * bindPending is set from the bindService call until onStop, so onStart and playTrack do not
   * bind twice. onStop unbinds when either flag is set.
   */
  private boolean serviceBound;
  private boolean bindPending;

  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. onServiceConnected
   * or refreshList consumes it once the service and playlist both exist, whichever comes first.
   */
  private int autoPlayTrack = -1;

  /**
   * Toggled by blinkTimer on every tick to flash the current time while paused.
   */
  private boolean blinkOn;

  private PlaylistLoader playlistLoader;

  private Playlist currentPlaylist;

  /**
   * Context-menu visibility flags. They start true and are not reassigned in this class;
   * onContextItemSelected checks them again before acting.
   */
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;

  /**
   * Shows the share item as an always-visible action instead of removing it.
   */
  private boolean showShareAction = true;

  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private LocalBroadcastManager broadcastManager;
  private AudioService audioService;

  private AudioServiceReceiver audioReceiver;
  /**
   * Replaced in onStart with the value from PodcastPreferences.
   */
  private PlayerType playerType  = PlayerType.STREAM;
  private Toast toast = null;

  private ImageButton pauseButton, playButton;

  private SeekBar seekBar;
  private TextView timeCurrent, timeTotal, trackTitle;

  /**
   * Initial values are kept only until applyTheme resolves the real text colours.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private int backgroundColor;
  /**
   * -1 means not looked up yet; onCreate fills it from AppTheme, and the share fallback passes it
   * when asking for the app name.
   */
  int themeId = -1;

  /**
   * Created during field initialisation, so it posts to the thread that built the activity;
   * info-task listeners use it to reach the UI.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Display rotation recorded in onCreate.
   */
  private int rotation = -1;

  /**
   * Remembers which sound type and track the user picked while permission dialogs or the settings
   * screen are open; -1 means nothing is pending. Every path that finishes or abandons the request
   * resets both to -1.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;

  /**
   * Lays out the screen with audio_main, which holds the ViewStub for the music controls and the
   * RecyclerView.
   */
  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio460764_activity_title);
  }

  /**
   * Ad display depends only on the shared static gate.
   */
  @Override
  protected final boolean shouldShowAds() {
    return adGate.isAllowed(this, "none");
  }

  /**
   * An accentColor of -1 leaves the control bar background as it is; textColor goes to applyTheme,
   * where -1 means take it from the toolbar theme.
   */
  @Override
  protected final void applyColors(int accentColor, int textColor) {
    if (accentColor != -1) {
      backgroundColor = accentColor;

      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(backgroundColor);
      }
    }

    applyTheme(textColor);
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  public final void reloadAds() {
    super.reloadAds();
    // After the base class reloads, the banner is loaded again into the content ad layout.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * True for any non-null string other than lastBadHtml; when lastBadHtml is null, any non-null
   * uri counts as new. Used with a live stream's uri to decide whether its info is fetched.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  private static String eventKey() {
    return Audio460764.AUDIO_EVENT_KEY;
  }

  /**
   * Only the MEDIA_MOUNTED state counts; read-only or removed storage returns false, and
   * setAsSound then refuses.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Before API 23 the write-settings permission is granted at install, so no check is needed
   * there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(Audio460764.this);
    }
    else {
      return true;
    }
  }

  /**
   * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
   * manager counts as having phone service. Ringtone entries are hidden and refused without it.
   */
  private boolean hasPhoneService() {
    boolean hasService = true;

    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (tm != null) {
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        hasService = false;
      }
    }

    return hasService;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0)
      return;

    playTrack(position);

    eventKey();
    getString(R.string.Audio460764_activity_title);
  }

  private void playTrack(int index) {
    // The index is stored in the playlist even when no service is bound, so the play button later
    // starts from this row.
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    // The item comes from the adapter, not from currentPlaylist, so the row clicked and the item
    // checked always match what is on screen.
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item != null) {
      // Nothing is sent while audioService is null; the click only moves the playlist index.
      if (audioService != null) {
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // The play action carries the index; the service receives the playlist object itself
        // through setPlaylist just above.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the TextView reference makes setTrackTitle look it up again and makes
        // updatePlaybackUi take the now-playing text from the service.
        trackTitle = null;

        // After a stop the connection is gone, so rebinding with the same intent lets
        // onServiceConnected refresh the UI; when still bound it is refreshed now.
        if (!serviceBound) {
          bindPending = true;
          bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * The binder exposes the service through a reference that get() may return as null, so every
   * later use checks audioService. Connection order matters: the UI is refreshed first, then the
   * playlists are reconciled, then any auto-play runs.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder serviceBinder = (ServiceBinder) service;

      audioService = (AudioService) serviceBinder.serviceRef.get();
      serviceBound = true;

      updatePlaybackUi();

      if (audioService != null) {
        // A paused player for this playlist resumes the blinking time display that onStop stopped
        // tracking.
        if (isCurrentPlaying()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }

      if (currentPlaylist != null && audioService != null) {
        Playlist existing = audioService.getPlaylist();
        // A service with no tracks takes this activity's playlist without auto-play.
        if (existing == null || existing.size() == 0) {
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        else if (currentPlaylist.isSamePlaylist(existing)) {
          currentPlaylist = existing;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(currentPlaylist);
          }
        }

        if (autoPlayTrack >= 0) {
          // Auto-play only when the service is stopped, or paused on a different playlist, so
          // opening the activity never interrupts the same list. The request is consumed either
          // way.
          if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Indicators are refreshed here because the modes may come from the service once it is
      // connected.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    // Binding to the cache service switches it to the shared cache file and folds the older
    // per-activity cache file into it before the sync task reads cache records.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder serviceBinder = (ServiceBinder) service;
      cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
      cacheBound = true;
      cacheService.switchCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audio460764_cache.dat");
      syncTask = new SyncCacheTask();
      syncTask.activity = Audio460764.this;
      syncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Losing the cache service also drops playlistLoader.
      cacheBound = false;
      playlistLoader = null;
    }
  };

  /**
   * Each tick shows or hides the current time in turn, making it flash while paused; it does
   * nothing before the time view has been found.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrent != null) {
        timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Stops the blink and forces the time visible, so it never stays hidden halfway through a cycle.
   */
  private void resetBlink() {
    if (blinkTimer != null) {
      if (timeCurrent != null) {
        blinkTimer.stop();
        timeCurrent.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The pause button is shown only when playback is running on this activity's playlist; the play
   * button is shown otherwise. For example, if the service plays another list, isPlaying is true
   * but the play button appears.
   */
  private void setPlayingUi(boolean isPlaying) {
    boolean currentIsPlaying = isPlaying && isCurrentPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(currentIsPlaying ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(currentIsPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * A position of -1 means the player has none, and the display shows 0:00. Once the service stops
   * playing the updater is not rescheduled; updatePlaybackUi starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            // Run again in one second.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * True when the service holds the same playlist as this activity, whether or not anything is
   * playing.
   */
  private boolean isCurrentPlaying() {
    return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * The seek bar is looked up again on every call, because onStop clears the reference.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaying()) {
        seekBar.setEnabled(true);
        // Duration, title and position are read only once the player is prepared; before that the
        // bar just resets to 0.
        if (audioService.isPrepared()) {
          int itemDuration = audioService.getDuration();
          seekBar.setMax(itemDuration);

          // The title is taken from the service when the TextView reference was cleared, when no
          // status has been set yet, or when it still shows the no-track text.
          if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          // The duration is read a second time for the label, and -1 is shown as 0:00.
          itemDuration = audioService.getDuration();
          setTotalTime((itemDuration != -1 ? TimeFormatter.format(itemDuration) : "0:00"));
          if (audioService.isPlaying()) {
            // Schedule seekbar updates.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // The listener is installed again on each call, replacing the earlier one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar arg0, int position, boolean arg2) {
            // Seek the media player only for changes made by the user
            if (arg2 && audioService != null) {
              // The seek only reaches the player when the service holds this playlist; the time
              // label follows the drag either way.
              if (isCurrentPlaying()) {
                audioService.seekTo(position);
              }
              setCurrentTime(TimeFormatter.format(position));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // do nothing.
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // do nothing.
          }
        });

        boolean playing = audioService.isPlaying();
        setPlayingUi(playing);
      }
      else {
        // No service, or a different playlist: the controls are reset to an idle state and the
        // rows are redrawn so no row keeps a playing mark.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayingUi(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The TextView is found lazily and cached; onStop does not clear this reference.
   */
  private void setCurrentTime(String currentTimeString) {
    if (timeCurrent == null) {
      timeCurrent = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrent != null) {
      timeCurrent.setText(currentTimeString);
    }
  }

  private void setTotalTime(String totalTimeString) {
    if (timeTotal == null) {
      timeTotal = (TextView) findViewById(R.id.time_total);
    }

    if (timeTotal != null) {
      timeTotal.setText(totalTimeString);
    }
  }

  private void setTrackTitle(String title) {
    // The text is stored even if the view is missing, so it can be saved and restored across
    // recreation.
    statusText = title;

    if (trackTitle == null) {
      trackTitle = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitle != null) {
      trackTitle.setText(title);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int resID;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resID = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resID = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resID = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resID);
  }

  /**
   * Builds "Title (Album, Artist, Year)" from whichever parts are non-empty. Example: title
   * "Song", empty album, artist "Band", year "1999" gives "Song (Band, 1999)". Remote items then
   * get a space and their uri appended. With no title the uri is used alone; with neither, the
   * text is empty.
   */
  private String getNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasAlbum || hasArtist || hasYear) {
          // At least one of album, artist, or year --> display parentheses
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasYear) {
            title += year;
          }

          title += ")";
        }

        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }

        nowPlaying = title;
      }
      else {
        // No title. Use the item's URI if there is one.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }

    // The text is always wrapped in the listening_to format, even when nowPlaying is empty.
    return getString(R.string.listening_to, nowPlaying);
  }

  private void setSoundWithPermission(int type, int trackIndex) {
    // Stored first because both the rationale dialog and the permission callback read them later.
    pendingType = type;
    pendingIndex = trackIndex;

    // When storage permission is missing, type becomes the request code, and
    // onRequestPermissionsResult finishes the job with pendingIndex.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (shouldShowRequest) {
        // Show an explanation to the user asynchronously; the permission is requested
        // once the user confirms.

        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is read from pendingType when the button is pressed, not when
                // the dialog was built.
                ActivityCompat.requestPermissions(Audio460764.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                break;

              // A negative answer abandons the request, as a cancel does below.
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
      }
    }
    else {
      // Permission already granted: the request code is mapped to its RingtoneManager type and the
      // pending values are cleared at once.
      switch (type) {
        case REQUEST_WRITE_SETTINGS_RINGTONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_WRITE_SETTINGS_NOTIFICATION:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_WRITE_SETTINGS_ALARM:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * Opens the system write-settings screen for this package. The result comes back in
   * onActivityResult as REQUEST_WRITE_SETTINGS, which reruns setSoundWithPermission with the
   * stored type and index.
   */
  private void requestWriteSettings(int type, int trackIndex) {
    pendingType = type;
    pendingIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            String value = "package:com.mivorio.dev717264.app887919";
            Uri uri = Uri.parse(value);
            intent.setData(uri);
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingType = -1;
            pendingIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingIndex = -1;
      }
    });
  }

  /**
   * Checks in order: external storage mounted, a playlist exists, the index is valid, the item is
   * not a live stream, and a ringtone needs phone service. Only then are the item, the playlist
   * folder and the type handed to SetRingtoneService, whose outcome arrives as a broadcast to
   * SetRingtoneReceiver.
   */
  private void setAsSound(int trackIndex, int type) {
    if (isExternalStorageMounted()) {
      if (currentPlaylist != null) {
        AudioItem item = null;
        if (currentPlaylist.isValidIndex(trackIndex)) {
          item = currentPlaylist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Every entry uses the row position as its item id, which onContextItemSelected reads back with
   * getItemId. Invalid positions or a missing playlist give an empty menu.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
      AudioItem item = currentPlaylist.getItem(position);
      // Track info is offered only when the row resolves to an item; otherwise a generic header is
      // used.
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (showRingtoneMenu && hasPhoneService()) {
        menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationMenu) {
        menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmMenu) {
        menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareMenu) {
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * With textColor -1 the colour comes from the toolbar theme; if that attribute is missing,
   * primaryColor keeps its previous value. secondaryColor is derived from primaryColor when a
   * toolbar theme exists and equals it otherwise.
   */
  private void applyTheme(int textColor) {
    if (textColor == -1) {
      int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (id != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
        primaryColor = textColor;
      }
    }
    else {
      primaryColor = textColor;
    }

    secondaryColor = primaryColor;

    int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (id != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), primaryColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(primaryColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(primaryColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat start in the secondary colour; updateShuffleIndicator and
    // updateRepeatIndicator switch them to primary when their mode is active.
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(primaryColor);
    }
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();
      // Play gives the service this activity's playlist and starts at the playlist's current
      // index, or 0 without a playlist.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
          startService(intent);

          eventKey();
          getString(R.string.Audio460764_activity_title);
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (viewId == R.id.prev) {
        if (isCurrentPlaying()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else {
          if (currentPlaylist != null ) {
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.next) {
        if (isCurrentPlaying()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else {
          if (currentPlaylist != null) {
            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        switch (localRepeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * The item id is the row position set in onCreateItemContextMenu; an id of -1 and unknown groups
   * go to the base class, while every handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position != -1) {
      boolean shouldCallSuper = false;
      switch (item.getGroupId()) {
        case MENU_GROUP_SET_RINGTONE:
          if (showRingtoneMenu) {
            // Write-settings access is obtained first and storage permission second; each step
            // resumes the chain through its own callback.
            if (canWriteSettings()) {
              setSoundWithPermission(REQUEST_WRITE_SETTINGS_RINGTONE, position);
            }
            else {
              requestWriteSettings(REQUEST_WRITE_SETTINGS_RINGTONE, position);
            }
          }
          break;

        case MENU_GROUP_SET_NOTIFICATION:
          if (showNotificationMenu) {
            if (canWriteSettings()) {
              setSoundWithPermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, position);
            }
            else {
              requestWriteSettings(REQUEST_WRITE_SETTINGS_NOTIFICATION, position);
            }
          }
          break;

        case MENU_GROUP_SET_ALARM:
          if (showAlarmMenu) {
            if (canWriteSettings()) {
              setSoundWithPermission(REQUEST_WRITE_SETTINGS_ALARM, position);
            }
            else {
              requestWriteSettings(REQUEST_WRITE_SETTINGS_ALARM, position);
            }
          }
          break;

        // Shares the row's now-playing text as plain text through ACTION_SEND; if the text were
        // empty, the app name is used instead.
        case MENU_GROUP_SHARE:
          if (showShareMenu) {
            Intent intent = null;
            if (currentPlaylist != null) {
              AudioItem audioItem = currentPlaylist.getItem(position);
              if (audioItem != null) {
                String message = getNowPlayingText(audioItem);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        // Only records the item and shows the progress dialog; onPrepareDialog starts the actual
        // fetch.
        case MENU_GROUP_TRACK_INFO:
          {
            if (currentPlaylist != null) {
              AudioItem audioItem = currentPlaylist.getItem(position);
              if (audioItem != null) {
                pendingInfoItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
          }
          break;

        // Downloads the track and plays it when done. Only downloadable items that are not live
        // streams qualify.
        case MENU_GROUP_CACHE:
          if (currentPlaylist != null) {
            AudioItem item2 = currentPlaylist.getItem(position);
            if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
              // Each PendingIntent gets its own request code from IdGenerator, so the play and
              // reload intents do not overwrite each other or earlier ones.
              int requestCode = IdGenerator.next();
              Playlist playlist = currentPlaylist;
              String trackTitle = item2.title;

              // The play intent names the playlist id and the manager prefix, and carries a
              // PendingIntent that reloads the playlist file, so the service can rebuild the
              // playlist when the download ends.
              Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

              if (playlist != null) {
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio460764_PlaylistManager.getPrefix());

              if (trackTitle != null && !trackTitle.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
              }

              Intent loadIntent = Audio460764_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
              playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

              if (pendingIntent != null) {
                // A bound cache service is called directly; otherwise the service is started with
                // a DOWNLOAD intent carrying the same auto-play PendingIntent.
                if (cacheService != null) {
                  cacheService.download(item2.uri, false, true, pendingIntent);
                }
                else {
                  Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
                  cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(cacheIntent);
                }

                eventKey();
                getString(R.string.Audio460764_activity_title);
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Queues the download without auto-play, through the bound service or by starting it.
        case MENU_GROUP_DOWNLOAD:
          if (currentPlaylist != null) {
            AudioItem item2 = currentPlaylist.getItem(position);
            if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.queueDownload(item2.uri);
              }
              else {
                Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
        // Cancelling needs the bound cache service; without it nothing happens.
        case MENU_GROUP_CANCEL_DOWNLOAD:
          if (currentPlaylist != null && cacheService != null) {
            AudioItem item2 = currentPlaylist.getItem(position);
            if (item2 != null) {
              cacheService.cancelDownload(item2.uri);
            }
          }
          break;
        case MENU_GROUP_SINGLE_CLICK:
        case MENU_GROUP_DOUBLE_CLICK:
          playTrack(position);

          eventKey();
          getString(R.string.Audio460764_activity_title);
          break;
        case MENU_GROUP_PAUSE:
          if (audioService != null && currentPlaylist != null) {
            if (isCurrentPlaying() && currentPlaylist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case MENU_GROUP_STOP:
          if (audioService != null && currentPlaylist != null) {
            if (isCurrentPlaying() && currentPlaylist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        // For the service's current track the player seeks to 0 before the cached size is reset to
        // 0; for other rows only the size is reset. Nothing happens without an audio service and a
        // playlist.
        case MENU_GROUP_DELETE_CACHE:
          {
            boolean ensureVisible = false;
            if (audioService != null && currentPlaylist != null) {
              if (isCurrentPlaying() && currentPlaylist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setItemSize(currentPlaylist.getUri(position), 0);
                }
                ensureVisible = true;
              }
              else if (cacheService != null) {
                cacheService.setItemSize(currentPlaylist.getUri(position), 0);
                ensureVisible = true;
              }

              if (ensureVisible) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          break;
        // Deletes the cached file, directly when the cache service is bound, otherwise by starting
        // it with a DELETE intent.
        case MENU_GROUP_REMOVE_FILE:
          if (currentPlaylist != null) {
            AudioItem item2 = currentPlaylist.getItem(position);
            if (item2 != null) {
              if (cacheService == null) {
                Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
                startService(cacheIntent);
              }
              else {
                cacheService.deleteCache(item2.uri);
              }
            }
          }
          break;
        default:
          shouldCallSuper = true;
          break;
      }

      return shouldCallSuper ? super.onContextItemSelected(item) : true;
    }
    else {
      return super.onContextItemSelected(item);
    }
  }

  /**
   * The argument is sent as the maximum age in milliseconds; callers pass 0 or 24 hours. The
   * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
   */
  private void loadPlaylist(long id) {
    Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + "PlaylistManager.action.LOAD", null, this, Audio460764_PlaylistManager.class);
    intent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
    intent.putExtra(PLAYLIST_MANAGER_EXTRA + "MAX_AGE_MILLISECS", id);
    startService(intent);
  }

  /**
   * The intent carries only the file name, so the playlist itself is handed over through the
   * manager's static setter before the service starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + "PlaylistManager.action.SAVE", null, this, Audio460764_PlaylistManager.class);
    intent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
    Audio460764_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  /**
   * Steps run in order: inflate the controls, wire the buttons, set up the list, restore state,
   * read launch extras, obtain a playlist, then apply ads and theme. The playlist is either built
   * here or requested from the manager, whose broadcasts fill it in later.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio460764_activity_title);

    // With NO_ID the inflated view keeps the id from its own layout; if inflation returns null the
    // stub is hidden.
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // The layout must contain this RecyclerView; playTrack, refreshList and other methods call its
    // adapter without a null check.
    recycler = (RecyclerView) findViewById(R.id.recycler);

    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    if (themeId == -1) {
      themeId = AppTheme.getThemeId(this);
    }

    boolean mpiPending = false;
    // Restores the info-dialog fields, the status text and the flags; a saved pendingInfoItem
    // marks an info fetch to resume.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

      pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      mpiPending = (pendingInfoItem != null);
      trackInfoTitle = savedInstanceState.getString(INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(INFO_DESC);
      trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshSpinning = savedInstanceState.getBoolean(REFRESH_PROGRESS);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
    }

    Intent intent = getIntent();
    // Launch extras are read only on a fresh start, so a rotation does not trigger auto-play
    // again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is idle: an expandable playlist is loaded from its saved file, otherwise it
    // is built at once from the resource arrays and shown.
    if (!Audio460764_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio460764_track_types, R.array.Audio460764_track_files);
      if (playlistExpandable) {
        // Expandable playlist: load the saved playlist file. If it can't be loaded,
        // the playlist manager receiver expands it.
        needRefreshAction = true;

        // 60 * 60 * 24 * 1000 = 86,400,000 ms. A maximum age of 0 is used when an info dialog is
        // showing or pending.
        long maxAgeMilliseconds = showingTrackInfo || mpiPending ? 0 : 60 * 60 * 24 * 1000; // Up to 24 hours old
        loadPlaylist(maxAgeMilliseconds);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_EXPANDER_PREFIX;
        Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio460764_track_files, R.array.Audio460764_track_titles, R.array.Audio460764_track_descriptions, R.array.Audio460764_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The direct build uses the saved shuffle and repeat modes and names this class as its
        // owner.
        currentPlaylist = builder.build();

        refreshList();
      }
    }
    else {  // PlaylistManager is loading or expanding
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio460764_track_types, R.array.Audio460764_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio460764_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Volume keys control the music stream while this activity is active
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The display rotation is recorded before the theme is applied.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display getOrient = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (getOrient != null) {
      rotation = getOrient.getRotation();
    }

    applyTheme(-1);
  }

  /**
   * DIALOG_TRACK_INFO inflates its view once and keeps it in trackInfoView for onPrepareDialog; OK
   * and cancel both clear showingTrackInfo. Cancelling the progress dialog cancels the running
   * info task and removes the dialog, but only when a task exists.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    ProgressDialog indeterminate = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();

        break;
      case DIALOG_GETTING_TRACK_INFO:
        indeterminate = new ProgressDialog(this);
        indeterminate.setMessage(getString(R.string.getting_track_info));
        indeterminate.setIndeterminate(true);
        indeterminate.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface arg0) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingInfoItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        dialog = indeterminate;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * For the info dialog, each section is shown or hidden from the stored fields; for the progress
   * dialog, the info fetch is started here, so each showDialog restarts it.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
              // An empty or null title shows the no-title text instead.
              titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
            }

            // Heading, divider line and text of each section are shown or hidden together,
            // depending on whether the value is non-empty.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }

              if (artistTextView != null) {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
              }

              if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
              }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }

              if (albumTextView != null) {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
              }

              if (albumTextView != null) {
                albumTextView.setVisibility(View.GONE);
              }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }

              if (yearTextView != null) {
                yearTextView.setText(trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
              }

              if (yearTextView != null) {
                yearTextView.setVisibility(View.GONE);
              }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }

              if (shoutcastTextView != null) {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
              }

              if (shoutcastTextView != null) {
                shoutcastTextView.setVisibility(View.GONE);
              }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }

              if (descriptionTextView != null) {
                descriptionTextView.setText(trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);

                // The scroll position is restored in a posted runnable, so it runs after the
                // dialog has laid out its content.
                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                  scroll.post(new Runnable() {
                    @Override
                    public void run() {
                      scroll.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
            else {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
              }

              if (descriptionTextView != null) {
                descriptionTextView.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem item = pendingInfoItem;
        if (item != null) {
          // For a live stream, info is fetched only when isNewHtml accepts its uri; otherwise the
          // dialog opens at once with empty metadata.
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              pendingInfoItem = item;

              StreamInfoTask infoTask2 = new StreamInfoTask(new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(final TrackMetadata metadata) {
                  // Empty metadata is checked by identity with the shared TrackMetadata.empty()
                  // instance; it closes the progress dialog without showing info.
                  if (metadata == TrackMetadata.empty()) {
                    if (mainHandler != null) {
                      mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                          infoTask = null;
                          pendingInfoItem = null;
                          removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                      });
                    }
                    return;
                  }
                  if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                      @Override
                      public void run() {
                        showTrackInfo(item, metadata);
                      }
                    });
                  }

                  // A successful result clears lastBadHtml, so the next request for any stream is
                  // fetched again.
                  lastBadHtml = null;
                }
              });

              infoTask = infoTask2;
              infoTask2.execute(new String[] { item.uri });
            }
            else {
              showTrackInfo(item, TrackMetadata.empty());
            }
          }
          else {
            pendingInfoItem = item;

            // Shared listener for asset and remote items; it closes the progress dialog on empty
            // metadata and shows the info otherwise.
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(TrackMetadata metadata) {
                if (metadata == TrackMetadata.empty()) {
                  if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                      @Override
                      public void run() {
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                      }
                    });
                  }
                  return;
                }
                showTrackInfo(item, metadata);
              }
            };

            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              infoTask = assetTask;

              try {
                String uri = item.uri;
                // The asset path is folder/uri, or the bare uri when the folder is null or empty;
                // without a playlist PLAYLIST_EXPANDER_PREFIX stands in as the folder.
                String folder = currentPlaylist != null ? currentPlaylist.folder : PLAYLIST_EXPANDER_PREFIX;

                String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                assetTask.execute(new AssetFileDescriptor[] { afd });
              }
              catch (IOException ex) {
                ex.printStackTrace();

                infoTask = null;
                pendingInfoItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                  });
                }
              }
            }
            else {
              RemoteInfoTask infoTask2 = new RemoteInfoTask(listener);
              this.infoTask = infoTask2;
              infoTask2.execute(new String[] { item.uri });
            }
          }
        }
        else {
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }

        break;
      default:
        // Do nothing by default.
    }
  }

  /**
   * Clears the fetch state at once, then on the main thread swaps the progress dialog for the info
   * dialog. Empty metadata yields only the item title. Otherwise the song title is added after two
   * line breaks, and the status lines list online or offline (status 0 means offline), listeners,
   * peak, maximum and bitrate.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
    infoTask = null;
    pendingInfoItem = null;

    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          String desc;
          if (info == null || info == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            desc = "";
          }
          else {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            desc = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                getString(R.string.metadata_bitrate, info.bitrate);
          }
          trackInfoShoutcast = desc;
          // Artist, album and year are set empty, so those sections stay hidden in
          // onPrepareDialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // A new dialog always starts at the top; only a restored one reuses a saved scroll
          // position.
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The share item is promoted to an always-visible action. The refresh item is kept only when
   * needRefreshAction is set, and a spinner requested earlier is started now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean success = true;

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshProgress();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base class receives the inflater and the menu.
    success = super.createOptionsMenu(inflater, menu);

    return success;
  }

  /**
   * Checks the submenu entries that match the current modes; any repeat mode other than ONE_TRACK
   * or ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode playlistMode = getShuffleMode();

        MenuItem menuItem = shuffleMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        int menuId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:   menuId = R.id.repeat_mode_single;   break;
          case ALL_TRACKS:  menuId = R.id.repeat_mode_all;      break;
        }

        MenuItem subMenuItem = repeatMenu.findItem(menuId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean success = true;

    int itemId = item.getItemId();
    switch (itemId) {
      // Refresh saves the scroll position, then asks the manager to rebuild the playlist.
      case R.id.refresh:
        saveListState();

        expandPlaylist();

        eventKey();
        getString(R.string.Audio460764_activity_title);
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        success = super.onOptionsItemSelected(item);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        success = super.onOptionsItemSelected(item);
        break;
      // Repeat entries change the mode only when a playlist exists; otherwise the base class
      // handles them.
      case R.id.repeat_mode_off:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          success = super.onOptionsItemSelected(item);
        }
        break;
      case R.id.repeat_mode_single:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          success = super.onOptionsItemSelected(item);
        }
        break;
      case R.id.repeat_mode_all:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          success = super.onOptionsItemSelected(item);
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      // Prefers the service's now-playing text while it is prepared, with the uri appended for
      // remote items. Otherwise the playlist's current item is used, and if the text is still
      // empty the app name is shared.
      case R.id.share:
        String message = "";
        if (audioService != null && audioService.isPrepared()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += currentItem.uri;
          }
        }
        else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
          AudioItem currentItem = currentPlaylist.getCurrentItem();
          message = getNowPlayingText(currentItem);
        }

        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivity(intent);
        break;
      default: success = super.onOptionsItemSelected(item); break;
    }

    return success;
  }

  /**
   * A named file shared by name rather than tied to this activity; it holds PLAYLIST_MODE and
   * REPEAT_MODE. The list position uses getPreferences instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Unset values default to OFF, so the result is null only when no preferences object is
   * returned. valueOf throws IllegalArgumentException for a stored name that is not in the enum.
   */
  private Playlist.RepeatMode readRepeatPref() {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String key = "REPEAT_MODE";
      String defaultValue = Playlist.RepeatMode.OFF.name();
      String value = prefs.getString(key, defaultValue);
      mode = Playlist.RepeatMode.valueOf(value);
    }

    return mode;
  }

  /**
   * Same pattern as readRepeatPref, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode readShufflePref() {
    Playlist.ShuffleMode shuffle = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String key = "PLAYLIST_MODE";
      String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
      String value = prefs.getString(key, defaultValue);
      shuffle = Playlist.ShuffleMode.valueOf(value);
    }

    return shuffle;
  }

  /**
   * The stored preference wins; the playlist, the service and OFF serve as fallbacks only when no
   * preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = readRepeatPref();
    if (mode == null) {
      if (currentPlaylist != null) {
        mode = currentPlaylist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffle = readShufflePref();
    if (shuffle == null) {
      if (currentPlaylist != null) {
        shuffle = currentPlaylist.shuffleMode;
      }
      else if (audioService != null) {
        shuffle = audioService.getShuffleMode();
      }
      else {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffle;
  }

  /**
   * Sets the mode on both this activity's playlist and the service's playlist, shuffling each when
   * the mode is SHUFFLE, then persists it with a synchronous commit.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is shuffled only when hasSameOrder says it differs from this
        // activity's list, so a list already shuffled above is not shuffled twice.
        boolean shuffleIfSame = currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true;
        if (shuffleIfSame) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Applies the mode to the service and the playlist, updates the indicator and persists it with a
   * synchronous commit.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = mode;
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

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * An active shuffle mode is drawn in primaryColor and an inactive one in secondaryColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffle) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, told
   * apart by colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeat) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Creates the adapter on first use, with this activity as click and context-menu listener, or
   * swaps the playlist into the existing one. It then restores the scroll position and applies any
   * pending auto-play, with the same stopped-or-other-list rule as onServiceConnected.
   */
  private void refreshList() {
    if (recycler != null) {
      if (recycler.getAdapter() == null) {
        recycler.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio460764));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(currentPlaylist);
        }
      }

      restoreListPosition();

      if (currentPlaylist != null && audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

          if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

          if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }
  }

  // Points the audio service at the given playlist, keeping the service's current track selected in it.
  private void syncServicePlaylist(Playlist playlist) {
    // Without a service or a playlist nothing happens. When the service has no playlist, it just
    // takes the given one.
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();

        // If the service's playlist neither matches currentPlaylist nor is the same playlist as
        // the given one, the method returns and the service is left alone.
        if (!servicePlaylist.matches(currentPlaylist)) {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }

          // The service's index is trusted only if its item equals the service's current item.
          // Otherwise that item is looked up in the new playlist, by item and then by uri; -1
          // means not found and leaves the selection unchanged.
          int position = servicePlaylist.getCurrentIndex();
          if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              position = playlist.indexOf(audioItem);
              if (position == -1) {
                position = playlist.indexOfUri(audioItem.uri);
              }
            }
            else {
              position = -1;
            }
          }

          if (playlist.isValidIndex(position)) {
            playlist.setCurrentIndex(position);
          }
        }
        // The playlist also takes over the service's player state, which saveListState writes out.
        playlist.playerState = audioService.getState();
      }

      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Saves the list position and current track on every pause, then clears retaining.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveListState();

    retaining = false;
  }

  /**
   * Stores the first fully visible row, or 0 when none is (NO_POSITION), plus the playlist's
   * player state and current index, in this activity's own preferences.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      // Write the list position to the preferences
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);

          if (currentPlaylist != null) {
            editor.putString("playerState", currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Scrolls back to the saved row; the default is 0.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listPos = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listPos);
      }
    }
  }

  /**
   * Binds both services once per start, guarded by the bind flags, and registers each receiver
   * only if it is not already registered; onStop reverses every step.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound) {
      if (!bindPending) {
        bindPending = true;
        Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // The cache binding is made only together with the audio binding, so the two share the
        // same flags.
        bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
    }

    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(PLAYLIST_MANAGER_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction(PLAYLIST_MANAGER_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction(PLAYLIST_MANAGER_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction(PLAYLIST_MANAGER_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction(PLAYLIST_MANAGER_PREFIX + "PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    // The UI is refreshed now from whatever service state is already available.
    updatePlaybackUi();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retaining = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * For expandable playlists, the manager's last status decides the action: EXPANDED rebuilds the
   * playlist, SAVED reloads it with a 24-hour maximum age, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio460764_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        long maxAgeMilliseconds = 60 * 60 * 24 * 1000;
        loadPlaylist(maxAgeMilliseconds);
      }
    }
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services and unregisters the receivers. The seek bar and title
   * references are cleared so the next start looks them up again.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio460764_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    if (serviceBound || bindPending) {
      unbindService(serviceConnection);
      unbindService(cacheConnection);
      serviceBound = false;
      bindPending = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitle = null;
    seekBar = null;

    hideRefreshProgress();
  }

  /**
   * The info task is cancelled before the base class tears down, and the service reference and
   * blink timer are released.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;

    audioService = null;

    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    super.onDestroy();
  }

  /**
   * The dialog's scroll position is read from the live view just before saving; all other fields
   * are written as they stand.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingInfoItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
    }
    outState.putString(LAST_BAD_7_HTML, lastBadHtml);

    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    outState.putString(INFO_TITLE, trackInfoTitle);
    outState.putString(INFO_ALBUM, trackInfoAlbum);
    outState.putString(INFO_ARTIST, trackInfoArtist);
    outState.putString(INFO_YEAR, trackInfoYear);
    outState.putString(INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(INFO_DESC, trackInfoDescription);
    outState.putBoolean(REFRESH_PROGRESS, refreshSpinning);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Runs off the main thread and reconciles cache records with the files on disk and with the
   * current playback state. It returns whether anything changed, so rows are redrawn only then. It
   * reads the activity's fields directly, so those fields must be set before execute.
   */
  final class SyncCacheTask extends AsyncTask {
    Audio460764 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;

      if (activity.currentPlaylist != null && activity.cacheService != null) {
        // When diskChecked is false, found stays false, so every record marked downloaded is reset
        // to not downloaded.
        boolean diskChecked = CacheSettings.isAutoDownloadEnabled();
        boolean wiFiChecked = CacheSettings.isCacheEnabled();
        if (activity.audioService != null) {
          boolean currentList = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
          // Outside the service's playlist, AudioItem.empty() is used as the comparison item.
          AudioItem currentItem = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.currentPlaylist.size();

          for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
            AudioItem item = activity.currentPlaylist.getItem(trackIndex);
            if (item != null) {
              String uri = item.uri;
              boolean selected = item.isSameAs(currentItem);
              if (activity.cacheService.hasCacheItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                // A record marked downloaded whose file is missing loses that mark.
                if (cacheItem.downloaded) {
                  boolean found = false;
                  if (diskChecked && activity.cacheService != null) {
                    String key = cacheItem.fileName;
                    if (key != null && key.length() > 0) {
                      String localUri = activity.cacheService.getItemPath(key);
                      File f = new File(localUri);
                      found = f.exists();
                    }
                  }

                  if (!found) {
                    activity.cacheService.setItemDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean found = false;
                  if (diskChecked && activity.cacheService != null) {
                    String key = cacheItem.fileName;
                    if (key != null && key.length() > 0) {
                      String localUri = activity.cacheService.getItemPath(key);
                      File f = new File(localUri);
                      found = f.exists();
                    }
                  }
                  if (found) {
                    activity.cacheService.setItemDownloaded(uri, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued remote items that are not live streams are queued again when wiFiChecked
                // is set.
                if (wiFiChecked && state == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote()) {
                    if (!item.type.isLiveStream()) {
                      activity.cacheService.queueDownload(item.uri);
                    }
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!currentList || !selected) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (currentList && selected) {
                AudioCacheService cacheService = activity.cacheService;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without an audio service, only the disk checks run.
          int count = activity.currentPlaylist.size();
          for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
            AudioItem item = activity.currentPlaylist.getItem(trackIndex);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.hasCacheItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                if (cacheItem.downloaded) {
                  boolean found = false;
                  if (diskChecked && activity.cacheService != null) {
                    String key = cacheItem.fileName;
                    if (key != null && key.length() > 0) {
                      String localUri = activity.cacheService.getItemPath(key);
                      File f = new File(localUri);
                      found = f.exists();
                    }
                  }

                  if (!found) {
                    activity.cacheService.setItemDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean found = false;
                  if (diskChecked && activity.cacheService != null) {
                    String key = cacheItem.fileName;
                    if (key != null && key.length() > 0) {
                      String localUri = activity.cacheService.getItemPath(key);
                      File f = new File(localUri);
                      found = f.exists();
                    }
                  }

                  if (found) {
                    activity.cacheService.setItemDownloaded(uri, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (activity.currentPlaylist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }

      return changed;
    }

    /**
     * The result is the Boolean from doInBackground; rows are redrawn only if the task was not
     * cancelled and something changed.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;

      if (!isCancelled() && changed) {
        if (activity.recycler != null) {
          RecyclerView.Adapter adapter = activity.recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {

    }
  }

  /**
   * Ignores every broadcast while the service holds another playlist, so playback of a different
   * list never changes this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context arg0, Intent intent) {
      String action = intent.getAction();

      if (!isCurrentPlaying()) {
        return;
      }

      if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
        String playbackState = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
        intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

        // Stopped resets the controls and blanks the title unless it already shows the no-track
        // text. Preparing and Playing show the pause button. Paused shows play and starts the
        // blink. Rows are redrawn after every state change.
        switch (AudioService.PlaybackState.valueOf(playbackState)) {
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            setPlayingUi(false);
            resetBlink();

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayingUi(true);
            resetBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            updatePlaybackUi();
            setPlayingUi(true);
            resetBlink();
            break;
          case Paused:
            setPlayingUi(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            // Intentionally blank
            break;
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text shows the no-track message; while the service is stopped, other text is shown
        // as blank unless the title already shows no-track.
        String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        }
        else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                nowPlaying = "";
              }
            }
          }
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
        // Intentionally blank
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
        // Playback errors replace the track title with their message.
        String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Answers the playlist manager: loaded and expanded playlists replace currentPlaylist, a failed
   * load starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context arg0, Intent intent) {
      String action = intent.getAction();

      if ((PLAYLIST_MANAGER_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
        // Computed before currentPlaylist is replaced, because it compares the service's list with
        // the old playlist.
        boolean syncToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();

        Playlist loaded = Audio460764_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          currentPlaylist = loaded;
          // The loaded playlist takes the user's current modes rather than those stored in the
          // file.
          currentPlaylist.repeatMode = repeat;
          currentPlaylist.shuffleMode = shuffle;

          syncServicePlaylist(currentPlaylist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // The loaded playlist is saved again at once.
          savePlaylist();

          if (syncToService) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }

          updatePlaybackUi();
          if (audioService != null) {
            if (isCurrentPlaying()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                  blinkTimer.start();
                }
              }
            }
          }
        }
      }
      else if ((PLAYLIST_MANAGER_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
        expandPlaylist();
      }
      else if ((PLAYLIST_MANAGER_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
        // Same handling as PLAYLIST_LOADED, without the save or the blink restart, and the refresh
        // spinner is stopped whether or not a playlist arrived.
        boolean syncToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();

        Playlist loaded = Audio460764_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          currentPlaylist = loaded;
          currentPlaylist.repeatMode = repeat;
          currentPlaylist.shuffleMode = shuffle;

          syncServicePlaylist(currentPlaylist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (syncToService) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
        }

        hideRefreshProgress();
      }
      else if ((PLAYLIST_MANAGER_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
        // Intentionally blank
      }
      else if ((PLAYLIST_MANAGER_PREFIX + "PlaylistManager.broadcast.ERROR").equals(action)) {
        // Only ERROR_EXPANDING has an effect, stopping the spinner; valueOf throws for a status
        // name that is not in the enum.
        String status = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA + "STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              // Intentionally blank
              break;
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for both ringtone results; both are received and ignored.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {}

    @Override
    public void onReceive(Context arg0, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Intentionally blank
      }
      else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
        // Intentionally blank
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context arg0, Intent intent) {
      // Intentionally blank
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * A single Toast is reused, so rapid mode changes replace the text instead of queuing messages.
   */
  void showToast(String message) {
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
   * Expands the refresh item's action view; without a menu item yet, refreshSpinning is set so
   * onCreateOptionsMenu starts it later.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
    refreshSpinning = (refreshItem == null);
  }

  /**
   * Collapses the spinner if shown and always clears the pending flag.
   */
  private void hideRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshSpinning = false;
  }

  /**
   * Gives the manager a playlist built from an empty expander with the current modes and this
   * class as owner, and sends the resource ids of the track arrays. The manager saves after
   * expanding, and the result arrives as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent(PLAYLIST_MANAGER_PREFIX + "PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460764_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = PLAYLIST_EXPANDER_PREFIX;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio460764_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio460764_track_files);
    expandIntent.putExtra(PLAYLIST_MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio460764_track_titles);
    expandIntent.putExtra(PLAYLIST_MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio460764_track_descriptions);
    expandIntent.putExtra(PLAYLIST_MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio460764_track_types);
    expandIntent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
    expandIntent.putExtra(PLAYLIST_MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    showRefreshProgress();
  }

  /**
   * resultCode is not read; the write-settings permission is checked again with canWrite. When
   * granted and a request is pending it resumes with the storage step; otherwise the request is
   * dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingIndex != -1) {
            setSoundWithPermission(pendingType, pendingIndex);
          }
        }
        else {
          pendingType = -1;
          pendingIndex = -1;
        }
        break;
      default:
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The request code is the stored pendingType. A grant resumes setAsSound with pendingIndex, and
   * the pending values are cleared afterwards whether the result was granted, denied or unknown.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case REQUEST_WRITE_SETTINGS_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case REQUEST_WRITE_SETTINGS_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingType = -1;
    pendingIndex = -1;
  }
}
