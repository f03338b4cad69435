/*
 * Runs the screen for one audio playlist: a RecyclerView of tracks above a control bar with play,
 * pause, previous and next buttons, a seek bar, time labels and shuffle and repeat indicators.
 * Playback goes through a bound AudioService and downloads through a bound AudioCacheService; both
 * are bound in onStart, and their connection callbacks reconcile this activity's playlist with the
 * player's and run any pending auto-play. The playlist is either built at once from resource
 * arrays or requested from Audio460804_PlaylistManager with LOAD, EXPAND and SAVE intents, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. Shuffle and repeat modes are
 * stored in shared preferences and copied onto both the activity's playlist and the service's.
 * Context-menu actions lead through permission and settings flows to SetRingtoneService, and the
 * track-info dialogs are filled by background info tasks.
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

import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control-bar buttons and indicators, and it
 * receives row clicks and per-row context-menu requests from PlaylistAdapter.
 */
public class Audio460804 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  private static boolean analytics = true;
  /**
   * Static, so every instance asks the same gate object whether ads may be shown (see
   * shouldShowAds).
   */
  private static AdGate adHelper = new AdGate();

  /**
   * Started once the cache service connects and cancelled in onStop, so a reconcile pass never
   * outlives the binding it reads from.
   */
  private CacheSyncTask cacheTask;

  // track info dialog
  int scrollY;
  /**
   * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its scroll
   * position, so it must be non-null before either can act.
   */
  private View trackInfoView;
  /**
   * The track* strings hold the last filled track-info dialog; showTrackInfo writes them,
   * onPrepareDialog displays them, and they round-trip through the saved-instance bundle so the
   * dialog can be rebuilt after recreation.
   */
  String trackTitle;
  String trackArtist;
  String trackAlbum;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * True from the moment showTrackInfo shows the info dialog until the user confirms or cancels
   * it; saved in the bundle and used in onCreate to choose a zero max age when the playlist is
   * reloaded.
   */
  boolean showingTrackInfo;
  /**
   * Dialog ids for the managed-dialog API; 2 is the filled info dialog and 3 the indeterminate
   * progress shown while an info task runs.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Item whose info is being fetched; set before showDialog(DIALOG_GETTING_TRACK_INFO) so
   * onPrepareDialog knows what to query, and cleared by showTrackInfo or a cancel. It is saved as
   * a parcelable so a fetch in progress can resume after recreation.
   */
  AudioItem pendingItem;
  /**
   * Running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
   */
  TrackInfoTask infoTask;
  /**
   * URI of the last live stream whose metadata query came back empty; isNewBadHtml compares
   * against it so that stream is not queried again, and it is written from the task listener and
   * kept across recreation under the key "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays say the playlist needs expanding through the playlist manager;
   * this drives the load path in onCreate, the status check in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first time both the playlist and the service are ready track 0 is played, and
   * the flag is then cleared.
   */
  private boolean autoPlayPending;
  /**
   * Set when the activity hands over a non-configuration instance and cleared again in onPause.
   */
  private boolean configRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item whose expandable action view shows progress; null before the menu exists
   * or when the menu drops the refresh entry.
   */
  private MenuItem refreshItem;
  /**
   * Records that refresh progress should be shown; when the menu item did not exist yet,
   * onCreateOptionsMenu starts the progress later from this flag. Saved in the bundle as
   * "StartProgressWhenActionReady".
   */
  private boolean progressActive;
  /**
   * Whether the refresh menu entry is kept; only expandable playlists need it, since only they can
   * be re-expanded.
   */
  private boolean refreshNeeded;
  /**
   * -1 until onCreate resolves it; used to look up the app name for the fallback share text.
   */
  int themeId = -1;
  /**
   * pendingType (a request code 1 to 3) and pendingIndex (a playlist position) carry a ringtone
   * request across the confirm dialog, the system settings screen and the permission result; -1 in
   * both means nothing is pending.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;

  /**
   * Last background colour applied to the control bar.
   */
  private int controlsColor;

  /**
   * A background of -1 leaves the control bar as it is; the foreground is passed on to
   * applyThemeColors, where -1 means the colour is taken from the toolbar theme.
   */
  @Override
  protected final void applyColors(final int background, final int foreground) {
    if (background != -1) {
      controlsColor = background;

      final LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsPanel != null)
        controlsPanel.setBackgroundColor(controlsColor);
    }
    applyThemeColors(foreground);
  }

  /**
   * The gate is asked with the key "none"; the result decides whether the base activity shows ads.
   */
  @Override
  protected final boolean shouldShowAds() {
    return adHelper.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  // Create a broadcast receiver to update state.
  private AudioServiceReceiver audioReceiver;
  /**
   * Like audioReceiver, each receiver is created and registered with the local broadcast manager
   * in onStart and unregistered and nulled in onStop; the null checks there keep it from being
   * registered twice.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * LocalBroadcastManager delivers only broadcasts sent inside this app's process, which is where
   * the services and the playlist manager report.
   */
  private LocalBroadcastManager broadcastManager;

  // audio service reference and status flag
  private AudioService audioService;
  /**
   * The activity's own playlist; when the player already holds the same list, this reference is
   * replaced by the player's instance so both share one current index and player state.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private PlaylistLoader pendingLoader;
  /**
   * Re-read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private AudioCacheService cacheService;
  /**
   * Set while the cache service connection is live.
   */
  private boolean cacheBound;

  /**
   * One Toast is reused so that a new message replaces the one on screen instead of queuing behind
   * it.
   */
  private Toast toast = null;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;

  private SeekBar seekBar;

  private String statusText;

  /**
   * Default tints used until applyThemeColors, called at the end of onCreate, replaces them;
   * primary tints active controls and secondary tints inactive indicators.
   */
  private int primaryColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  /**
   * Set by the player connection callback; a play request made while it is false binds the service
   * instead of only refreshing the UI.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, so onStart does not bind a second time before the
   * connection callback arrives; onStop resets both flags after unbinding.
   */
  private boolean bindRequested = false;
  /**
   * These flags gate the ringtone, notification, alarm and share entries in the context and
   * options menus.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Visibility the next blink tick gives the current-time label.
   */
  private boolean labelVisible = false;
  /**
   * Belongs to the thread that created the activity, so work posted from info-task callbacks runs
   * there and may touch views and dialogs.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;

  /**
   * Each tick flips the current-time label between visible and invisible, making it flash while
   * playback is paused; it is started on the Paused state and stopped by resetBlink, which also
   * leaves the label visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // The visibility is applied before the flag flips, so with labelVisible at its start value
        // false the first tick hides the label and the next shows it.
        currentTimeView.setVisibility((labelVisible ? View.VISIBLE : View.INVISIBLE));
        labelVisible = !labelVisible;
      }
    }
  });

  /**
   * Copies the service position into the seek bar and time label, then re-posts itself one second
   * later for as long as the service reports playing, so updates stop by themselves when playback
   * stops or pauses.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int position = audioService.getCurrentPosition();
          // -1 from the service means no position is known; the label then shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of the
   * player connection callback or refreshList first has both the playlist and the service consumes
   * it, then resets it so it plays at most once.
   */
  private int autoPlayTrack = -1;

  /**
   * Starts the refresh progress by expanding the action view; if the menu item does not exist yet,
   * progressActive is set to true so onCreateOptionsMenu can start it once the item exists. For
   * example, a call from onCreate before the menu is built finds refreshItem null and leaves
   * progressActive true.
   */
  private void toggleRefreshProgress() {
    boolean sawNull = true;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      sawNull = false;
    }
    progressActive = sawNull;
  }

  /**
   * Collapses the progress view if it exists and always clears progressActive, so a later menu
   * rebuild will not restart it.
   */
  private void stopRefreshProgress() {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    progressActive = false;
  }

  @Override
  public final void reloadAds() {
    super.reloadAds();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Brings the control bar in line with the player: when no service is bound or it holds another
   * list, everything is reset to "no track"; otherwise the seek bar range, position, total time,
   * play/pause buttons and seek listener are set from the service.
   */
  private void refreshPlaybackUi() {
    // Looked up again on every call because onStop nulls the field.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The player may be playing a list from another screen; its position and title must not show
      // here.
      if (audioService == null || !isPlayingOurPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();

        // Redrawing the rows clears any playing or paused markers the adapter drew for this list.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when it is empty or still says "no track", so a message
          // already shown, such as an error text from the service, is not overwritten.
          if ((titleView == null) || (statusText == null) ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          // The total time falls back to 0:00 when the service reports -1 for an unknown duration,
          // as with a live stream.
          final int duration = audioService.getDuration();
          setTotalTime((duration != -1 ? TimeFormatter.format(duration) : "0:00"));

          // Each call while playing posts another updater run.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Only drags by the user move playback, and only while the player still holds this list;
        // the label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(final SeekBar seekBar,
                                        final int progress,
                                        final boolean fromTouch) {
            if (fromTouch && audioService != null) {

              if (isPlayingOurPlaylist()) {
                audioService.seekTo(progress);
              }

              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        // Passing the service's playing state lets updatePlayPauseButtons show pause only while
        // our list is actually playing.
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Takes the service object from the binder, points the cache at "audio_cache.dat" and then
   * merges "Audio460804_cache.dat" into it before starting the reconcile task.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
      // ServiceBinder holds the service through a reference whose get() result is cast to the
      // concrete service type.
      cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheBound = true;
      cacheService.switchCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audio460804_cache.dat");
      // The task reads activity.cacheService and activity.playlist directly, so it is started only
      // after cacheService has been assigned.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio460804.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(final ComponentName componentName) {
      // On an unexpected disconnect cacheService keeps its last reference; only the bound flag and
      // the pending loader are cleared.
      cacheBound = false;
      pendingLoader = null;
    }
  };

  /**
   * On connect, refreshes the control bar, resumes the pause blink, reconciles the two playlists
   * and runs any pending auto-play, in that order, because auto-play needs the reconciled list.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = ((AudioService) ((ServiceBinder) binder).serviceRef.get());
      serviceBound = true;

      refreshPlaybackUi();

      // A paused player holding our list makes the time label flash, matching what the Paused
      // broadcast does.
      if ((audioService != null) && isPlayingOurPlaylist() &&
          (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (blinkTimer != null)
          blinkTimer.start();
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // An empty player gets our list, without auto-play. When the player already holds the same
        // list, the activity adopts the player's instance instead and gives it to the adapter, so
        // the row markers follow the player's current track.
        if ((servicePlaylist == null || servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }

        // Auto-play only starts if the player is stopped, or paused on a different list, so
        // playback already under way is not interrupted. autoPlayTrack is reset in every case so
        // it is consumed once.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // The indicators are drawn only now because getShuffleMode and getRepeatMode can fall back
      // to the service once it is connected.
      updateIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };

  /**
   * Hands the playlist to the manager through its static slot and then starts the SAVE action,
   * which writes "Audio460804_playlist.json".
   */
  private void savePlaylist() {
    final Intent saveIntent =
        new Intent("com.mivorio.dev717264.app887919.Audio460804.PlaylistManager.action.SAVE", null, this,
                   Audio460804_PlaylistManager.class);

    saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460804_playlist.json");

    // The static slot is filled before startService so the service finds the list when it handles
    // the intent.
    Audio460804_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Both the timer and the label must exist; the label is left visible so a pause that ended
   * mid-blink does not leave it hidden.
   */
  private void resetBlink() {
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds "audio_event" from the lower-cased activity type.
   */
  private static String getAnalyticsEvent() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds the share text for an item: the title, then album, artist and year in brackets, then
   * the URI for remote items, all wrapped in the listening_to string. For example, title "Song",
   * album "A", artist "B" and no year give "Song (A, B)"; with no title only the URI is used.
   */
  private String buildNowPlayingText(final AudioItem item) {
    String text = "";

    if (item != null) {
      if ((item.title != null) && (item.title.length() > 0)) {
        text = item.title;
        final String album = item.album;
        final String artist = item.artist;
        final String year = item.year;

        final boolean hasAlbum = (album != null && album.length() > 0);
        final boolean hasArtist = (artist != null) && (artist.length() > 0);
        final boolean hasYear = (year != null) && (year.length() > 0);

        // The bracket is added only when at least one of the three parts is non-empty, and the
        // parts are joined with ", " in album, artist, year order.
        if (hasAlbum || hasArtist || hasYear) {
          text += " (";

          if (hasAlbum) {
            text += album;

            if (hasArtist)
              text += ", " + artist;

            if (hasYear)
              text += ", " + year;

          } else if (hasArtist) {
            text += artist;

            if (hasYear)
              text += ", " + year;
          } else if (hasYear)
            text += year;

          text += ")";
        }

        // Remote items also carry their URI so the recipient gets a link; the space is added only
        // when there is text before it.
        if (item.isRemote()) {
          if (text.length() > 0)
            text += " ";
          text += item.uri;
        }
      } else if ((item.uri != null) && (item.uri.length() > 0))
        text = item.uri;
    }

    // A null item or one with neither title nor URI still produces the wrapped format with an
    // empty argument.
    return getString(R.string.listening_to, text);
  }

  /**
   * Asks the manager to load the saved JSON playlist; the age goes in MAX_AGE_MILLISECS, and the
   * caller passes 86400000 (one day) or 0.
   */
  private void loadPlaylist(final long age) {
    final Intent loadIntent =
        new Intent("com.mivorio.dev717264.app887919.Audio460804.PlaylistManager.action.LOAD", null, this,
                   Audio460804_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460804_playlist.json");
    // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    // PlaylistManagerReceiver, not as a return value.
    loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

    startService(loadIntent);
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio460804_activity_title);
  }

  /**
   * Clears the task state and posts the dialog work to the handler, so callers on any thread can
   * report results; the posted code drops the progress dialog and fills the track fields read by
   * onPrepareDialog.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    infoTask = null;
    pendingItem = null;

    // The handler is a final field set at construction, so this check always passes.
    if (handler != null)
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // 1. track title and stream title
          // 2. status: ONLINE/OFFLINE
          // listeners: current/total, peak, max, bitrate
          //
          if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            final String newLine = System.getProperty("line.separator");

            // A stream's current song is put below the item title after a blank line, using the
            // platform line separator.
            if (metadata.getSongTitle().length() > 0)
              trackTitle = item.title + newLine + newLine + metadata.getSongTitle();
            else
              trackTitle = item.title;

            // A non-zero status is shown as online; the listener, peak, max and bitrate lines
            // follow on separate lines.
            String text = getString((metadata.status != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline));
            text += newLine +
                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                          metadata.uniqueListeners);

            text += newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            text += newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            text += newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
            trackShoutcast = text;
          } else {
            trackTitle = item.title;
            trackShoutcast = "";
          }

          // Artist, album and year are cleared, so onPrepareDialog hides their sections for every
          // item shown this way.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;

          scrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
  }

  /**
   * The named preferences file holding the shuffle and repeat modes; the list scroll position
   * instead uses the activity's own getPreferences file.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Sets the repeat mode on the service and the activity's playlist, redraws the indicator, stores
   * the mode name and shows the message; the options menu passes null, so changes made there show
   * no toast.
   */
  private void setRepeatMode(final RepeatMode repeatMode, final String message) {
    // set repeat mode on both playlist and service
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    updateRepeatIndicator(repeatMode);

    // commit() writes synchronously, so the next getRepeatMode already reads the new value.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * The saved value wins over both playlists; the playlist and service fallbacks are reached only
   * when loadRepeatMode returns null.
   */
  private RepeatMode getRepeatMode() {
    // if we have a saved value, return this
    //
    RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = RepeatMode.OFF;
    }

    return repeatMode;
  }

  /**
   * getString falls back to "OFF" when nothing is stored, and valueOf throws
   * IllegalArgumentException if the stored name matches no RepeatMode constant.
   */
  private RepeatMode loadRepeatMode() {
    RepeatMode repeatMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(modeName);
    }

    return repeatMode;
  }

  /**
   * Repeat OFF is tinted with the secondary colour, while ONE_TRACK (with its own icon) and
   * ALL_TRACKS are tinted with the primary colour, so active modes stand out.
   */
  private void updateRepeatIndicator(final RepeatMode repeatMode) {
    final ImageView view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color = secondaryColor;

      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Shuffles the activity's playlist, then the service's; the service list is shuffled only when
   * its order differs from ours, so a list the two share is shuffled just once and both keep the
   * same order.
   */
  private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
    // set shuffle mode on both playlist and service
    //
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    // The service's list may be a different object, or the one the activity adopted in the
    // connection callback.
    final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == ShuffleMode.SHUFFLE) &&
          ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
        servicePlaylist.shuffle();
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Same priority as getRepeatMode: the saved value, then the activity playlist, then the service,
   * then SEQUENTIAL.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      // if we have a saved playlist, use that
      //
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;

      // otherwise use service playlist
      //
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();

      // otherwise sequential
      //
      else
        shuffleMode = ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Defaults to "SEQUENTIAL" when nothing is stored; an unknown stored name makes valueOf throw.
   */
  private ShuffleMode loadShuffleMode() {
    ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      shuffleMode = ShuffleMode.valueOf(modeName);
    }

    return shuffleMode;
  }

  /**
   * SEQUENTIAL resets the icon and uses the secondary tint; SHUFFLE keeps the current icon and
   * uses the primary tint.
   */
  private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
    final ImageButton view = findViewById(R.id.indicator_shuffle);
    if (view != null) {
      int color = secondaryColor;
      switch (shuffleMode) {
        case SEQUENTIAL:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Reads each mode through its getter, so the saved preference decides what both indicators show.
   */
  private void updateIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Scrolls to the stored index, 0 when none is stored; refreshList calls this after every adapter
   * change.
   */
  private void restoreListPosition() {
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * When no row is fully visible the position is NO_POSITION, which is stored as 0. This uses the
   * activity's own preferences, not getPrefs, and also records the playlist's playback state and
   * current track.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);

          if (playlist != null) {
            String playerState = playlist.playerState.name();
            editor.putString("playerState", playerState);
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Codes 1 to 3 equal the REQUEST_FILE_ACCESS_* codes, so the permission result switch recognises
   * them; 50 is kept apart so onActivityResult can tell the settings screen's return from other
   * results.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;
  private static final int REQUEST_SETTINGS = 50;

  /**
   * Stores the pending request, then asks the user; OK opens the system write-settings screen for
   * this package, whose return is handled in onActivityResult with REQUEST_SETTINGS, while cancel,
   * the negative button or a dismissal clears the pending state.
   */
  private void requestWriteSettingsPermission(final int soundType, final int itemIndex) {
    pendingType = soundType;
    pendingIndex = itemIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                              pendingType = -1;
                              pendingIndex = -1;
                              break;
                            case DialogInterface.BUTTON_POSITIVE:
                              // ACTION_MANAGE_WRITE_SETTINGS takes the app's package URI so the
                              // screen opens on this app's toggle.
                              final Intent settingsIntent =
                                      new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              settingsIntent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                              startActivityForResult(settingsIntent, REQUEST_SETTINGS);
                              break;
                            default:
                              pendingType = -1;
                              pendingIndex = -1;
                              break;
                          }
                        }
                      }, new DialogInterface.OnCancelListener() {
        // Back or an outside touch drops the request just like the negative button.
        @Override
        public void onCancel(final DialogInterface dialog) {
          pendingType = -1;
          pendingIndex = -1;
        }
      });
  }

  /**
   * These are request codes, not ringtone types. Code 3 (alarm) maps to TYPE_ALARM for
   * setRingtoneFromItem, while 1 and 2 map to the equal TYPE_RINGTONE and TYPE_NOTIFICATION.
   */
  private static final int REQUEST_FILE_ACCESS_RINGTONE = 1;
  private static final int REQUEST_FILE_ACCESS_NOTIFICATION = 2;
  private static final int REQUEST_FILE_ACCESS_ALARM = 3;

  /**
   * Runs the storage-permission step: with the permission granted it goes straight to
   * setRingtoneFromItem, with a rationale needed it first asks through a dialog, and otherwise it
   * requests the permission at once, using pendingType as the request code.
   */
  private void requestRingtonePermission(final int soundType, final int itemIndex) {
    pendingType = soundType;
    pendingIndex = itemIndex;

    // WRITE_EXTERNAL_STORAGE is checked at runtime; below API 23 checkSelfPermission reports
    // install-time grants, so that path goes straight to the else branch.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog appears only when the system says the user refused before; OK then
      // issues the actual request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                  pendingType = -1;
                                  pendingIndex = -1;
                                  break;
                                case DialogInterface.BUTTON_POSITIVE:
                                  // pendingType is the request code, so onRequestPermissionsResult
                                  // can tell which sound type was asked for when the answer
                                  // arrives.
                                  ActivityCompat.requestPermissions(Audio460804.this,
                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    pendingType);
                                  break;
                                default:
                                  pendingType = -1;
                                  pendingIndex = -1;
                                  break;
                              }
                            }
                          }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                pendingType);

        // pendingType & pendingIndex will be set to -1/-1 in
        // onRequestPermissionsResult
        //
      }
    } else {
      // already have permission
      switch (soundType) {
        // Request codes 1, 2 and 3 become the three RingtoneManager types.
        case REQUEST_FILE_ACCESS_RINGTONE:
          setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_FILE_ACCESS_NOTIFICATION:
          setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_FILE_ACCESS_ALARM:
          setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      // The request is done at once here, so the pending pair is cleared immediately rather than
      // in the permission callback.
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * soundType must be one of the three RingtoneManager types, since getSoundTypeName throws
   * IllegalArgumentException for anything else. position is checked against the playlist, so a
   * stale index gives an error toast rather than an exception.
   */
  private void setRingtoneFromItem(final int position, final int soundType) {
    // Every failure path shows a long toast instead of throwing; the storage and live-stream
    // messages name the sound type through getSoundTypeName.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position))
          item = playlist.getItem(position);

        if (item != null) {
          // Live streams have no finite file to copy, so they are refused before the service is
          // started.
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
          } else {

            // ringtones can only be set on devices with telephony
            if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
              // type as extras; its result comes back as a RINGTONE_SET or ERROR broadcast.
              final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
              serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
              serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(serviceIntent);
            }
          }
        } else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                     Toast.LENGTH_LONG).show();

  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws, so callers must
   * translate request codes first.
   */
  private String getSoundTypeName(final int soundType) {
    String name;

    switch (soundType) {

      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    return name;
  }

  /**
   * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE rules
   * the ringtone option out.
   */
  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // skip if device does not support telephony
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Below API 23 there is no canWrite check, so the method reports true and the settings round
   * trip is skipped.
   */
  private boolean canWriteSettings() {

    boolean canWrite = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  /**
   * Only the fully mounted state counts; read-only or shared storage fails this test.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Codes 1 to 3 call setRingtoneFromItem with the matching RingtoneManager type and the stored
   * index; other codes go to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_FILE_ACCESS_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // call method to set ringtone
          setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case REQUEST_FILE_ACCESS_NOTIFICATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // call method to set notification
          setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case REQUEST_FILE_ACCESS_ALARM: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // call method to set alarm
          setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    // The pending pair is cleared after every result, granted or not, so a later request starts
    // clean.
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * Back from the write-settings screen: if the user allowed writing, the storage step resumes
   * with the stored type and index; otherwise the request is dropped.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode == REQUEST_SETTINGS) {
      if (canWriteSettings()) {
        // Both values must still be set, since a cancel on the earlier dialog may already have
        // cleared them.
        if (pendingType != -1 && pendingIndex != -1)
          requestRingtonePermission(pendingType, pendingIndex);
      } else {
        pendingType = -1;
        pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The view is looked up lazily and cached; onStop does not clear this cache, unlike the title
   * view and seek bar.
   */
  private void setCurrentTime(final String result) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(result);
  }

  private void setTotalTime(final String result) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(result);
  }

  /**
   * statusText is kept even when the view is missing, because refreshPlaybackUi and the Stopped
   * and text-change handlers compare against it and it is saved in the bundle.
   */
  private void setTrackTitle(final String text) {
    statusText = text;
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);

    if (titleView != null)
      titleView.setText(text);
  }

  /**
   * Each menu item carries the row position as its item id and the action as its group id;
   * onContextItemSelected reads both back, so the two must stay in step.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {

    // only add menu items for valid items
    //
    if ((playlist != null) && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);

      // group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Setting a ringtone also needs telephony, matching the check in setRingtoneFromItem.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Makes the position current, fetches the item from the adapter, hands our list to the service
   * and sends a play intent with TRACK_INDEX; nothing is sent without both an item and a connected
   * service.
   */
  private void playTrack(final int position) {
    AudioItem selectedItem = null;
    // The index is set even when no service is available, so the list shows the chosen row as
    // current.
    if (playlist != null)
      playlist.setCurrentIndex(position);

    // recyclerView is set in onCreate and must be non-null here.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null)
      selectedItem = (AudioItem) adapter.getItem(position);

    // startPosition 0 and auto-play off are set before the intent so the service starts the chosen
    // track from its beginning.
    if ((selectedItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);

      startService(playIntent);

      // Nulling the cached title view makes the next setTrackTitle look it up again.
      titleView = null;

      // if we're not bound create service, otherwise update ui
      //
      if (!serviceBound) {
        // The play intent doubles as the bind intent; bindRequested keeps onStart from binding
        // again before the connection callback runs.
        bindRequested = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Sets primaryColor from the given foreground or, for -1, from the toolbar theme's text colour,
   * derives secondaryColor from it, and tints the buttons, labels and indicators. For example,
   * with no toolbar theme attribute (id 0) and foreground -1, both colours keep the primary value
   * they already had.
   */
  private void applyThemeColors(final int foreground) {
    if (foreground == -1) {
      final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    } else
      primaryColor = foreground;

    // Secondary starts equal to primary, so without a toolbar theme the indicators are tinted the
    // same as the buttons.
    secondaryColor = primaryColor;
    final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);

    // Local views are looked up fresh, so the tints also reach controls inflated after the fields
    // were cached.
    final ImageView playButton = findViewById(R.id.play);
    if (playButton != null)
      playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    final ImageView pauseButton = findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    final TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(primaryColor);

    final TextView currentTime = findViewById(R.id.time_current);
    if (currentTime != null)
      currentTime.setTextColor(primaryColor);

    final ImageView prevButton = findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    final ImageView nextButton = findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    final ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
      shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    final TextView totalTime = findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(primaryColor);
  }

  /**
   * Negative positions, such as a row no longer in the adapter, are ignored.
   */
  @Override
  public final void onItemClick(final int position) {
    if (position < 0)
      return;

    playTrack(position);
    getAnalyticsEvent();
    getString(R.string.Audio460804_activity_title);
  }

  /**
   * Builds the screen, restores dialog and refresh state from the bundle, reads auto-play from the
   * intent only on a fresh start, then obtains the playlist through one of three paths: load or
   * expand through the manager, build at once from resources, or wait for the manager's work
   * already under way.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed before onStart, which registers the receivers with it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio460804_activity_title);

    // The controls live in a ViewStub. setInflatedId(View.NO_ID) keeps the id defined in the
    // inflated layout instead of replacing it.
    final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    // The control bar lives in a ViewStub, so its buttons exist only after inflate; the lookups
    // below depend on this running first.
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);

      final View controlsView = controlsStub.inflate();
      if (controlsView == null)
        controlsStub.setVisibility(View.GONE);
    }

    // These buttons stay cached across the activity's life; updatePlayPauseButtons switches their
    // visibility.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
      shuffleIndicator.setOnClickListener(this);

    final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      repeatIndicator.setOnClickListener(this);

    // setHasFixedSize tells the list that its own size does not depend on the adapter's contents,
    // so data changes skip a full relayout.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Only resolved once, since themeId stays -1 until set here.
    if (themeId == -1)
      themeId = AppTheme.getThemeId(this);

    boolean trackInfoActive;
    // Restores the track-info state; a saved pendingItem means a fetch was under way, which also
    // counts as the info being active for the load-age choice below.
    if (savedInstanceState != null) {
      trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoActive;
      // The last failed stream URI is restored so it is still skipped after recreation.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // getParcelable returns null when no fetch was saved, leaving trackInfoActive as saved.
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        trackInfoActive = true;

      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // The saved status text is put back on screen at once, before the service reconnects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      // These three values restore the refresh-menu state, so onCreateOptionsMenu shows the right
      // entry and progress after rotation.
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else
      trackInfoActive = false;

    final Intent intent = getIntent();
    // Intent extras are read only on a fresh start; after recreation the auto-play was already
    // handled.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Cleared on every create, so only an explicit auto-play track triggers playback.
    autoPlayPending = false;

    // Only when the manager is idle does this activity start a load; otherwise it waits for the
    // broadcasts from the work already running, which PlaylistManagerReceiver picks up after
    // onStart registers it.
    if (!Audio460804_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
              Playlist.isExpandable(this, R.array.Audio460804_track_types, R.array.Audio460804_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;

        // The max age is 86400000 ms (one day) normally, and 0 when the info dialog was showing or
        // being fetched; the manager then decides whether the saved file is fresh enough.
        final long age = ((!showingTrackInfo) && (!trackInfoActive) ? 86400000L : 0L);
        loadPlaylist(age);
      } else {
        // A non-expandable list is built from the four resource arrays right here with the saved
        // shuffle and repeat modes, and shown at once.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460804/playlist_222";
        final Playlist.PlaylistExpander resourceExpander =
            expander.addTracks(this, R.array.Audio460804_track_files, R.array.Audio460804_track_titles,
                                   R.array.Audio460804_track_descriptions, R.array.Audio460804_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();

        refreshList();
      }
    } else {
      // On a fresh start while the manager is busy, expandability is still worked out so the
      // refresh entry appears; after recreation the bundle already supplied both flags.
      if (savedInstanceState == null) {
        playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio460804_track_types, R.array.Audio460804_track_files);
        refreshNeeded = playlistExpandable;
      }

      // An expansion already running gets its progress indicator, deferred through progressActive
      // if the menu is not built yet.
      if (Audio460804_PlaylistManager.isExpanding(this))
        toggleRefreshProgress();
    }

    // Volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The rotation at creation time is stored in lastRotation.
    final Display windowDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (windowDisplay != null)
      lastRotation = windowDisplay.getRotation();

    // -1 takes the foreground colour from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    // handles events from SetRingtoneService
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's results: a loaded or expanded list replaces the activity's and is pushed
   * to the player, a not-loaded answer starts an expansion from resources, and an expansion error
   * stops the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    // handles events from calls to PlaylistManager
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      // The player is checked against the old list before it is replaced; computed afterwards, the
      // comparison would be made against the new list.
      if ("com.mivorio.dev717264.app887919.Audio460804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // A player with no playlist also counts as holding ours, so it is given the loaded list
        // too.
        final boolean playerHasOurList =
                ((audioService != null) &&
                 ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

        // Modes come from the saved preferences and override those stored in the loaded file, so
        // the user's latest choice survives a reload.
        final RepeatMode repeatMode = getRepeatMode();
        final ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio460804_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncServicePlaylist carries the player's current track into the new list before the
          // adapter draws it.
          syncServicePlaylist(playlist);

          refreshList();

          updateIndicators();

          // The list is written back right away with the current modes.
          savePlaylist();

          // Installed again only when the player held our list or none, so a list from another
          // screen keeps playing undisturbed.
          if (playerHasOurList) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlaybackUi();

          // After the reload the paused blink is resumed, as in the player connection callback.
          if ((audioService != null) && isPlayingOurPlaylist() &&
              (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }

      } else if ("com.mivorio.dev717264.app887919.Audio460804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No usable saved file, so the list is rebuilt from the resource arrays.
        expandPlaylist();

      } else if ("com.mivorio.dev717264.app887919.Audio460804.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        final boolean playerHasOurList =
                ((audioService != null) &&
                 ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

        final RepeatMode repeatMode = getRepeatMode();
        final ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio460804_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          updateIndicators();

          // Unlike the loaded case there is no save here, because the expand request already asked
          // the manager to save after expanding.
          if (playerHasOurList) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Stopped whether or not a list arrived, so the indicator never stays on after the
        // expansion ends.
        stopRefreshProgress();

      } else if ("com.mivorio.dev717264.app887919.Audio460804.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.mivorio.dev717264.app887919.Audio460804.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String status =
                intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws if the status extra names no PlaylistStatus constant; only
          // ERROR_EXPANDING has an effect.
          final PlaylistStatus value = PlaylistStatus.valueOf(status);
          switch (value) {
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

  /**
   * Gives the player the new list while keeping its place. If the player's list differs from ours
   * but is the same logical list, the player's current item is located in the new list and made
   * current there; if it is a different list, the method returns without touching the player.
   */
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Note the first comparison uses the activity's playlist field, while the second uses the
        // argument.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;

          // keep the track the player is on selected in the new playlist
          int index = servicePlaylist.getCurrentIndex();
          // The player's own index is trusted only when it still points at the item being played.
          // For example, index 3 holding item X while X plays keeps index 3; otherwise X is
          // searched for by identity, then by URI.
          if ((index == -1) ||
              !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            } else
              index = -1;
          }

          // An index that was not found (-1) or is out of range leaves the new list's current
          // index unchanged.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The player state is copied so the adapter and saved state show playing or paused
        // correctly.
        newPlaylist.playerState = audioService.getState();
      }
      // Reached also when the player had no list at all, in which case the new list is simply
      // installed.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Starts an EXPAND request: seeds the manager's static current playlist from an expander with
   * the list's name, source, modes and owner, passes the ids of the four resource arrays and the
   * file name, and shows refresh progress until the EXPANDED or ERROR broadcast arrives.
   */
  private void expandPlaylist() {
    final Intent expandIntent =
        new Intent("com.mivorio.dev717264.app887919.Audio460804.PlaylistManager.action.EXPAND", null,
               getApplicationContext(), Audio460804_PlaylistManager.class);

    // The application context used for the intent is independent of this activity's lifetime.
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio460804/playlist_222";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // Set before startService so the manager finds the seed when it handles the intent.
    Audio460804_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                          R.array.Audio460804_track_files);
    expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                          R.array.Audio460804_track_titles);
    expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                          R.array.Audio460804_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                          R.array.Audio460804_track_types);
    expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                          "Audio460804_playlist.json");
    // With this flag the manager saves the result itself, which is why the EXPANDED handler does
    // not call savePlaylist.
    expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);
    // Deferred through progressActive if the menu item is not there yet.
    toggleRefreshProgress();
  }

  /**
   * Puts the current playlist into the adapter (creating it on first use), restores the scroll
   * position and, when the service is connected, runs pending auto-play under the same rule as the
   * connection callback.
   */
  private void refreshList() {
    if (recyclerView == null)
      return;

    // The adapter is created once with this activity as its row, menu and click listener and
    // reused afterwards, so later calls only swap the playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460804));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    restoreListPosition();

    // Without a connected service the auto-play request waits for the connection callback.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        final Playlist playerPlaylist = audioService.getPlaylist();
        final boolean isOurs = playlist.isSamePlaylist(playerPlaylist);
        // Plays only into a stopped player, or one paused on a different list, so a list the user
        // left paused here is not restarted.
        if (audioService.isStopped() || (audioService.isPaused() && !isOurs)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        final Playlist playerPlaylist = audioService.getPlaylist();
        final boolean isOurs = playlist.isSamePlaylist(playerPlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !isOurs)) {
          playTrack(0);
        }
      } else
        return;

      // Reached after either auto-play branch, so the pending flag is cleared once an attempt was
      // made.
      autoPlayPending = false;
    }
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * The item id carries the row position and the group id the action, as set up in
   * onCreateItemContextMenu; an id of -1 skips all actions and the superclass decides.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final int position = item.getItemId();
    boolean handled = (position != -1);

    if (handled) {
      handled = true;

      final int groupId = item.getGroupId();
      switch (groupId) {

        // track info
        case 6:
          if (playlist != null) {
            final AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
              // pendingItem must be set before showDialog, because onPrepareDialog for this dialog
              // reads it to start the metadata query.
              pendingItem = trackItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        // share
        case 4:
          if (shareMenuEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              final AudioItem shuffledItem = playlist.getItem(position);
              if (shuffledItem != null) {
                String shareText = buildNowPlayingText(shuffledItem);
                // The fallback names the app when the built text is empty.
                if (shareText.length() == 0)
                  shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(Audio460804.this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Audio460804.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null)
              startActivity(shareIntent);
          }
          break;


        // set as ringtone
        case 1:
          // On API 23 and later the app must be allowed to change system settings before the
          // storage step; otherwise the settings screen is offered first.
          if (ringtoneEnabled) {
            if (canWriteSettings())
              requestRingtonePermission(REQUEST_RINGTONE, position);
            else
              requestWriteSettingsPermission(REQUEST_RINGTONE, position);
          }
          break;

        // set as notification sound
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings())
              requestRingtonePermission(REQUEST_NOTIFICATION, position);
            else
              requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
          }
          break;

        // set as alarm sound
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings())
              requestRingtonePermission(REQUEST_ALARM, position);
            else
              requestWriteSettingsPermission(REQUEST_ALARM, position);
          }
          break;

        // play
        case 14:
        case 15:
          playTrack(position);
          getAnalyticsEvent();
          getString(R.string.Audio460804_activity_title);
          break;

        // pause
        case 16:
          // Pause and stop act only when the row is the player's current track in our list, so a
          // menu on another row cannot stop unrelated playback.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;

        // stop
        case 17:
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;

        // stop and seek to the start
        case 18:
          if (audioService != null && playlist != null) {
            boolean mayCacheChange = false;
            // For the player's current track the player seeks to 0 and the cached size is reset;
            // for another row only the cached size is reset. Either way the rows are redrawn,
            // since cache state feeds their display.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              mayCacheChange = true;
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null)
                cacheService.setItemSize(playlist.getUri(position), 0);
            } else if (cacheService != null) {
              // Without a cache service nothing changes, so the redraw below is skipped.
              mayCacheChange = true;
              cacheService.setItemSize(playlist.getUri(position), 0);
            }

            if (mayCacheChange) {
              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;

        // cancel download
        case 13:
          if (playlist != null && cacheService != null) {
            final AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null)
              cacheService.cancelDownload(trackItem.uri);
          }
          break;

        // queue download
        case 12:
          if (playlist != null) {
            final AudioItem trackItem = playlist.getItem(position);
            // Only downloadable, non-live items can be queued; the bound service is used directly,
            // otherwise the cache service is started with a DOWNLOAD intent with AUTOPLAY false.
            if (trackItem != null && (trackItem.isDownloadable()) && !trackItem.type.isLiveStream()) {
              // Starting the service by intent works even when the binding has not completed yet.
              if (cacheService != null) {
                cacheService.queueDownload(trackItem.uri);
              } else {
                final Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                                   null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;

        // download and play
        case 11:
          if (playlist != null) {
            final AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null && (trackItem.isDownloadable()) && !trackItem.type.isLiveStream()) {
              // PendingIntents that differ only in extras are treated as the same, so fresh
              // request codes keep this play request and the load request from reusing an earlier
              // PendingIntent's extras.
              final int requestCode = IdGenerator.next();

              final Playlist currentPlaylist = playlist;
              final String autoplayTitle = trackItem.title;

              final Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this,
                                                   AudioService.class);
              playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
              // The play intent names the track, playlist id, manager prefix and title, so it can
              // start the right track once the download finishes, even without this activity.
              playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

              if (currentPlaylist != null)
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);

              playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                  Audio460804_PlaylistManager.getPrefix());

              if (autoplayTitle != null && !autoplayTitle.isEmpty())
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", autoplayTitle);

              // A PendingIntent for reloading the saved playlist file travels inside the play
              // intent under PLAYLIST_LOAD_INTENT.
              final Intent loadPlaylistIntent =
                  Audio460804_PlaylistManager.newLoadIntent(this, "Audio460804_playlist.json");
              playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

              // Fired by the cache service after the download, with autoplay set; a null result
              // shows an error toast instead.
              final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoplayIntent != null) {
                // Same choice as in queue download: call the bound service, or start it with a
                // DOWNLOAD intent carrying the autoplay PendingIntent.
                if (cacheService != null) {
                  cacheService.download(trackItem.uri, false, true, autoplayIntent);
                } else {
                  final Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                                     null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                  downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(downloadIntent);
                }
                getAnalyticsEvent();
                getString(R.string.Audio460804_activity_title);
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;


        // delete download
        case 19:
          if (playlist != null) {
            final AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
              if (cacheService != null) {
                cacheService.deleteCache(trackItem.uri);
              } else {
                final Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                                 null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                startService(deleteIntent);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
    }
    // Only reached with a valid id, so this returns true for every handled group.
    return handled || super.onContextItemSelected(item);
  }

  /**
   * The info dialog inflates a fresh view kept in trackInfoView and clears showingTrackInfo on OK
   * or cancel; the progress dialog's cancel stops the running info task.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO:
        final LayoutInflater factory = LayoutInflater.from(this);
        // The field keeps the inflated view so onPrepareDialog can fill it and onSaveInstanceState
        // can read its scroll offset.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        final android.support.v7.app.AlertDialog.Builder infoBuilder =
            new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int i) {
                            // Clearing the flag stops the dialog from being rebuilt after
                            // recreation.
                            showingTrackInfo = false;
                          }
                        })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                              }
                            });

        dialog = infoBuilder.create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        final ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;

        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);

        // Cancelling stops the task so it cannot later open the info dialog, and removeDialog
        // drops the cached dialog object.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            // With no task running, the cancel leaves the dialog state alone.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);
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
   * Inflates the menu, pins share as an always-visible action, keeps the refresh entry only for
   * expandable lists and restarts refresh progress if it was requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
      menu.removeItem(R.id.share);

    // refreshItem is captured here so toggleRefreshProgress and stopRefreshProgress can reach its
    // action view.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      // Picks up a progress request made while refreshItem was still null.
      if (progressActive)
        toggleRefreshProgress();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base class's createOptionsMenu finishes the menu with the same inflater.
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Cancels the info task and drops the service reference, so late callbacks find nothing to act
   * on; the timer is stopped so it cannot touch the label after the activity is gone.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    super.onDestroy();
  }

  /**
   * Runs every time showDialog is called. For the info dialog it shows each section only when its
   * text is non-empty; for the progress dialog it starts the matching metadata task, or removes
   * the dialog when there is nothing to fetch.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Only filled while the dialog is meant to be showing and its view exists.
        if (showingTrackInfo && (trackInfoView != null)) {
          final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText
                .setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
          }

          // heading and line are reused for each section: artist, album, year, stream info,
          // description.
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackArtist != null) && (trackArtist.length() > 0)) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);

            if (artistText != null) {
              artistText.setText(trackArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);

            if (artistText != null)
              artistText.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);

            if (albumText != null) {
              albumText.setText(trackAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);

            if (albumText != null)
              albumText.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackYear != null) && (trackYear.length() > 0)) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);

            if (yearText != null) {
              yearText.setText(trackYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);

            if (yearText != null)
              yearText.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);

            if (shoutcastText != null) {
              shoutcastText.setText(trackShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);

            if (shoutcastText != null)
              shoutcastText.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          final TextView descriptionText =
              (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackDescription != null) && (trackDescription.length() > 0)) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);

            if (descriptionText != null) {
              descriptionText.setText(trackDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the text is laid out; scrolling at once
              // would hit a view not yet measured.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, scrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);

            if (descriptionText != null)
              descriptionText.setVisibility(View.GONE);
          }
        }
        break;
      }

      case DIALOG_GETTING_TRACK_INFO:
        // The local copy is what the listeners capture, so clearing the field later does not
        // change which item their callbacks report.
        final AudioItem pendingItem = this.pendingItem;
        // With nothing to fetch, as after a restore without a saved item, the dialog is removed on
        // the next message-loop turn.
        if (pendingItem == null) {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        } else if (pendingItem.type.isLiveStream()) {

          // this is a live item, check if we have previously failed
          if (isNewBadHtml(pendingItem.uri)) {
            // The field is reassigned so onSaveInstanceState keeps the item while the task runs.
            this.pendingItem = pendingItem;
            final TrackInfoTask.Listener streamUpdater = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(final TrackMetadata metadata) {
                // An empty result marks the stream as failed, so opening its info again shows
                // empty info without a new query.
                if (metadata == TrackMetadata.empty()) {
                  // remember the failed stream so it isn't queried again
                  lastBadHtml = pendingItem.uri;
                  showTrackInfo(pendingItem, TrackMetadata.empty());
                  return;
                }
                showTrackInfo(pendingItem, metadata);
              }
            };
            // infoTask is set before execute so a cancel from the progress dialog can reach it.
            final StreamInfoTask task = new StreamInfoTask(streamUpdater);
            infoTask = task;
            task.execute(new String[]{pendingItem.uri});
          } else
            // this item failed before, don't reload
            showTrackInfo(pendingItem, TrackMetadata.empty());
        } else {
          this.pendingItem = pendingItem;
          final TrackInfoTask.Listener updater = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(final TrackMetadata metadata) {
              if (metadata == TrackMetadata.empty()) {
                showTrackInfo(pendingItem, TrackMetadata.empty());
                return;
              }
              showTrackInfo(pendingItem, metadata);
            }
          };

          // Assets are read locally through a file descriptor; other items are queried remotely by
          // URI.
          if (pendingItem.isAsset()) {
            final AssetInfoTask task = new AssetInfoTask(updater);
            infoTask = task;
            try {
              String uri = pendingItem.uri;

              // The asset path is folder plus "/" plus URI; for example folder
              // "Audio460804/playlist_222" and URI "a.mp3" give "Audio460804/playlist_222/a.mp3",
              // while a null or empty folder leaves the URI alone.
              final String folder = playlist != null ? playlist.folder : "Audio460804/playlist_222";
              if ((folder != null) && !"".equals(folder))
                uri = folder + "/" + uri;

              // openFd throws IOException for a missing file, which the catch below turns into
              // empty info.
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
            } catch (IOException e) {
              e.printStackTrace();

              // file not found/can't be opened
              infoTask = null;
              // Both fields are cleared first; the posted call still has the local item, so it can
              // show empty info for it.
              this.pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(pendingItem, TrackMetadata.empty());
                  }
                });
              }
            }
          } else {
            // Same listener as for assets; the remote task gets the URI.
            final RemoteInfoTask task = new RemoteInfoTask(updater);
            infoTask = task;
            task.execute(new String[]{pendingItem.uri});
          }
        }

        break;
    }
  }

  /**
   * A null URI counts as not new, so such a live item goes straight to empty info.
   */
  private boolean isNewBadHtml(final String newHtml) {
    return newHtml != null && !newHtml.equals(lastBadHtml);
  }

  /**
   * Handles the options menu; the shuffle entries return false after changing the mode, so the
   * superclass also sees them, and the repeat entries count as handled only when a playlist
   * exists.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getAnalyticsEvent();
        getString(R.string.Audio460804_activity_title);
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      // Changes from the menu pass a null message, so no toast appears.
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.repeat_mode_off:
        // Without a playlist the repeat choice is ignored and left to the superclass.
        handled = (playlist != null);
        if (handled)
          setRepeatMode(RepeatMode.OFF, null);
        break;

      case R.id.repeat_mode_all:
        handled = (playlist != null);
        if (handled)
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        break;

      case R.id.repeat_mode_single:
        handled = (playlist != null);
        if (handled)
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        break;

      case R.id.share:
        // The text comes from the player's now-playing text when prepared, plus the URL for remote
        // items; otherwise from the list's current item; otherwise it names the app.
        String shareText = "";
        if ((audioService != null) && audioService.isPrepared()) {
          String nowPlaying = audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
              !nowPlaying.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
            shareText = nowPlaying;
          }

          final AudioItem item2 = audioService.getCurrentItem();
          // Remote items add their URL after a space, or alone when there was no now-playing text.
          if ((item2 != null) && item2.isRemote()) {
            String url = item2.uri;

            if (shareText.length() > 0)
              shareText += " ";

            shareText += url;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }

        // Reached when the player text was empty or "no track" and the item was not remote.
        if (shareText.length() == 0)
          shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        startActivity(shareIntent);
        break;

      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Checks the submenu entries matching the current shuffle and repeat modes each time the menu is
   * shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      final SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        // Any mode other than SEQUENTIAL checks the "on" entry.
        final MenuItem modeItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                                                   ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (modeItem != null)
          modeItem.setChecked(true);
      }
    }

    final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      final SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        // ONE_TRACK and ALL_TRACKS map to their entries; anything else checks "off".
        final RepeatMode mode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        final MenuItem modeItem = subMenu.findItem(itemId);
        if (modeItem != null)
          modeItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Saving here means the scroll position survives even when the activity is stopped and destroyed
   * afterwards.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    configRetained = false;
  }

  /**
   * For expandable lists, on return to the screen: EXPANDED status rebuilds from resources again,
   * SAVED reloads the file with a one-day max age, and any other status leaves the list as is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      // The manager's persisted status is read, not a field of this activity.
      final PlaylistStatus status = Audio460804_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks the configuration change so that state can be told apart until the next onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the dialog, refresh-menu and status state that onCreate reads back; the info dialog's
   * scroll offset is read from the live view only while that dialog is showing.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // Otherwise the last known scrollY is not written, and onCreate falls back to 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        scrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", scrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressActive);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the player and cache services, registers the three local receivers and redraws the
   * control bar; until the player connects the bar shows its reset state, and the connection
   * callback redraws it again.
   */
  @Override
  public void onStart() {
    super.onStart();
    // Read into playerType on each start; the bind intent below still passes PLAYER_TYPE 0.
    playerType = PodcastPreferences.getPlayerType(this);

    // bindRequested also blocks a second bind while a bind started by playTrack is still pending.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      final Intent bindIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this,
                                           AudioService.class);
      bindIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
      // Both services are bound together and unbound together in onStop.
      bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // The five player actions share one receiver, which ignores them unless the player holds our
    // list.
    if (audioReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      final IntentFilter filter =
          new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.mivorio.dev717264.app887919.Audio460804.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460804.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460804.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // The seek bar and cached views were nulled in onStop, so this finds them again.
    refreshPlaybackUi();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * task, unbinds both services, unregisters the receivers and drops the cached views.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Skipped while the manager is busy so this save does not run alongside its own write.
    if (playlistExpandable && !Audio460804_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Both connections are unbound under one condition because onStart binds them together.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      unbindService(cacheConnection);
      serviceBound = false;
      bindRequested = false;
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

    // These views are looked up again on the next start.
    titleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The same listener serves both buttons and tells them apart by the which argument; dismissing
   * by back or outside touch goes to onCancel instead.
   */
  private void showConfirmDialog(final String message,
                                 final DialogInterface.OnClickListener action,
                                 final DialogInterface.OnCancelListener onCancel) {
    // The support AlertDialog is created and shown at once; it is not a managed dialog, so it is
    // not restored after recreation.
    final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, action)
        .setNegativeButton(android.R.string.cancel, action)
        .setOnCancelListener(onCancel)
        .create();

    dialog.show();
  }

  /**
   * True only when both exist and the player's list is the same list as ours; most player-driven
   * UI updates depend on it.
   */
  private boolean isPlayingOurPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Asks the cache service for the file path of the key and checks that a file exists there; a
   * null or empty key, or no cache service, gives false.
   */
  private boolean hasCachedFile(final String key) {
    return (cacheService != null) && (key != null) && (key.length() > 0)
           && new File(cacheService.getItemPath(key)).exists();
  }

  /**
   * Also finds the seek bar if onStop cleared it.
   */
  private void resetProgress() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Empty or null messages show nothing.
   */
  private void showToast(final String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null) {
        toast.setText(message);
        toast.show();

      }
    }
  }

  /**
   * Shows pause only while the player is playing our list and play otherwise; for example, if
   * another screen's list is playing, this screen shows play.
   */
  private void updatePlayPauseButtons(final boolean isPlaying) {
    final boolean buttonShown = isPlaying && isPlayingOurPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setVisibility(buttonShown ? View.GONE : View.VISIBLE);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(buttonShown ? View.VISIBLE : View.GONE);
  }

  /**
   * Dispatches the control bar: play hands our list to the player at the current index; previous
   * and next go to the player when it holds our list and otherwise just move our current index;
   * the indicators cycle the modes.
   */
  @Override
  public void onClick(final View v) {
    if (v != null) {
      switch (v.getId()) {
        case R.id.play:
          // The current index becomes TRACK_INDEX, 0 without a playlist.
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

            startService(playIntent);

            getAnalyticsEvent();
            getString(R.string.Audio460804_activity_title);
          }
          break;

        case R.id.pause:
          if (audioService != null) {
            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;

        case R.id.stop:
          if (audioService != null) {
            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;

        // The player handles previous and next itself when it holds our list; otherwise only the
        // local selection moves and the rows are redrawn.
        case R.id.prev:
          // if currently playing our playlist, start service
          if (isPlayingOurPlaylist()) {
            final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(prevIntent);
          } else if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else
            Toast.makeText(Audio460804.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          break;

        case R.id.next:
          // if currently playing our playlist, start service
          if (isPlayingOurPlaylist()) {
            final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(nextIntent);
          } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else
            Toast.makeText(Audio460804.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          break;

        // Shuffle toggles between the two modes and announces the new state with a toast.
        case R.id.indicator_shuffle: {
          final ShuffleMode mode = getShuffleMode();
          if (mode == ShuffleMode.SEQUENTIAL)
            setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          else
            setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast at each step.
        case R.id.indicator_repeat: {
          final RepeatMode mode = getRepeatMode();
          switch (mode) {
            case OFF:
              setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
        }
        break;
      }
    }
  }

  /**
   * Background pass run after the cache service connects: it walks the playlist, clears download
   * flags whose files are missing, reposts queued downloads, moves stale playing states to STOPPED
   * and marks the player's current item, returning whether any row needs redrawing.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set before execute by the cache connection; the task reads this activity's fields directly.
     */
    Audio460804 activity;

    @Override
    protected final Object doInBackground(final Object[] urlsArray) {
      boolean needRefresh = false;

      if ((activity.playlist != null) && (activity.cacheService != null)) {
        // autoClear from isCacheEnabled and retryOnResume from isAutoDownloadEnabled; when
        // autoClear is false no file counts as present, so every downloaded entry is reset.
        final boolean autoClear = CacheSettings.isCacheEnabled();
        final boolean retryOnResume = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          final boolean isPlayerForOurList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // AudioItem.empty() stands in when the player holds another list, so no playlist item is
          // treated as the player's current one.
          final AudioItem currentPlayerItem = (isPlayerForOurList ?
                  activity.audioService.getCurrentItem() : AudioItem.empty());

          final int trackCount = activity.playlist.size();
          // isCancelled() is checked on every item so onStop's cancel stops the walk early.
          for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              final boolean isCurrentPlayerItem = item.isSameAs(currentPlayerItem);

              // if the item is in the cache...
              if (activity.cacheService.hasCacheItem(uri)) {
                // The cache record is fetched once and its state is read below after any status
                // changes above.
                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                // if pinned, check if file still exists, if not reset it
                if (cacheItem.downloaded) {
                  // A pinned entry keeps its flag only when caching is enabled and its file
                  // exists.
                  final boolean fileExists = autoClear && activity.hasCachedFile(cacheItem.fileName);
                  if (!fileExists) {
                    activity.cacheService.setItemDownloaded(uri, false);
                    needRefresh = true;
                  }
                }

                // otherwise if downloaded, keep it if the file is there, else reset it
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED entry with its file is flagged as downloaded; without it the
                  // state returns to NONE, and either way the rows are redrawn.
                  final boolean hasFile = autoClear && activity.hasCachedFile(cacheItem.fileName);
                  if (hasFile)
                    activity.cacheService.setItemDownloaded(uri, true);
                  else
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  needRefresh = true;
                }

                final CacheItem.CacheState cacheState = cacheItem.state;
                // Queued downloads are reposted only with auto-download on, and only for
                // downloadable, non-live items, as in the queue action.
                if (retryOnResume && (cacheState == CacheItem.CacheState.QUEUED)) {
                  // attempt to restart any queued downloads
                  if (item.isDownloadable() && !item.type.isLiveStream())
                    activity.cacheService.queueDownload(item.uri);
                }

                // items still flagged as 'playing' that aren't playing are set to 'stopped'
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                         (!isPlayerForOurList || !isCurrentPlayerItem)) {
                  // A row still marked PLAYING or STREAMING that the player is not on for this
                  // list is set to STOPPED.
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  needRefresh = true;
                }
              }

              // if the current item in our playlist is playing, update its state
              //
              if (isPlayerForOurList && isCurrentPlayerItem) {

                // Streaming and playing are told apart so the row can show which; a paused player
                // marks PAUSED, and any other player state leaves the entry as is.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming())
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  else
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  needRefresh = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  needRefresh = true;
                }
              }
            }
          }
        } else {
          // Without a connected player only the file-existence checks apply; no play states are
          // changed.
          final int trackCount = activity.playlist.size();
          for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              if (activity.cacheService.hasCacheItem(uri)) {
                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                if (cacheItem.downloaded) {
                  final boolean fileExists = autoClear && activity.hasCachedFile(cacheItem.fileName);
                  if (!fileExists) {
                    activity.cacheService.setItemDownloaded(uri, false);
                    needRefresh = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  final boolean hasFile = autoClear && activity.hasCachedFile(cacheItem.fileName);
                  if (hasFile)
                    activity.cacheService.setItemDownloaded(uri, true);
                  else
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  needRefresh = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        final AudioCacheService cacheService = activity.cacheService;
      }

      return needRefresh;
    }

    /**
     * Redraws only when something changed and the task was not cancelled, since a cancelled task
     * may belong to a stopped activity.
     */
    @Override
    protected final void onPostExecute(final Object result) {
      final Boolean needRefresh = (Boolean) result;
      if (!isCancelled() && needRefresh && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    // handles events from AudioCache
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Ignores every player broadcast unless the player holds our list, then maps state changes to
   * the buttons, blink and progress, follows position and text updates, and shows error messages
   * in the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    // handles events from AudioService
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (!isPlayingOurPlaylist())
        return;

      if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
        String stateBits = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
        intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

        // The state arrives as an enum name; valueOf throws on a null or unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateBits);

        switch (state) {
          // A pause keeps the position on screen and starts the label flashing.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null)
              blinkTimer.start();
            break;

          // A track being prepared resets the progress and shows pause right away, before playback
          // actually starts.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());

            updatePlayPauseButtons(true);
            resetBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;

          // The full refresh sets the seek range and starts the progress updater now that a
          // duration is known.
          case Playing:
            refreshPlaybackUi();

            updatePlayPauseButtons(true);

            resetBlink();

            break;

          // A stop blanks the title unless it already says "no track", which is kept as is.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);

            resetBlink();
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

          default:
            break;
        }

        // Rows are redrawn after every state change so their play markers follow the player.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();

      } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra defaults to 0 when missing.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
        // Empty text becomes "no track"; while the player is stopped, other text is blanked unless
        // the title already reads "no track", matching the Stopped handling.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                   (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
        // Only a non-null message replaces the title; the next state change or text update
        // overwrites it.
        String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");

        if (message != null)
          setTrackTitle(message);
      }
    }
  }

}
