/*
 * Shows a playlist of bundled audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService for downloads. The playlist is either built at once from
 * four resource arrays or requested from Audio460679_PlaylistManager through LOAD and EXPAND
 * intents; the manager answers with local broadcasts that PlaylistManagerReceiver handles by
 * swapping in the result and lining it up with the service. AudioServiceReceiver and the
 * progressUpdater runnable keep the seek bar, times, title and play/pause buttons in step with the
 * service, but only while the service holds the playlist shown here. Shuffle and repeat choices
 * are stored in SharedPreferences and win over the values held by the playlist or the service.
 * Services are bound and receivers registered in onStart, then released in onStop. Row context
 * menus set tracks as ringtones after permission checks, share text, show track info through
 * managed dialogs and async tasks, and send cache commands.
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

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu callback. Most of its state sits in fields declared between the methods that use
 * them.
 */
public class Audio460679 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

  /**
   * -1 means not yet resolved. onCreate fills it from AppTheme, and the share actions use it to
   * look up the app name when they have no title text.
   */
  int themeId = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * A value of -1 for either argument means "keep what is there". The background is applied only
   * when one is given. The player color goes to applyThemeColors, which resolves -1 from the
   * toolbar theme.
   */
  @Override
  protected final void applyColors(int controlsBackgroundColor, int playerColor) {
    if (controlsBackgroundColor != -1) {
      this.controlsBackgroundColor = controlsBackgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(this.controlsBackgroundColor);
    }

    applyThemeColors(playerColor);
  }

  /**
   * With -1 the accent comes from the text color of the toolbar_theme attribute. If that attribute
   * is missing (id 0), accentColor keeps its previous value. The method then tints transport
   * icons, title and times in the accent color and the shuffle and repeat icons in the inactive
   * color. updateShuffleIcon and updateRepeatIcon later re-tint those two per mode.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (attr != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
        this.accentColor = color;
      }
    } else {
      this.accentColor = color;
    }

    // inactiveColor starts equal to the accent. Without a toolbar theme, the on and off states of
    // shuffle and repeat therefore get the same color and differ only by drawable, where they have
    // one.
    inactiveColor = accentColor;
    int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (attr != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), accentColor);
    }

    // Every lookup is null-checked because these views come from the music_controls ViewStub
    // inflated in onCreate, and a layout may lack some of them.
    ImageView playIcon = ((ImageView) findViewById(R.id.play));
    if (playIcon != null)
      playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseIcon = ((ImageView) findViewById(R.id.pause));
    if (pauseIcon != null)
      pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    TextView titleLabel = (TextView) findViewById(R.id.track_title);
    if (titleLabel != null)
      titleLabel.setTextColor(accentColor);

    TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
    if (currentTimeLabel != null)
      currentTimeLabel.setTextColor(accentColor);

    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null)
      prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null)
      nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
      shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
      repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
    if (totalTimeLabel != null)
      totalTimeLabel.setTextColor(accentColor);
  }

  /**
   * Reads the list from the activity_000_classes string array resource.
   */
  @Override
  public final String[] getActivityClasses() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Defers to the shared static AdGate, queried with the key "none".
   */
  @Override
  protected final boolean shouldShowAds() { return Audio460679.adController.isAllowed(this, "none"); }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio460679_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Empty override that does not call the superclass, so the user-leave hint runs no code in this
   * activity.
   */
  @Override
  protected void onUserLeaveHint() {}

  /**
   * Reloads the superclass ads first, then puts a banner into contentAdLayout, the same container
   * onCreate fills.
   */
  @Override
  public final void reloadAds() {
    super.reloadAds();

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Static, so every instance of this activity shares one gate.
   */
  private static MivorioActivity.AdGate adController = new MivorioActivity.AdGate();

  private static boolean isFirstLaunch = true;

  /**
   * Both fields are set only by cacheConnection. cacheService stays null until the cache service
   * binds, and the context-menu handlers fall back to startService intents while it is null.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;

  /**
   * Always yields "audio_event", the lower-cased type name with a suffix.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is being removed, is
   * ignored. Any other position goes to playTrack.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0)
      return;
    playTrack(position);

    getEventName();
    getString(R.string.Audio460679_activity_title);
  }

  /**
   * Dispatches on the id of the clicked view. Every branch needs the bound audioService or the
   * local playlist, and quietly does nothing or shows a toast when they are missing.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play hands the local playlist to the service before asking it to play, so the service
      // starts from this screen's list even if it last held another one.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Uses the playlist's current index, so play resumes the highlighted row. With no
          // playlist, index 0 is sent.
          int selectedIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", selectedIndex);
          intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getString(R.string.Audio460679_activity_title);
        }
      }
      else if (id == R.id.pause) {
        // Pause and stop go to the service as start intents carrying the service's own action
        // names, and do nothing before the service is bound.
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // When the service is playing this playlist, the service moves to the previous track.
        // Otherwise only the local cursor moves and the rows are redrawn to show the new current
        // row. With no playlist at all, a toast is shown.
        if (isPlayingPlaylist() ) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if ((Playlist.ShuffleMode.SEQUENTIAL == shuffleMode))
          applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Each step also saves the mode and
        // shows a toast through applyRepeatMode.
        Playlist.RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode) {
          case OFF:
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean activityRetained;
  private LocalBroadcastManager broadcastManager;
  /**
   * Content view of the track-info dialog. It is inflated in onCreateDialog, filled in
   * onPrepareDialog, and read for its scroll offset in onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * These fields are the track-info dialog's content. They are written to the saved-state bundle
   * and restored in onCreate, so an open dialog shows the same text after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem; // used to store track while getting info
  /**
   * The fetch that is currently running. Cancelling the wait dialog and onDestroy both cancel it
   * and set it to null.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared against a track uri by isNewBadHtml. It is restored from and saved to the bundle
   * under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Set when the track list has to be expanded by the playlist manager rather than built directly.
   * It decides whether onStop saves and onRestart reloads or re-expands.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 is played once both the playlist and the service are available.
   * refreshPlaylistView and the service connection clear it after acting on it.
   */
  private boolean autoPlayPending;

  /**
   * Receives the playlist manager's local broadcasts. LOADED and EXPANDED install the manager's
   * playlist, NOT_LOADED falls back to expanding, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced. It is true when the service has no
        // playlist or holds the one this screen showed; after the swap the comparison would be
        // against the new list.
        boolean playMediaPlayer = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // Honor the Repeat Mode and Shuffle Mode that may have been updated since
        // the expanded/loaded playlist was assigned to the (Media) playlist

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager passes its result through this static slot, not through the broadcast
        // intent. A null slot leaves the current playlist untouched.
        Playlist loadedPlaylist = Audio460679_PlaylistManager.getLoadedPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Syncing comes before the list redraw so the new playlist's current index already
          // points at the track the service is playing when the rows are bound.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          // A loaded playlist is saved back so the modes just applied are written to the file. The
          // EXPANDED branch skips this because expandPlaylist asks the manager to save after
          // expanding.
          savePlaylist();
          if (playMediaPlayer) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          // A paused service on this playlist makes the current-time label blink, the same as
          // after a Paused state broadcast.
          if (audioService != null) {
            if (isPlayingPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                  blinkTimer.start();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // There was no usable saved playlist, so one is rebuilt from the resource arrays. Its
        // result arrives later as PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if ("com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED except for saving and the UI refresh. The spinner is
        // stopped whether or not a playlist was delivered.
        boolean playMediaPlayer = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // Honor the Repeat Mode and Shuffle Mode that may have been updated since
        // the expanded/loaded playlist was assigned to the (Media) playlist

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio460679_PlaylistManager.getLoadedPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          if (playMediaPlayer) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do
      }
      else if ("com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING reacts, by stopping the spinner started in expandPlaylist.
        // Enum.valueOf throws IllegalArgumentException for a status name with no matching
        // constant.
        String statusText = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }
  private PlaylistManagerReceiver playlistReceiver;

  // Hands the newly loaded playlist to the service, keeping the current track when it is the same list
  private void syncServicePlaylist(Playlist playlist) {
    // Callers assign the field before calling, so the parameter and this.playlist are the same
    // list here. Nothing happens until the service is bound.
    if (audioService != null && playlist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        // When the service's list does not match but holds the same tracks, the new list's current
        // index is moved to the track the service is playing. A list with different tracks makes
        // the method return without handing anything to the service.
        if (!currentPlaylist.matches(this.playlist)) {
          if (!currentPlaylist.isSamePlaylist(playlist))
            return;
          // The stored index is trusted only when it is set and points at the item the service
          // reports as current. Otherwise the service's item is searched for in the new list.
          int currentTrackIndex = currentPlaylist.getCurrentIndex();
          if (currentTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null) {
              // The lookup first matches the item itself and then falls back to its uri when that
              // returns -1. With no current item the index becomes -1.
              currentTrackIndex = playlist.indexOf(currentAudioItem);
              if (currentTrackIndex == -1)
                currentTrackIndex = playlist.indexOfUri(currentAudioItem.uri);
            }
            else {
              currentTrackIndex = -1;
            }
          }
          // An index of -1 or one out of range leaves the new list's own current index unchanged.
          if (playlist.isValidIndex(currentTrackIndex))
            playlist.setCurrentIndex(currentTrackIndex);
        }
        // The service's playback state is copied into the list so that saveListPosition later
        // stores it as "playerState".
        playlist.playerState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Asks the manager to write the playlist to the same file name used by the LOAD and EXPAND
   * requests.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.action.SAVE", null, this, Audio460679_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460679_playlist.json");
    // The list goes to the manager through its static slot rather than as an intent extra, and it
    // is placed there before the SAVE request is started.
    Audio460679_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * The refresh action item. It is null before the options menu exists and whenever the menu drops
   * the refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Also means "start the animation once the menu item exists". It is saved as
   * StartProgressWhenActionReady so a rotation during expansion restarts the spinner.
   */
  private boolean refreshAnimating;
  /**
   * Whether the options menu keeps its refresh item. It becomes true only when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;

  // When the menu item is not yet available, the animation is started once the menu is created
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      // Once the action view is expanded nothing is left pending, so the deferred-start flag is
      // cleared.
      refreshAnimating = false;
    }
    else {
      refreshAnimating = true;
    }
  }

  /**
   * The flag is cleared even when there is no menu item, so a later onCreateOptionsMenu does not
   * start a spinner that has already finished.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  /**
   * Context-menu group ids. The SET_AS_* values also serve as permission request codes, which
   * onRequestPermissionsResult switches on.
   */
  private static final int SET_AS_RINGTONE = 1;
  private static final int SET_AS_NOTIFICATION = 2;
  private static final int SET_AS_ALARM = 3;
  private static final int MENU_SHARE = 4;
  private static final int MENU_TRACK_INFO = 6;

  /**
   * Ringtone types passed to SetRingtoneService and getRingtoneTypeLabel. They are separate from
   * the SET_AS_* menu ids; for example SET_AS_ALARM (3) maps to RINGTONE_TYPE_ALARM (4).
   */
  private static final int RINGTONE_TYPE_RINGTONE = 1;
  private static final int RINGTONE_TYPE_NOTIFICATION = 2;
  private static final int RINGTONE_TYPE_ALARM = 4;
  /**
   * Request code for the system write-settings screen. It is kept apart from the 1–3 codes used
   * for the storage permission.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Keeps the transport controls in step with the audio service's local broadcasts.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored while the service is playing a playlist other than this one, so
      // playback started from elsewhere does not move these controls.
      if (!isPlayingPlaylist())
        return;
      if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
        intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state) {
          // The seek bar may have been cleared by onStop, so it is looked up again before being
          // reset. The title is blanked unless it currently shows the no_track placeholder.
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
              setTitleText("");
            break;

          // While a track prepares, the title shows the service's now-playing text and the pause
          // button is shown.
          case Preparing:
            if (audioService != null)
              setTitleText(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;

          // A paused track makes the current-time label blink until stopBlinking runs.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;

          // Playing re-reads duration, position and title through updatePlaybackUi, which also
          // restarts progress polling.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          default:
            break;
        }
        // Rows are redrawn after every state change so per-row playback indicators follow the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
        // Skipped while the seek bar is not cached, for example after onStop until
        // updatePlaybackUi looks it up again.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          String text = TimeFormatter.format(seekPosition);
          setCurrentTimeText(text);
        }
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");

        // A missing or empty text shows the no_track placeholder.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
          // After a stop the title stays blank, matching the Stopped branch, unless it already
          // shows the placeholder.
          if (!statusText.equals(getString(R.string.no_track)))
            nowPlayingText = "";
        }
        setTitleText(nowPlayingText);
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
        // Errors replace the title text. A broadcast without a message is ignored.
        String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }
  private AudioServiceReceiver audioReceiver;

  /**
   * Both ringtone result actions are registered in onStart, but neither triggers any visible
   * reaction here.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  private SetRingtoneReceiver ringtoneReceiver;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * The list shown in the RecyclerView. It is null until it is built in onCreate or delivered by
   * the playlist manager, and manager broadcasts and the service connection can replace it.
   */
  private Playlist playlist;
  /**
   * Set to null when the cache service disconnects.
   */
  private PlaylistLoader trackInfoLoader;
  /**
   * True while the track-info dialog is open. It is saved across recreation, and while it is set
   * onCreate loads the playlist with a maximum age of 0.
   */
  boolean showingTrackInfo;
  private int controlsBackgroundColor;

  /**
   * View references are looked up lazily and cached. onStop clears titleView and seekBar, and
   * playTrack clears titleView, so they are fetched again afterwards.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  /**
   * One toast is reused so quick mode changes replace its text instead of queuing several toasts.
   */
  private Toast volumeToast = null;
  /**
   * Starting colors, used until applyThemeColors runs at the end of onCreate.
   */
  private int accentColor = -536870913;
  private int inactiveColor = -536870913;

  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Runs once the audio service binds. It refreshes the controls, adopts or hands over the
   * playlist, handles pending auto-play and finally shows the stored modes.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder carries a reference to the service, and the service is read from it.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      updatePlaybackUi();

      if ((audioService != null) && isPlayingPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null)
            blinkTimer.start();
        }
      }

      // Reconciling only happens when this screen already has a playlist; otherwise
      // refreshPlaylistView does the same work later.
      if (playlist != null) {
        if (audioService != null) {
          Playlist loadedPlaylist = audioService.getPlaylist();
          // A service with no playlist, or an empty one, gets this screen's list without
          // auto-play.
          if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
          }
          else if (playlist.isSamePlaylist(loadedPlaylist)) {

            // the tracks are identical but metadata may have changed

            playlist = loadedPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The adapter is pointed at the service's copy, so rows read the same object the
            // service updates.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(loadedPlaylist);
            }
          }

          // The track from the launch intent plays only when the service is stopped, or is paused
          // on a different list. For example, AutoPlayTrack=2 while the service is paused on this
          // same list leaves playback alone, and the request is still consumed.
          if (autoPlayTrack >= 0) {
            // The same rule appears in refreshPlaylistView, because either the playlist or the
            // service may become available first.
            if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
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
      }

      // load current modes to show on UI
      updateModeIcons();
    }

    // Only the flag is cleared; audioService keeps its last reference until onDestroy.
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * On binding, the cache service switches to the shared cache file, merges in and removes the
   * file named after this activity, then starts a CacheSyncTask to bring row states up to date.
   * onStop cancels that task.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.switchCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audio460679_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio460679.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      trackInfoLoader = null;
    }
  };

  /**
   * With the service playing this playlist, it enables seeking, sets max and time labels from
   * duration and position, and starts polling while playing. Otherwise it resets every control to
   * the idle, no-track state.
   */
  private void updatePlaybackUi() {
    // Looked up on every call, because onStop clears the cached reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is overwritten only when no title view is cached yet, no text has been set,
          // or the placeholder is showing. Error text or titles set from broadcasts are kept.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
            setTitleText(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          // A position of -1 means the service has none, and it is shown as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            String text = TimeFormatter.format(position);
            setCurrentTimeText(text);
          }
          else {
            seekBar.setProgress(0);

            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else {
            setTotalTimeText("0:00");
          }
          // Starts the polling loop. progressUpdater posts itself again every METERS_PER_SECOND
          // milliseconds for as long as the service is playing.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, Audio460679.METERS_PER_SECOND);
        }
        else {
          seekBar.setProgress(0);
        }

        // A fresh listener is installed on each call. It captures nothing but the activity, so
        // replacing it changes nothing in behavior.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek. The setProgress calls made by broadcasts and polling
            // also reach this listener with fromUser false, so they do not loop back into seekTo.
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist())
                audioService.seekTo(progress);
              String text = TimeFormatter.format(progress);
              setCurrentTimeText(text);
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Button visibility follows the service's playing flag; updatePlayPauseButtons also checks
        // that the list is the same.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        // The seek bar is disabled so the user cannot drag it while another list, or nothing, is
        // playing.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));
        stopBlinking();

        // Rows are redrawn so none keeps showing a playing state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The gate for most UI updates. It is true only when the service is bound, a playlist exists,
   * and the service's playlist is the same list as the one shown.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Both modes come from the getters, so the stored preferences take priority over the playlist's
   * fields.
   */
  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * SEQUENTIAL and any unknown mode reset the shuffle drawable and use the inactive color. SHUFFLE
   * only switches to the accent tint and keeps the current drawable.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The mode is set and the list shuffled on the local playlist, then applied to the copy held by
   * the service. It is saved to preferences and confirmed by a toast when toastText is not empty.
   */
  private void applyPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // When the service's list already has the same order as the freshly shuffled local list, it is
    // not shuffled a second time, so the two stay in the same order.
    Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;

      // check if shuffle order was unchanged
      if (mode == Playlist.ShuffleMode.SHUFFLE &&
              ((playlist == null) || (!currentPlaylist.hasSameOrder(playlist)))) {
        currentPlaylist.shuffle();
      }
    }

    updateShuffleIcon(mode);

    // Saved as the enum name under KEY_PLAYLIST_MODE. readShuffleMode reads it back before any
    // other source. commit writes synchronously.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(Audio460679.KEY_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }

    // Menu callers pass null, so choosing a mode from the options menu shows no toast.
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable and
   * differ only by color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      switch (mode) {
        case OFF:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        // ALL_TRACKS ends up tinted in the accent color, like ONE_TRACK.
        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          repeatIcon.setColorFilter(primaryColor);
          repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

      }
    }
  }

  /**
   * The mode goes straight to the service, then into the local playlist's field, the icon and the
   * preferences under KEY_REPEAT_MODE.
   */
  private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(Audio460679.KEY_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the `which` argument. Back or
   * an outside touch goes to the cancel listener instead.
   */
  private void showOptionDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(text)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Exactly one of the two buttons is visible. The pause button shows only when isPlaying is true
   * and the service is playing this playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = isPlaying && isPlayingPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null) {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Stopping also forces the time label visible, because the blink may have stopped while it was
   * hidden.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns false for a null uri and for a uri equal to lastBadHtml; any other uri is new.
   */
  private boolean isNewBadHtml(String html) {
    // check to avoid pestering user too many times if page failed to retrieve metadata info
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Remembers the requested action (a SET_AS_* id) and the track across the rationale dialog, the
   * system permission prompt and the write-settings screen. -1 means nothing is pending, and every
   * path that ends resets both fields.
   */
  private int pendingRingtoneType = -1;

  private int pendingTrackIndex = -1;

  /**
   * Without storage permission, it shows a rationale dialog or asks directly, using the SET_AS_*
   * type as request code so onRequestPermissionsResult can resume. With permission it maps the
   * type to a RINGTONE_TYPE_* value and calls setTrackAs at once.
   */
  private void setRingtoneWithPermission(int type, int trackIndex) {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog is shown only when the platform says an explanation is due, typically
      // after an earlier refusal.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showOptionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {

                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                      case DialogInterface.BUTTON_POSITIVE:
                        // pendingRingtoneType still holds the type set above, so the request code
                        // matches a case in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Audio460679.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                        break;

                      default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialogInterface) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                  }
                });
      }
      else {
        // The type doubles as the request code. For example, SET_AS_NOTIFICATION (2) comes back to
        // onRequestPermissionsResult as requestCode 2.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    }
    else {
      // Mapping from menu id to ringtone type. For example, SET_AS_ALARM (3) calls setTrackAs with
      // RINGTONE_TYPE_ALARM (4); unknown types do nothing.
      switch (type) {
        case SET_AS_RINGTONE:
          setTrackAs(trackIndex, RINGTONE_TYPE_RINGTONE);
          break;

        case SET_AS_NOTIFICATION:
          setTrackAs(trackIndex, RINGTONE_TYPE_NOTIFICATION);
          break;

        case SET_AS_ALARM:
          setTrackAs(trackIndex, RINGTONE_TYPE_ALARM);
          break;

        default:
          break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The request code is the SET_AS_* value passed to requestPermissions. Only the first result is
   * checked, and an empty result array, as from an interrupted request, counts as a refusal.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case SET_AS_RINGTONE:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAs(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
        }
        break;

      case SET_AS_NOTIFICATION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAs(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
        }
        break;

      case SET_AS_ALARM:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAs(pendingTrackIndex, RINGTONE_TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Pending values are cleared in every case, including codes handed to the superclass, so a
    // stale track index never carries into a later request.
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Explains the need, then opens the system write-settings screen for this package on OK. The
   * answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS.
   */
  private void requestWriteSettingsAndSet(int type, int trackIndex) {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;
    showOptionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package uri makes the settings screen open directly on this app's entry.
              intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;

            default:
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * The result code from the settings screen does not say whether access was granted, so
   * canWriteSettings is checked again instead.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // Resumes at the storage-permission step with the remembered type and track, and only when
        // both are set.
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
          setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
      }
      else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The last text given to setTitleText. It is compared with the no_track string to tell the
   * placeholder from a real title, and saved in the bundle as StatusText.
   */
  private String statusText;
  /**
   * Switches for the context-menu and share-action entries. All start as true, and the menu
   * builders and handlers check them.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Looks the view up lazily. A layout without the view makes this a silent no-op.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * statusText is updated even when the view cannot be found, so the placeholder checks elsewhere
   * still see the latest text.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null)
      titleView.setText(text);
  }

  /**
   * Empty or null text is ignored. Otherwise the shared toast is created on first use and its text
   * replaced.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (volumeToast == null)
        volumeToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (volumeToast != null) {
        volumeToast.setText(text);
        volumeToast.show();
      }
    }
  }

  /**
   * Used as the millisecond delay for postDelayed in updatePlaybackUi and progressUpdater, so the
   * position display refreshes every 1000 ms.
   */
  static final int METERS_PER_SECOND = 1000;

  /**
   * Preference keys in the getPrefs file. Both hold an enum constant's name, which the read
   * methods turn back with valueOf.
   */
  static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
  static final String KEY_REPEAT_MODE = "REPEAT_MODE";  // single track

  /**
   * Each tick flips the current-time label between visible and invisible. The timer is started on
   * Paused and stopped by stopBlinking and onDestroy.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Ticks that arrive before the time label has been looked up are skipped, and blinkVisible
      // is not flipped by them.
      if (currentTimeView != null) {
        currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Builds share text from an item's metadata, wrapped in the listening_to string resource.
   */
  private String buildNowPlayingText(AudioItem audioItem) {

    String titleText = "";

    if (audioItem != null) {
      String trackTitle = audioItem.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // Present fields are joined in album, artist, year order inside parentheses. For example,
        // title "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)".
        if (hasAlbum || hasArtist || hasYear) {
          String text = trackTitle + " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += (", " + artist);
            }
            if (hasYear) {
              text += (", " + year);
            }
          }
          else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += (", " + year);
            }
          }
          else if (hasYear) {
            text += year;
          }
          trackTitle = text + ")";
        }

        // Remote items get their uri appended after a space, so shared text of a streamed track
        // carries its address.
        if (audioItem.isRemote()) {
          if (trackTitle.length() > 0)
            trackTitle += " ";
          trackTitle += audioItem.uri;
        }

        titleText = trackTitle;
      }
      else {
        // An item without a title falls back to its uri alone. An item with neither leaves
        // titleText empty, and that empty text is still passed to the listening_to resource.
        String url = audioItem.uri;
        if (url != null && url.length() > 0)
          titleText = audioItem.uri;
      }
    }

    return getString(R.string.listening_to, titleText);
  }

  /**
   * Visibility to apply on the next blink tick. It is flipped after each tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, and used to post dialog work from the
   * track-info task callbacks.
   */
  private final Handler handler = new Handler();
  /**
   * Track index from the launch intent's AutoPlayTrack extra, read only on first creation. -1
   * means none, and it is consumed once by refreshPlaylistView or the service connection.
   */
  private int autoPlayTrack = -1;
  /**
   * Rotation of the default display, captured in onCreate; -1 until then.
   */
  private int displayRotation = -1;

  /**
   * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved file can
   * be used; the latter triggers expandPlaylist.
   */
  private void requestPlaylistLoad(long maxAgeMillisecs) {
    Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.action.LOAD", null, this, Audio460679_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460679_playlist.json");
    // onCreate passes 0 while track info is shown or being fetched, and a one-day age otherwise;
    // onRestart always passes the one-day age.
    loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(loadIntent);
  }

  /**
   * Places an empty playlist carrying name, modes and owner class in the manager's static slot,
   * then asks the manager to fill it from the four resource arrays. The spinner runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460679_PlaylistManager.class);
    // The application context is used for the intent, while the builder gets the activity.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio460679/playlist_119";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The empty list must be in the static slot before the EXPAND request is started, because the
    // request carries only resource ids and the file name.
    Audio460679_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460679_track_files);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460679_track_titles);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460679_track_descriptions);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460679_track_types);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460679_playlist.json");
    // Asks the manager to save once it has expanded, which is why the EXPANDED branch of the
    // receiver does not call savePlaylist.
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use with this activity as context, click listener and
   * context-menu listener, or gives the existing adapter the new list. It then restores the scroll
   * position and handles pending auto-play.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null)
      return;
    // A null adapter means this is the first playlist shown since the activity was created.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460679));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    // Scroll position comes from the activity's private preferences, saved by saveListPosition on
    // each pause.
    restoreListPosition();
    if (playlist != null && audioService != null) {
      // The requested track plays only when the service is stopped or paused on another list; the
      // request is consumed either way.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else {
        // With no pending auto-play the method returns here, so autoPlayPending is left untouched.
        if (!autoPlayPending)
          return;
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * Marks the row current and, when the adapter has an item at that position and the service is
   * bound, hands the playlist to the service and sends a play intent. The UI refresh waits for the
   * connection callback if the service is not yet bound.
   */
  private void playTrack(int position) {
    // The index is set even without a service, so the row highlight moves anyway.
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the cached view makes updatePlaybackUi treat the title as unset and take the
      // service's now-playing text.
      titleView = null;
      // bindRequested is set before binding so onStart does not bind again and onStop knows to
      // unbind. The connection callback then refreshes the controls.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * A fixed-name private preferences file holding the shuffle and repeat keys. It is separate from
   * getPreferences, which stores list position and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * readRepeatMode falls back to OFF when no value is stored, so the playlist and service are
   * consulted only when the preferences object is null. On a fresh install this gives OFF even if
   * the playlist says ALL_TRACKS.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = readRepeatMode();
    if (mode == null) {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = readShuffleMode();
    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * A stored string that is not a RepeatMode constant name makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.RepeatMode readRepeatMode() {
    SharedPreferences prefs = getPrefs();
    return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode readShuffleMode() {
    SharedPreferences prefs = getPrefs();
    return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls to the index saved by saveListPosition, or to the top (0) when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Stores the first fully visible row, plus the playlist's player state name and current index
   * when a playlist exists, in the activity's private preferences.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      // When no row is fully visible, position 0 is stored instead.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION)
        firstVisible = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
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
   * bindRequested is set when bindService is issued, and serviceBound once the connection arrives.
   * onStop unbinds when either is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * Fills the dialog fields from stream metadata and shows the track-info dialog. Artist, album
   * and year are blanked because the stream path provides none.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
    trackInfoTask = null;
    pendingTrackItem = null; // finished getting track info
    // The dialog work is posted to the handler, so it runs on the thread that created the activity
    // whichever thread invokes the listener.
    if (handler != null)
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);

          // Empty metadata, passed when the uri matched lastBadHtml or an asset could not be
          // opened, leaves only the item title.
          if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title from the stream is placed under the item title after a blank line. For
            // example, "Radio" and "Track A" become "Radio", an empty line, then "Track A".
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // A status of 0 reads as offline and anything else as online. Listener counts and
            // bitrate are formatted through string resources, one per line.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
          }
          else {
            // Without metadata the stream status section stays empty and onPrepareDialog hides it.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // remaining fields will go away if empty
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          // The description comes from the playlist item, whatever the metadata says.
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewBadHtml(item.uri);
        }
      });
  }

  /**
   * A null or empty path is false. Otherwise the path is resolved through the cache service and
   * checked on disk.
   */
  private boolean cachedFileExists(String path) {
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
  }

  /**
   * Inflates the controls, wires the click listeners and list, restores saved state, and then
   * picks how the playlist is obtained. Theme colors are applied last, once every control exists.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio460679_activity_title);

    // The controls arrive through a ViewStub. Its layout is set here, before inflation.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps the id from its own layout instead of taking the
      // stub's id.
      controlsStub.setInflatedId(View.NO_ID);
      // If inflation yields no view, the stub is hidden.
      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(View.GONE);
    }

    // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons only need
    // a listener.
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
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // The list view is used without a null check, so the layout must contain R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once; a later onCreate on the same instance keeps the value.
    if (themeId == -1)
      themeId = AppTheme.getThemeId(this);

    boolean trackInfoPending;
    // Restores dialog text, flags and title. A fetch that was running when the state was saved
    // counts as showing info, so the playlist is then loaded with a maximum age of 0.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      // The key must match the one used in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null)
        trackInfoPending = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // The saved title is shown at once, before the service connects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTitleText(statusText);
      // Restores the deferred spinner start and the refresh-item flag, so onCreateOptionsMenu can
      // rebuild the menu as it was.
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    // The auto-play request is read only on first creation, so recreation after a rotation does
    // not play the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Always cleared here, so only a later assignment can request playing the first track.
    autoPlayPending = false;

    // When the manager is idle this screen decides itself. When it is busy, for example on
    // recreation during an expansion, the screen only waits for its broadcast.
    if (!Audio460679_PlaylistManager.isLoadingOrExpanding(this)) {
      // An expandable list is loaded from the saved file through the manager; otherwise the
      // playlist is built directly from the resource arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio460679_track_types, R.array.Audio460679_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // a saved playlist is reused for a day unless track info is being shown
        requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else {
        // Same name, source, modes and owner as in expandPlaylist, but filled with the tracks at
        // once, so no manager round trip is needed.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio460679/playlist_119";
        Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio460679_track_files,
                R.array.Audio460679_track_titles, R.array.Audio460679_track_descriptions,
                R.array.Audio460679_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        refreshPlaylistView();
      }
    }
    else {
      // The flags are recomputed only on a fresh start; after recreation the bundle has already
      // restored them.
      if (savedInstanceState == null)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio460679_track_types, R.array.Audio460679_track_files);
      // An expansion already in progress gets its spinner back, or it is started once the menu
      // exists.
      if (Audio460679_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The rotation is read through the WindowManager's default display.
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null)
      displayRotation = defaultDisplay.getRotation();

    // -1 lets applyThemeColors take the accent from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Binds both services once, guarded by the bind flags, registers the three local receivers, and
   * refreshes the controls from whatever service is already bound.
   */
  @Override
  public void onStart() {
    super.onStart();

    // Read again on every start so a changed preference takes effect.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to AudioService
    if (!serviceBound && !bindRequested) {
      // Both services are bound under the same guard, which is why onStop unbinds them together.
      bindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Register broadcast receivers

    if (audioReceiver == null) {
      // Receivers are created only when null. onStop sets them to null after unregistering, so
      // each start registers a fresh set.
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
    }

    // Registers for the ringtone result broadcasts.
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }

    // Registers for all five playlist-manager broadcasts, including the save notice that needs no
    // action.
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.broadcast.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }

    // At first start the service is usually not bound yet, so this shows the idle state until the
    // connection callback refreshes again.
    updatePlaybackUi();
  }

  /**
   * Releases everything onStart acquired: it saves the playlist, cancels the cache task, unbinds
   * both services, unregisters the receivers, clears cached views and stops the spinner.
   */
  @Override
  public void onStop() {
    super.onStop();
    // The playlist is saved only when it is expandable and the manager is not already saving or
    // expanding.
    if (playlistExpandable && !Audio460679_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    // prevent AsyncTask from leaking
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Both connections are unbound together because onStart bound them together.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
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

    // Cleared so the next start looks both views up again.
    titleView = null;
    seekBar = null;

    // The spinner is stopped, and the deferred-start flag cleared with it.
    stopRefreshAnimation();
  }

  /**
   * Polls the service's position while playing and schedules itself again every METERS_PER_SECOND
   * ms. The loop ends on the first tick after playback stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getCurrentPosition();
          // -1 means the service has no position, and the label shows 0:00.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);

            String text = TimeFormatter.format(currentPosition);
            setCurrentTimeText(text);
          }
          else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          // The next tick is scheduled only while playing, so polling stops by itself after pause
          // or stop.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, METERS_PER_SECOND);
        }
      }
    }
  };

  /**
   * Only expandable playlists react. The manager's last saved status decides between expanding
   * again and reloading the file.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      // An EXPANDED status repeats the expansion. SAVED reloads with a one-day maximum age. Any
      // other status does nothing.
      PlaylistStatus status = Audio460679_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        requestPlaylistLoad(86400000L);
    }
  }

  /**
   * Pass-through; saved state is read in onCreate instead.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Ids for the managed showDialog and removeDialog calls. onCreateDialog builds each dialog once,
   * and onPrepareDialog refreshes it before every show.
   */
  private static final int DIALOG_TRACK_INFO = 2;

  static final int DIALOG_WAIT_GETTING_TRACK_INFO = 3;

  /**
   * Builds the track-info dialog and the wait dialog. Their content and work are set in
   * onPrepareDialog, which runs before every show.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The dialog view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
        // its children.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // OK and cancel both clear the flag, so onSaveInstanceState stops recording the
              // dialog as open.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;

      // An indeterminate wait dialog. onPrepareDialog starts the fetch when it is shown.
      case DIALOG_WAIT_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling stops the running fetch and drops the pending item, so a recreated
            // activity does not start the fetch again.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;

              pendingTrackItem = null;  // user canceled getting track info

              Audio460679.this.removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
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
   * For the info dialog it fills each section and hides empty ones. For the wait dialog it starts
   * a fetch suited to the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Content is filled only while the flag is set, so a dialog restored after closing keeps
      // whatever it last showed.
      if (showingTrackInfo && trackInfoView != null) {

        // An empty title falls back to the track_has_no_title string.
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section has a heading, a divider and a text. A null or empty value hides all three,
        // and the same pattern repeats for album, year, stream status and description.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll offset applies only when a description is shown, since that is the
            // part that scrolls.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll happens after the dialog has laid out its content and the
              // scroll range is known.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
           descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_WAIT_GETTING_TRACK_INFO) {
      // A null pending item means the fetch was cancelled or already finished, and the dialog is
      // simply removed below.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        // Live streams use StreamInfoTask, or skip fetching entirely when the uri equals
        // lastBadHtml.
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            pendingTrackItem = item;
            TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(TrackMetadata metadata) {
                showTrackInfo(item, metadata);
              }
            };

            StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{item.uri});
          }
          else {
            // A known uri goes straight to the dialog with empty metadata, without a network
            // request.
            showTrackInfo(item, TrackMetadata.empty());
          }
          // Returns so live streams never reach the asset or remote paths below.
          return;
        }

        // The item stays pending until the listener runs, so a rotation in between restarts the
        // fetch from the bundle.
        pendingTrackItem = item;
        // Shared by the asset and remote tasks. It fills title, album, artist and year from the
        // metadata and shows the info dialog.
        TrackInfoTask.Listener resultListener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(TrackMetadata metadata) {
            final String title = metadata.getSongTitle();
            final String album = metadata.album;
            final String artist = metadata.artist;
            final String year = metadata.year;
            // The task and pending item are cleared before the dialog is shown, so cancel and
            // onSaveInstanceState no longer see a fetch in progress.
            trackInfoTask = null;
            pendingTrackItem = null;  // finished getting track info
            removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);

            // An empty or missing metadata title falls back to the playlist item's title.
            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
          }
        };

        // Bundled tracks are read through an AssetFileDescriptor; any other item is fetched by uri
        // with RemoteInfoTask.
        if (item.isAsset()) {
          AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
          trackInfoTask = assetInfoTask;
          try {
            String url = item.uri;

            // asset path is relative to the playlist folder
            String folder = playlist != null ? playlist.folder : "Audio460679/playlist_119";
            // For example, folder "Audio460679/playlist_119" and uri "a.mp3" give
            // "Audio460679/playlist_119/a.mp3". A null or empty folder leaves the uri unchanged.
            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
            // openFd throws IOException for a missing asset, and also for one stored compressed in
            // the package.
            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
          } catch (IOException ex) {
            ex.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;  // finished getting track info
            if (this.handler != null)
              this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);

                  showTrackInfo(item, TrackMetadata.empty());
                }
              });
          }
          return;
        }

        // Remote items are fetched by uri; the result reaches the same listener as assets.
        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(resultListener);
        trackInfoTask = remoteInfoTask;
        remoteInfoTask.execute(new String[]{item.uri});
      }
      else {
        // No pending item: the wait dialog is removed on the handler so it does not stay on
        // screen.
        if (handler != null)
          handler.post(new Runnable() {
            @Override
            public final void run() {
              Audio460679.this.removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
            }
          });
      }
    }
  }

  private AudioService audioService;

  /**
   * Marks that the activity is being kept across a configuration change. onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    activityRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Every key written here is read back in onCreate and must stay in step with it.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    // Written even when null; onCreate then restores null.
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is taken from the live dialog only while it is open. Otherwise the last
      // known value stays in the field but is not written.
      if (showingTrackInfo && trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
      // Dialog text is saved every time, so a wait dialog that finishes after recreation still has
      // its fields.
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
  }

  /**
   * Background task started by cacheConnection and cancelled in onStop.
   */
  private CacheSyncTask cacheTask;

  /**
   * A missing TelephonyManager counts as having telephony, so the ringtone entry is still offered.
   * Only PHONE_TYPE_NONE returns false.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Only MEDIA_MOUNTED counts, so storage mounted read-only also blocks setting a ringtone.
   */
  private static boolean isStorageMounted() {
    String storageState = Environment.getExternalStorageState();

    return Environment.MEDIA_MOUNTED.equals(storageState);
  }

  /**
   * Before API 23 there is no separate write-settings grant, so the result is true.
   */
  private boolean canWriteSettings() {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      result = Settings.System.canWrite(this);

    return result;
  }

  /**
   * Checks in turn external storage, the playlist, the index, live streams, and telephony for the
   * ringtone type. It then hands item, folder and type to SetRingtoneService. Each failed check
   * shows its own toast.
   */
  private void setTrackAs(int trackIndex, int ringtoneType) {
    if (!isStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
    else if (playlist != null) {
      AudioItem audioItem = null;
      // An invalid index leaves audioItem null and leads to the could-not-get-item toast.
      if (playlist.isValidIndex(trackIndex))
        audioItem = playlist.getItem(trackIndex);

      if (audioItem != null) {
        // A live stream cannot be set as a ringtone; the toast names the requested type.
        if (audioItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
          // The ringtone type is refused on devices without telephony, while notification and
          // alarm sounds still go through.
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else {
          // The outcome comes back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);

          intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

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

  /**
   * Accepts only the RINGTONE_TYPE_* values and throws IllegalArgumentException for any other,
   * such as a SET_AS_* menu id.
   */
  private String getRingtoneTypeLabel(int ringtoneType) {

    int messageId;
    switch (ringtoneType) {
      case RINGTONE_TYPE_RINGTONE:
        messageId = R.string.ringtone;
        break;

      case RINGTONE_TYPE_NOTIFICATION:
        messageId = R.string.notification_sound;
        break;

      case RINGTONE_TYPE_ALARM:
        messageId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(messageId);
  }

  // Brings the cache status of the playlist items in line with the files on disk and the playback state
  final class CacheSyncTask extends AsyncTask {

    /**
     * Must be set before execute; cacheConnection does this. The task reads the activity's
     * playlist and services from its background thread.
     */
    Audio460679 activity;

    /**
     * With the audio service bound, it also marks the current track as playing, streaming or
     * paused and stops stale rows. Without it, only the download flags are reconciled. Returns a
     * Boolean that says whether rows need redrawing.
     */
    @Override
    protected final Object doInBackground(Object[] params) {

      Playlist playlist = activity.playlist;
      boolean changed = false;  // returns true when recyclerview needs update

      // Nothing is done without both a playlist and a bound cache service, and the result is then
      // false.
      if (playlist != null && activity.cacheService != null) {
        // Both settings are read once per run.
        boolean retainFiles = CacheSettings.isCacheEnabled();
        boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() stands in for its current item
          // during the comparison below.
          AudioItem currentItem = ((playingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty());

          int size = activity.playlist.size();
          // The loop also checks isCancelled, so cancelling from onStop ends it between items.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null)
              continue;
            String itemUri = audioItem.uri;
            boolean sameTrack = audioItem.isSameAs(currentItem);

            // Only items the cache already knows are reconciled; unknown uris go straight to the
            // playback check.
            if (activity.cacheService.hasCacheItem(itemUri)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
              // A downloaded flag survives only when caching is enabled and the file exists. For
              // example, with caching turned off every downloaded item loses its flag.
              if (cacheItem.downloaded) {
                if (!(retainFiles && activity.cachedFileExists(cacheItem.fileName))) {
                  activity.cacheService.setItemDownloaded(itemUri, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // A DOWNLOADED state without the flag gets the flag back when the file is kept;
                // otherwise it is reset to NONE.
                if (retainFiles && activity.cachedFileExists(cacheItem.fileName))
                  activity.cacheService.setItemDownloaded(itemUri, true);
                else
                  activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                changed = true;
              }
              CacheItem.CacheState status = cacheItem.state;

              // With auto-download on, items left QUEUED are queued again if they are downloadable
              // and not live.
              if (autoQueue && status == CacheItem.CacheState.QUEUED) {
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  activity.cacheService.queueDownload(audioItem.uri);
              }
              else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !sameTrack)) {
                // A PLAYING or STREAMING mark on a row that is not the track being played becomes
                // STOPPED.
                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current track is marked STREAMING or PLAYING while playing, or PAUSED while
            // paused. In any other state, such as stopped or preparing, it is skipped without
            // counting as a change.
            if (playingPlaylist && sameTrack) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming())
                  activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                else
                  activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
              }
              else {
                if (!activity.audioService.isPaused())
                  continue;
                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
              }
              changed = true;
            }
          }
        }
        else {
          // Without the audio service, only the downloaded flag and the DOWNLOADED state are
          // reconciled, by the same rules as above.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null)
              continue;
            String itemUri = audioItem.uri;

            if (activity.cacheService.hasCacheItem(itemUri)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
              // A kept file leaves the item as it is; otherwise the flag is cleared and the change
              // counted.
              if (cacheItem.downloaded) {
                if (retainFiles && activity.cachedFileExists(cacheItem.fileName))
                  continue;
                activity.cacheService.setItemDownloaded(itemUri, false);
              }
              else {
                // Items that neither carry the flag nor have the DOWNLOADED state are left as they
                // are.
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  continue;
                if (retainFiles && activity.cachedFileExists(cacheItem.fileName))
                  activity.cacheService.setItemDownloaded(itemUri, true);
                else
                  activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
          }
        }
      }

      // Autoboxed to Boolean, which onPostExecute casts back.
      return changed;

    }

    @Override
    protected final void onCancelled() {}

    /**
     * The result is the Boolean from doInBackground; rows are redrawn only when something changed.
     */
    @Override
    protected final void onPostExecute(Object result) {
      // might have become cancelled after doInBackground returned
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
      }
    }
  }

  /**
   * Uses the row position as menu item id and the action as group id, so onContextItemSelected
   * recovers both. An invalid position yields an empty menu.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        // Track info is offered only when the row has an item.
        menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry appears only on devices with telephony, matching the check in
      // setTrackAs.
      if (ringtoneMenuEnabled && hasTelephony())
        menu.add(SET_AS_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      if (notificationMenuEnabled)
        menu.add(SET_AS_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      if (alarmMenuEnabled)
        menu.add(SET_AS_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      // Sharing a row builds its text from that row's item, not from what is currently playing.
      if (shareMenuEnabled)
        menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  /**
   * The item id carries the row position and the group id the action. An id of -1, or an unknown
   * group, goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    boolean success = true;

    int itemIndex = item.getItemId();
    if (itemIndex != -1) {
      // Group ids come from SET_AS_*, MENU_* and CM_* constants; their values do not overlap.
      int type = item.getGroupId();
      Intent intent = null;
      switch (type) {
          case SET_AS_RINGTONE:
            // Write-settings access is checked first. Without it the settings screen comes first
            // and onActivityResult resumes with the storage-permission step.
            if (ringtoneMenuEnabled) {
              if (canWriteSettings())
                setRingtoneWithPermission(SET_AS_RINGTONE, itemIndex);
              else
                requestWriteSettingsAndSet(SET_AS_RINGTONE, itemIndex);
            }
            break;

          case SET_AS_NOTIFICATION:
            if (notificationMenuEnabled) {
              if (canWriteSettings())
                setRingtoneWithPermission(SET_AS_NOTIFICATION, itemIndex);
              else
                requestWriteSettingsAndSet(SET_AS_NOTIFICATION, itemIndex);
            }
            break;

          case SET_AS_ALARM:
            if (alarmMenuEnabled) {
              if (canWriteSettings())
                setRingtoneWithPermission(SET_AS_ALARM, itemIndex);
              else
                requestWriteSettingsAndSet(SET_AS_ALARM, itemIndex);
            }
            break;

          case MENU_SHARE:
            if (shareMenuEnabled) {
              if (playlist != null) {
                // itemIndex came from a row position that onCreateItemContextMenu validated.
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                  String titleText = buildNowPlayingText(audioItem);
                  // When the built text is empty, the share text names the app instead.
                  if (titleText.length() == 0)
                    titleText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, titleText);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null)
                startActivity(intent);
            }
            break;

          case MENU_TRACK_INFO:
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemIndex);
              if (audioItem != null) {
                // Storing the item before showDialog lets onPrepareDialog pick it up and start the
                // fetch.
                pendingTrackItem = audioItem;
                showDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
              }
            }
            break;

          // Queues a download whose completion fires a PendingIntent. That intent asks
          // AudioService to play the track, and carries the playlist id, manager prefix, title and
          // a PendingIntent to reload the saved playlist.
          case CM_DOWNLOAD_AND_PLAY:
            // download the track, then play it once it is cached
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemIndex);
              // Downloads are offered only for downloadable, non-live items; others do nothing.
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Each PendingIntent gets its own request code from IdGenerator.next(). Intents
                // that differ only in extras would otherwise resolve to the same PendingIntent.
                int intentId = IdGenerator.next();
                Playlist playlistCopy = playlist;
                String trackTitle = audioItem.title;
                Intent autoPlayIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this,
                        AudioService.class);
                autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemIndex);
                autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                if (playlistCopy != null) {
                  autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlistCopy.playlistId);
                }
                // The manager prefix and load intent let the service reload this playlist by
                // itself if it needs to.
                autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460679_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty()) {
                  autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
                }
                // The load intent targets the same playlist file this screen saves to.
                Intent loadIntent = Audio460679_PlaylistManager.createLoadIntent(this, "Audio460679_playlist.json");
                autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, intentId,
                        autoPlayIntent, 0);
                if (pendingIntent != null) {
                  // When the cache service is bound it is called directly; otherwise a DOWNLOAD
                  // intent carries the same auto-play PendingIntent.
                  if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                  } else {
                    intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                  }

                  getEventName();
                  getString(R.string.Audio460679_activity_title);
                }
                else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;

          case CM_DOWNLOAD_TRACK:
            // download track in the background
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemIndex);
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Without a bound cache service, the download is started by intent with auto-play
                // off; otherwise it is just queued.
                if (cacheService == null) {
                  intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                          AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                  startService(intent);
                } else {
                  cacheService.queueDownload(audioItem.uri);
                }
              }
            }
            break;

          case CM_CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; there is no intent fallback.
            if (playlist != null && cacheService != null) {
              AudioItem audioItem = playlist.getItem(itemIndex);
              if (audioItem != null) {
                cacheService.cancelDownload(audioItem.uri);
              }
            }
            break;

          // Both play entries start playback at the chosen row through playTrack.
          case CM_PLAY_TRACK:
          case CM_PLAY_LIST:
            playTrack(itemIndex);

            getEventName();
            getString(R.string.Audio460679_activity_title);
            break;

          // Pause and stop act only on the row that is current in the list the service holds;
          // other rows are ignored.
          case CM_PAUSE_PLAYBACK:
            if (audioService != null && playlist != null) {
              boolean ok = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
              if (ok) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
            break;

          case CM_STOP_PLAYBACK:
            if (audioService != null && playlist != null) {
              boolean ok = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
              if (ok) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
            break;

          // For the row being played, playback seeks to 0 and the cached size is zeroed. For other
          // rows only the size is zeroed, and only when the cache service is bound. Rows are
          // redrawn when something changed.
          case CM_RESET_POSITION:
            if (audioService != null && playlist != null) {
              boolean changed = false;
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);

                if (cacheService != null) {
                  cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                }
                changed = true;
              }
              else if (cacheService != null) {
                // Here the row is not the one playing, so only the cache entry is touched.
                cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                changed = true;
              }

              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                  adapter.notifyDataSetChanged();
              }
            }
            break;

          case CM_DELETE_FROM_CACHE:
            // delete track from cache
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemIndex);
              if (audioItem != null) {
                if (cacheService == null) {
                  intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(),
                          AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                  startService(intent);
                } else {
                  cacheService.deleteCache(audioItem.uri);
                }
              }
            }
            break;

        default:
          success = super.onContextItemSelected(item);
          break;
      }
    }
    else {
      success = super.onContextItemSelected(item);
    }

    return success;
  }

  /**
   * Shows share as an always-visible action, or removes it. The refresh item is kept only for
   * expandable playlists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // shareActionEnabled decides whether the share action is kept or removed.
    if (shareActionEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // Now that the item exists, a spinner requested earlier can start.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating)
        startRefreshAnimation();
    }
    else {
      // Dropping the reference makes startRefreshAnimation defer rather than act on a removed
      // item.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Cancels the info fetch, drops the service reference so late callbacks see no service, and
   * stops blinking before the superclass tears down.
   */
  @Override
  public void onDestroy() {

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackItem = null;

    // Any code that runs after this point sees no service and takes its no-service paths.
    audioService = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    super.onDestroy();
  }

  /**
   * Items returning false from the switch are passed on to the superclass, and its answer becomes
   * the result.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean success = true;

    switch (item.getItemId()) {

      case R.id.refresh:
        // The scroll position is saved first, so the list can return to it once the expanded
        // playlist arrives.
        saveListPosition();
        expandPlaylist();

        getEventName();
        getString(R.string.Audio460679_activity_title);
        break;

      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      // Prefers the service's now-playing text when a track is prepared; otherwise it builds text
      // from the playlist's current item.
      case R.id.share:
        {
          String titleText = "";
          if (audioService != null && audioService.isPrepared()) {
            String serviceTitle = audioService.getNowPlayingText();
            // The no_track placeholder is not shared as a title.
            if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
              titleText = getString(R.string.listening_to, serviceTitle);

            // check if stream source has URL to append to the titleText

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              if (currentItem.isRemote()) {
                if (titleText.length() > 0)
                  titleText += " ";
                titleText += currentItem.uri;
              }
            }
          }
          else {
            // Without a prepared track, the current playlist item is used, provided one is
            // selected.
            if (playlist != null) {
              if (playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                titleText = buildNowPlayingText(audioItem);
              }
            }
          }
          // Empty text falls back to the app name, so the share intent always has text to send.
          if (titleText.length() == 0)
            titleText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, titleText);
          startActivity(intent);
        }
        break;

      // The mode is applied here, and false lets the superclass see the item as well.
      case R.id.shuffle_mode_off:
        applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // success=false sends the item on to super.onOptionsItemSelected below.
        success = false;
        break;

      case R.id.shuffle_mode_on:
        applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        success = false;
        break;

      // Repeat items act only when a playlist exists; otherwise they go to the superclass.
      case R.id.repeat_mode_off:
        if (playlist != null)
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
        else
          success = false;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        else
          success = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        else
          success = false;
        break;

      default:
        success = false;
        break;
    }
    if (!success)
      success = super.onOptionsItemSelected(item);

    return success;
  }

  /**
   * Saves the scroll position on every pause, so rotation and returning to the screen restore it.
   */
  @Override
  public void onPause() {
    super.onPause();

    // List position is saved before the activity stops, so onCreate's restore finds it.
    saveListPosition();
    activityRetained = false;
  }

  /**
   * Checks the radio items that match the stored modes each time the menu is about to show, so
   * choices made with the buttons show up in the menu too.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // ensure Shuffle and Repeat Mode are checked
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu subMenu = shuffleModeItem.getSubMenu();
      if (subMenu != null) {
        // Anything other than SEQUENTIAL checks the "on" item.
        int selectedResId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = subMenu.findItem(selectedResId);
        if (item != null)
          item.setChecked(true);
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu subMenu = repeatModeItem.getSubMenu();
      if (subMenu != null) {
        // Defaults to the "off" item when the mode is OFF or unknown.
        int selectedResId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ALL_TRACKS:
            selectedResId = R.id.repeat_mode_all;
            break;

          case ONE_TRACK:
            selectedResId = R.id.repeat_mode_single;
            break;

          default:
            break;
        }
        MenuItem item = subMenu.findItem(selectedResId);
        if (item != null)
          item.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * CM_* group ids 11–19 sit apart from the 1–6 ids above, so every case in onContextItemSelected
   * is distinct.
   */
  private static final int CM_DOWNLOAD_AND_PLAY = 11;
  private static final int CM_DOWNLOAD_TRACK = 12;
  private static final int CM_CANCEL_DOWNLOAD = 13;
  private static final int CM_PLAY_TRACK = 14;
  /**
   * CM_PLAY_TRACK and CM_PLAY_LIST share one case in onContextItemSelected.
   */
  private static final int CM_PLAY_LIST = 15;
  private static final int CM_PAUSE_PLAYBACK = 16;
  private static final int CM_STOP_PLAYBACK = 17;
  private static final int CM_RESET_POSITION = 18;
  private static final int CM_DELETE_FROM_CACHE = 19;
}
