/*
 * Shows one fixed audio playlist with transport controls, binds to an audio playback service and
 * an audio cache service, and keeps the screen in step with both. The playlist is either built at
 * once from resource arrays in onCreate or requested from a playlist manager service, whose local
 * broadcasts later hand over the loaded or expanded playlist through a static slot. onStart binds
 * both services and registers three local receivers, and onStop reverses all of it and may ask the
 * manager to save. The playlist field is the shared key: isPlayingCurrent compares it with the
 * service's playlist, and most screen updates happen only when the two match. Shuffle and repeat
 * choices are saved in a private preferences file and read from there before the playlist or
 * service is asked.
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

/**
 * The activity passes itself three times to PlaylistAdapter in refreshList, as the context, the
 * context-menu listener and the row-click listener, so row taps arrive in onItemClick and long
 * presses in onCreateItemContextMenu.
 */
public class Audio460605 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  /**
   * Written only by applyColors when it is given a real background, that is anything other than
   * -1, and then painted onto the music controls panel.
   */
  private int backgroundColor;
  private LocalBroadcastManager broadcastManager;
  private AudioService audioService;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Together with pendingPosition this records a set-as-sound request that is waiting on a
   * permission step; -1 in either field means nothing is waiting. The values 1, 2 and 3 are the
   * context-menu group ids for ringtone, notification and alarm.
   */
  private int pendingType = -1;
  private int pendingPosition = -1;
  private PlaylistLoader playlistLoader;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Item whose track info is being fetched. It is saved to the bundle under "GettingTrackInfo",
   * and a non-null value on restore makes onCreate treat the track info dialog as still in use.
   */
  AudioItem pendingItem;
  TrackInfoTask trackInfoTask;
  /**
   * True when Playlist.isExpandable reports that the track arrays must be expanded by the playlist
   * manager; it then drives loading in onCreate and onRestart and saving in onStop, and survives
   * rotation through the bundle.
   */
  private boolean playlistExpandable;
  private static boolean enabled = true;
  private boolean startFirstTrack;
  private SetRingtoneReceiver ringtoneReceiver;
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean showShareAction = true;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item is kept; it is set whenever the
   * playlist is expandable.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  /**
   * Set by startRefresh when the refresh item does not exist yet, so onCreateOptionsMenu can start
   * the progress once the menu is built. Saved in the bundle so the request survives rotation.
   */
  private boolean progressWhenReady;
  /**
   * The saved preference wins. The playlist, then the service, then OFF are tried only when
   * getSavedRepeatMode returns null, which it does only when getPrefs returns null. With nothing
   * stored, the default string "OFF" gives OFF, and the fallbacks are not reached.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null) {
      if (this.playlist != null)
        repeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  /**
   * Same order as getRepeatMode: saved preference, then the activity's playlist, then the service,
   * then SEQUENTIAL. The fallbacks run only when getSavedShuffleMode returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null) {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  private boolean retaining;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private CacheSyncTask cacheSyncTask;
  /**
   * True while the track info dialog (id 2) is meant to be on screen. showTrackInfo sets it, the
   * dialog's OK and cancel handlers clear it, and onCreate reads it back from the bundle.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Scroll offset of the dialog's scroll view. onSaveInstanceState refreshes it from the live
   * view, showTrackInfo resets it to 0, and onPrepareDialog scrolls back to it.
   */
  int trackInfoScrollY;
  /**
   * Last text passed to setTrackTitle, kept even when no title view exists. Several branches
   * compare it with the no_track string so that a real title is not overwritten by the placeholder
   * or the reverse.
   */
  String trackText;
  /**
   * A stream URI that isDifferentFromLastBadHtml compares against. When the item's URI equals it,
   * onPrepareDialog shows empty stream info at once instead of starting a StreamInfoTask. It is
   * carried across recreation under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * The activity's own playlist. Manager broadcasts replace it, onServiceConnected may swap in the
   * service's instance, and isPlayingCurrent compares it with the service's playlist.
   */
  private Playlist playlist;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * -1 until onCreate asks AppTheme for the theme; the share texts use it to look up the app name.
   */
  int themeId = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it each
   * time.
   */
  private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
  /**
   * Both colors start at the same constant and are replaced by applyThemeColors, which onCreate
   * calls, before the indicators use them.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound becomes true in onServiceConnected. bindPending marks a bind that was started but
   * may not have connected yet, so onStart does not bind twice. onStop unbinds when either flag is
   * set and then clears both.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * Visibility the blink runnable applies next; it flips on every tick.
   */
  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it, such
   * as the one in showTrackInfo, run on the UI thread.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;
  /**
   * Row index from the launch intent's "AutoPlayTrack" extra, read only on a fresh launch. Either
   * onServiceConnected or refreshList, whichever finds both the playlist and the service ready,
   * consumes it once and resets it to -1.
   */
  private int autoPlayTrack = -1;
  private SharedPreferences getPrefs()
  {
    // A fixed private file for shuffle and repeat modes. It is separate from the per-activity file
    // that getPreferences opens in saveListPosition and restoreListPosition.
    return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
  }
  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      // valueOf throws IllegalArgumentException for a string that is not a ShuffleMode name. The
      // only writer here, setShuffleMode, stores name(), so stored values round-trip.
      return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return null;
  }
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return null;
  }
  /**
   * Callback for the audio service binding. Once connected, it decides which playlist the service
   * and the activity share and runs any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service comes from the binder's serviceRef; get() may return null, which is why later
      // steps test audioService again.
      audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
      serviceBound = true;
      updateControls();
      // A service that is paused on this screen's playlist starts the time label blinking at once,
      // matching what a Paused broadcast would do.
      if ((audioService != null) && (isPlayingCurrent()) && (audioService.getState() == AudioService.PlaybackState.Paused))
      {
        if (blinkTimer != null)
          blinkTimer.start();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist that matches this one replaces the activity's copy, so the
        // list shows the service's current index and state. A non-empty service playlist that does
        // not match is left alone, and a null or empty one is handed this playlist.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            // startPosition 0 and auto-play off stop the service from beginning playback merely
            // because it was given a playlist; playback starts only from an explicit play intent.
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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
        if (autoPlayTrack >= 0)
        {
          // Auto-play starts only when the service is stopped, or paused on some other playlist,
          // so a track already playing or paused here is not restarted. Example: launched with
          // AutoPlayTrack 2 while the service plays another list, track 2 starts; while it is
          // paused on this list, nothing happens.
          if (audioService.isStopped() || (audioService.isPaused()
              && !playlist.isSamePlaylist(audioService.getPlaylist())))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          startFirstTrack = false;
        }
        else if (startFirstTrack)
        {
          playTrack(0);
          startFirstTrack = false;
        }
      }
      // Indicators are redrawn after binding because getShuffleMode and getRepeatMode may now read
      // from the service.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  /**
   * Callback for the cache service binding. On connect it selects the shared cache file, folds in
   * the older per-activity cache file, and starts a CacheSyncTask to bring the list's cache states
   * up to date.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
      cacheBound = true;
      cacheService.switchCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audio460605_cache.dat");
      // The activity field must be set before execute, since doInBackground reads the playlist and
      // both services through it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio460605.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      playlistLoader = null;
    }
  };
  // Toggles the current time label while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // INVISIBLE is used rather than GONE, so the label keeps its space and the row does not
      // shift while blinking.
      if (currentTimeView != null)
      {
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkVisible = (!blinkVisible);
      }
    }
  });
  /**
   * Looks the seek bar up again on every call, since onStop drops it. When the service plays this
   * playlist, it enables seeking and, once prepared, copies duration and position; a value of -1
   * from the service shows as "0:00". Otherwise it resets every control to the idle state and
   * redraws the list.
   */
  private void updateControls()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingCurrent()))
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when there is no cached title view, no text
          // yet, or only the placeholder, so a title set by a broadcast is kept.
          if ((titleView == null) || (trackText == null) || (trackText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String time;
          if (position != -1)
          {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else
          {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            time = TimeFormatter.format(duration);
          } else
          {
            time = "0:00";
          }
          setTotalTime(time);
          // Starts the one-second polling loop in progressUpdater, which posts itself again only
          // while the service is still playing.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
        {
          seekBar.setProgress(0);
        }
        // The listener is set again on each call; it captures no state, so each replacement
        // behaves the same.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only drags by the user seek. setProgress calls from the updater report fromUser
            // false and so do not feed back into the service. The label follows the drag even when
            // the service plays another playlist, but the seek is sent only for this one.
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingCurrent())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Polls the service once a second to move the seek bar and the current-time label. It stops
   * itself when the service is no longer playing, and it does nothing when the service or seek bar
   * is missing.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null && seekBar != null)
      {
        int position = audioService.getCurrentPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  /**
   * Moves the playlist to index, then, if the adapter has an item there and the service exists,
   * hands the playlist to the service and sends its play action with TRACK_INDEX. With no service
   * nothing is sent, but the playlist index has still moved.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = (AudioItem)adapter.getItem(index);
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes the next setTrackTitle look it up again.
      this.titleView = null;
      // When the service is not bound yet, the same play intent is also used to bind, and
      // onServiceConnected finishes the update. Otherwise the controls are refreshed at once.
      if (!this.serviceBound)
      {
        this.bindPending = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateControls();
      }
    }
  }
  /**
   * Checks, in order, for mounted external storage, a playlist, a valid position, a non-stream
   * item and, for ringtones only, phone service, and shows a toast for the first that fails. Then
   * SetRingtoneService gets the item, the playlist folder and the sound type. type is a sound type
   * (1, 2 or 4), not a menu group, because getSoundName throws for other values.
   */
  private void setAsSound(int position, int type)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(position))
          item = this.playlist.getItem(position);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasPhoneService()) && (type == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
   * scroll position. It repeats the auto-play rule of onServiceConnected, because the playlist may
   * arrive after the service has connected.
   */
  private void refreshList() {
    if (this.recyclerView == null) return;
    if (this.recyclerView.getAdapter() == null)
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio460605));
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      boolean isPlayingSame;
      // Same rule as in onServiceConnected: play only if the service is stopped, or paused on
      // another playlist. The index is consumed either way.
      if (this.autoPlayTrack >= 0)
      {
        isPlayingSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isPlayingSame)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else if (this.startFirstTrack)
      {
        isPlayingSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isPlayingSame)))
          playTrack(0);
      }
      else
      {
        // With nothing to auto-play, the method returns before the startFirstTrack reset below.
        return;
      }
      this.startFirstTrack = false;
    }
  }
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is retaining the instance; onPause clears it.
    this.retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override
  public void onPause()
  {
    super.onPause();
    // Saving here stores the scroll position and the playlist's current track each time the screen
    // leaves the foreground, before any recreation.
    saveListPosition();
    this.retaining = false;
  }
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }
  /**
   * Stores the dialog and track info state so onCreate can rebuild it after recreation. The scroll
   * offset is read from the live dialog view only while the track info dialog is showing;
   * otherwise the last known value is saved.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (this.pendingItem != null)
      bundle.putParcelable("GettingTrackInfo", this.pendingItem);
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackTitle);
    bundle.putString("TrackInfoAlbum", this.trackAlbum);
    bundle.putString("TrackInfoArtist", this.trackArtist);
    bundle.putString("TrackInfoYear", this.trackYear);
    bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
    bundle.putString("TrackInfoDescription", this.trackDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    bundle.putString("StatusText", this.trackText);
  }
  /**
   * An expandable playlist is checked again when the activity comes back from being stopped. If
   * the manager reports EXPANDED, expansion runs again; if SAVED, the saved file is loaded with a
   * maximum age of 86400000 ms. Any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio460605_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }
  /**
   * Request code 50 is the write-settings page opened from requestWriteSettingsPermission. If the
   * permission is now granted and a request is pending, it moves on to the storage permission
   * step; otherwise the pending pair is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingType != -1) && (this.pendingPosition != -1))
          setAsSoundChecked(this.pendingType, this.pendingPosition);
      }
      else
      {
        this.pendingType = -1;
        this.pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  /**
   * Builds the screen, restores saved state, then gets the playlist. A manager that is already
   * loading or expanding is not asked again. An expandable playlist is loaded from the manager,
   * and a plain one is built at once from the resource arrays and shown.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio460605_activity_title);
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID, the inflated controls keep the id from their own layout instead of taking one
      // from the stub.
      controlsStub.setInflatedId(View.NO_ID);
      View controls = controlsStub.inflate();
      if (controls == null)
        controlsStub.setVisibility(View.GONE);
    }
    if (this.playButton == null) this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null) this.playButton.setOnClickListener(this);
    if (this.pauseButton == null) this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) button.setOnClickListener(this);
    // The recycler view is required; later code calls recyclerView.getAdapter without a null
    // check.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeId == -1)
      this.themeId = AppTheme.getThemeId(this);
    boolean restoringTrackInfo = false;
    if (bundle != null)
    {
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)bundle.getParcelable("GettingTrackInfo"));
      // A pending info fetch counts as restoring track info, which makes the playlist load below
      // pass a maximum age of 0.
      if (this.pendingItem != null)
      {
        restoringTrackInfo = true;
      }
      this.trackTitle = bundle.getString("TrackInfoTitle");
      this.trackAlbum = bundle.getString("TrackInfoAlbum");
      this.trackArtist = bundle.getString("TrackInfoArtist");
      this.trackYear = bundle.getString("TrackInfoYear");
      this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.trackText = bundle.getString("StatusText");
      if (this.trackText != null)
      {
        setTrackTitle(this.trackText);
      }
      this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // Launch extras are read only on a fresh start; after recreation the bundle is used instead,
    // so auto-play does not run again on rotation.
    if (intent != null && bundle == null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.startFirstTrack = false;
    if (!Audio460605_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460605_track_types, R.array.Audio460605_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // The maximum age is 86400000 ms normally and 0 when the track info dialog is showing or
        // being restored.
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460605/playlist_49";
        // The four arrays give files, titles, descriptions and types for each track; the built
        // playlist takes the saved shuffle and repeat modes and records this class as its owner.
        Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio460605_track_files, R.array.Audio460605_track_titles, R.array.Audio460605_track_descriptions, R.array.Audio460605_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        this.playlist = tracks.build();
        refreshList();
      }
    }
    else
    {
      if (bundle == null)
      {
        // On a fresh start while the manager is busy, expandability is still computed, and it also
        // decides whether the refresh item is shown. After recreation the bundle values are kept.
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460605_track_types, R.array.Audio460605_track_files);
      }

      // An expansion already running shows the refresh progress. startRefresh defers it until the
      // menu exists if needed.
      if (Audio460605_PlaylistManager.isExpanding(this))
        startRefresh();
    }
    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      this.displayRotation = display.getRotation();

    applyThemeColors(-1);
  }
  /**
   * -1 means the active color comes from the text color of the toolbar theme; any other value is
   * used as given. The inactive color is the theme's secondary color worked out from the active
   * one, or the active color itself when the attribute is missing. Transport buttons, title and
   * times get the active color, and the shuffle and repeat indicators get the inactive one.
   */
  private void applyThemeColors(int color)
  {
    ImageView imageView;
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else
    {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
    }

    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(this.activeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(this.activeColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(this.activeColor);
    }
  }
  /**
   * Pins the share item to the toolbar when sharing is shown and removes it otherwise. The refresh
   * item is kept only when needRefreshAction is set, and is stored so startRefresh and stopRefresh
   * can reach it. A refresh requested before this point is started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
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
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady)
        startRefresh();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(menuInflater, menu);
  }
  // Remembers the request when the refresh item is not created yet.
  private void startRefresh()
  {
    boolean pending = false;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    }
    else
    {
      pending = true;
    }
    this.progressWhenReady = pending;
  }
  /**
   * Collapses the refresh item if it exists and clears any deferred request, so a later menu
   * rebuild does not start the progress again.
   */
  private void stopRefresh()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressWhenReady = false;
  }

  /**
   * A background of -1 leaves the panel color as it is; the foreground is passed through, so -1
   * there makes applyThemeColors use the theme colors.
   */
  @Override
  protected final void applyColors(int background, int foreground)
  {
    if (background != -1)
    {
      this.backgroundColor = background;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(this.backgroundColor);
      }
    }
    applyThemeColors(foreground);
  }

  /**
   * Each entry's item id is the row position and its group id is the action: 6 track info, 1
   * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads both back.
   * Nothing is added for a missing playlist or an invalid position.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
  {
    if (this.playlist == null) return;
    if (!this.playlist.isValidIndex(position)) return;

    AudioItem item = this.playlist.getItem(position);

    if (item != null)
    {
      contextMenu.setHeaderTitle(item.title);

      contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs phone service; the other sound entries depend only on their
    // allow flags.
    if ((this.allowRingtone) && (hasPhoneService()))
    {
      contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (this.allowNotificationSound)
    {
      contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (this.allowAlarmSound)
    {
      contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (this.allowShare)
    {
      contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  /**
   * Negative positions are ignored; any other position goes to playTrack, which checks the adapter
   * for an item there.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) return;

    playTrack(position);

    eventName();

    getString(R.string.Audio460605_activity_title);
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio460605_activity_title);
  }

  @Override
  protected final boolean shouldShowAds()
  {
    return adGate.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void reloadAds()
  {
    super.reloadAds();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  /**
   * Play resends the play action for the playlist's current index, or 0 with no playlist. Previous
   * and next go through the service only when it plays this playlist; otherwise they just move the
   * local index and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
   * ALL_TRACKS, then back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();

      if (id == R.id.play)
      {
        if (this.audioService != null) {
          // The service gets this playlist first, so play also moves playback to this screen's
          // list if the service held another.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
          startService(intent);

          eventName();

          getString(R.string.Audio460605_activity_title);
        }
      }
      else if (id == R.id.pause) {
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        if (isPlayingCurrent()) {
          Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingCurrent()) {
          Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null) {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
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
        return;
      }
    }
  }
  /**
   * The view is looked up once and cached; a missing view leaves the call without effect.
   */
  private void setCurrentTime(String time)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(time);
  }
  private void setTotalTime(String time)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(time);
  }
  /**
   * The text is stored before the view check, so trackText stays correct even when the layout has
   * no title view.
   */
  private void setTrackTitle(String title)
  {
    this.trackText = title;
    if (this.titleView == null)
      this.titleView = ((TextView)findViewById(R.id.track_title));
    if (this.titleView != null)
      this.titleView.setText(title);
  }
  /**
   * Making the label visible again keeps a blink cycle from leaving it hidden once playback moves
   * on from Paused.
   */
  private void stopBlink()
  {
    if ((this.blinkTimer != null) && (this.currentTimeView != null))
    {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  /**
   * True only when the service is bound, there is a playlist, and the service holds a playlist
   * that isSamePlaylist matches. Most UI updates and every broadcast handler depend on this test.
   */
  private boolean isPlayingCurrent()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }
  private void updatePlayButtons(boolean b)
  {
    // Exactly one of play and pause is visible: pause only while the service plays this playlist,
    // play in every other case, including a service that plays another list.
    b = ((b) && (isPlayingCurrent()));
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (b)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (b)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SEQUENTIAL sets the plain shuffle icon in the inactive color. SHUFFLE keeps the current
   * drawable and uses the active color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE:
        color = this.activeColor;
        break;
      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
   * color, and ALL_TRACKS the repeat icon in the active color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    int color = 0;
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      switch (repeatMode)
      {
      case OFF:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.activeColor;
        break;
      case ALL_TRACKS:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.activeColor;
        break;
      default:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The activity playlist takes the mode and is reshuffled when it is SHUFFLE. The service's
   * playlist takes the same mode and is shuffled only when hasSameOrder says its order differs
   * from the activity's, or when there is no activity playlist. The mode is then stored with
   * commit, and a toast is shown only for non-empty text, so the menu path, which passes null,
   * stays silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null)
    {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true))
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
    {
      showToast(toastText);
    }
  }
  /**
   * Updates the service and the playlist independently, either of which may be missing, then the
   * indicator. The mode name is stored with commit, so getRepeatMode reads it back even if both
   * are absent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
  {
    if (this.audioService != null)
    {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null)
    {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
    {
      showToast(toastText);
    }
  }

  /**
   * The item id carries the row position set in onCreateItemContextMenu; -1 goes to the
   * superclass. Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog starts
   * the fetch. Groups 1 to 3 first need write-settings permission, and groups from 11 up drive
   * playback and the cache service for that row. Handled groups return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    final int pos = menuItem.getItemId();
    if (pos == -1)
      return super.onContextItemSelected(menuItem);

    int groupId = menuItem.getGroupId();
    if (groupId == 6) {
      if (this.playlist != null) {
        AudioItem infoItem = this.playlist.getItem(pos);
        if (infoItem != null) {
          pendingItem = infoItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
    case 1:
      // The else belongs to the inner if, so with the sound disallowed nothing happens. Otherwise
      // it either proceeds or asks for write-settings permission, saving the type and position for
      // onActivityResult.
      if (this.allowRingtone)
        if (canWriteSettings())
          setAsSoundChecked(1, pos);
        else
          requestWriteSettingsPermission(1, pos);
      break;
    case 2:
      if (this.allowNotificationSound)
        if (canWriteSettings())
          setAsSoundChecked(2, pos);
        else
          requestWriteSettingsPermission(2, pos);
      break;
    case 3:
      if (this.allowAlarmSound)
        if (canWriteSettings())
          setAsSoundChecked(3, pos);
        else
          requestWriteSettingsPermission(3, pos);
      break;
    case 4:
      if (this.allowShare) {
        Intent shareIntent = null;
        int errorId;
        if (this.playlist != null) {
          AudioItem shareItem = this.playlist.getItem(pos);
          if (shareItem != null) {
            String shareTitle = getListeningText(shareItem);
            if (shareTitle.length() == 0)
              shareTitle = getString(R.string.listening_to, AppTheme.getAppName(this, this.themeId));
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareTitle);
          } else {
            errorId = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
          }
        } else {
          errorId = R.string.error_no_playlist;
          Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
        }

        if (shareIntent != null)
          startActivity(shareIntent);
      }
      break;
    case 11:
      if (this.playlist != null) {
        AudioItem playItem = this.playlist.getItem(pos);
        if ((playItem != null) && (playItem.isDownloadable()) && (!playItem.type.isLiveStream())) {
          // Each PendingIntent gets a fresh request code from IdGenerator, so intents that differ
          // only in extras are not merged into one by the system. The play intent carries the
          // playlist id, the manager prefix, the title when non-empty, and a nested PendingIntent
          // that reloads the playlist file, so the row can be played once its download finishes.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = playItem.title;
          Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", pos);
          playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null)
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
          playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460605_PlaylistManager.getPrefix());
          if ((title != null) && (!title.isEmpty()))
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
          Intent loadIntent = Audio460605_PlaylistManager.createLoadIntent(this, "Audio460605_playlist.json");
          playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (pendingIntent != null) {
            // A bound cache service is called directly. Otherwise the cache service is started
            // with a DOWNLOAD intent that carries the same auto-play PendingIntent.
            if (this.cacheService != null) {
              this.cacheService.download(playItem.uri, false, true, pendingIntent);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", playItem.uri);
              downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(downloadIntent);
            }
            eventName();
            getString(R.string.Audio460605_activity_title);
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case 12:
      if (this.playlist != null) {
        AudioItem downloadItem = this.playlist.getItem(pos);
        if ((downloadItem != null) && (downloadItem.isDownloadable()) && (!downloadItem.type.isLiveStream())) {
          // Download without auto-play: sent through a DOWNLOAD intent when the cache service is
          // not bound, otherwise queued directly. Live streams and items that are not downloadable
          // are skipped.
          if (this.cacheService == null) {
            Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", downloadItem.uri);
            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
            startService(downloadIntent);
          } else {
            this.cacheService.queueDownload(downloadItem.uri);
          }
        }
      }
      break;
    case 13:
      if ((this.playlist != null) && (this.cacheService != null)) {
        AudioItem cancelItem = this.playlist.getItem(pos);
        if (cancelItem != null)
          this.cacheService.cancelDownload(cancelItem.uri);
      }
      break;
    case 14:
    case 15:
      playTrack(pos);
      eventName();
      getString(R.string.Audio460605_activity_title);
      break;
    case 16:
      // Pause and stop act only when the service plays this playlist and this row is its current
      // track, so a long press on another row cannot stop what is playing.
      if ((this.audioService != null) && (this.playlist != null)
          && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(pos))) {
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null)
          && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(pos))) {
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 18:
      // For the current track the service seeks to 0. In both branches a bound cache service has
      // the item's size reset to 0, and the list is redrawn only when something changed.
      if ((this.audioService != null) && (this.playlist != null)) {
        boolean changed = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(pos))) {
          this.audioService.startPosition = 0;
          this.audioService.setAutoPlay(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null)
            this.cacheService.setItemSize(this.playlist.getUri(pos), 0);
          changed = true;
        } else if (this.cacheService != null) {
          this.cacheService.setItemSize(this.playlist.getUri(pos), 0);
          changed = true;
        }
        if (changed) {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    case 19:
      if (this.playlist != null) {
        AudioItem deleteItem = this.playlist.getItem(pos);
        if (deleteItem != null) {
          if (this.cacheService == null) {
            Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", deleteItem.uri);
            startService(deleteIntent);
          } else {
            this.cacheService.deleteCache(deleteItem.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }
  /**
   * Ticks the submenu entry that matches the current mode. Shuffle maps SEQUENTIAL to off and
   * anything else to on, and repeat defaults to off for any mode other than ONE_TRACK or
   * ALL_TRACKS.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem checkedItem = subMenu.findItem(id);
        if (checkedItem != null) checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(id);

        if (checkedItem != null) checkedItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }
  /**
   * Shuffle items set the mode but return false, so the superclass also sees them. Repeat items
   * count as handled only when a playlist exists. Anything left unhandled falls through to the
   * superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    switch (menuItem.getItemId())
    {
    case R.id.shuffle_mode_off:
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(shuffleMode, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setShuffleMode(shuffleMode, null);
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.stop:
      if (this.audioService != null)
      {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;
    case R.id.share:
      String shareText = "";
      // With a prepared service, the text is "listening to" plus the now-playing text and, for a
      // remote item, its URI. Otherwise it comes from the playlist's current item. If both give
      // nothing, the app name fills in.
      if ((this.audioService != null) && (this.audioService.isPrepared()))
      {
        String trackName = this.audioService.getNowPlayingText();
        if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track))))
        {
          shareText = getString(R.string.listening_to, new Object[] { trackName });
        }
        AudioItem item = this.audioService.getCurrentItem();
        if ((item != null) && (item.isRemote()))
        {
          if (shareText.length() > 0)
            shareText = shareText + " ";
          shareText = shareText + item.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        shareText = getListeningText(this.playlist.getCurrentItem());
      }

      if (shareText.length() == 0)
      {
        shareText = getString(R.string.listening_to, new Object[] { AppTheme.getAppName(this, this.themeId) });
      }
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);

      startActivity(intent);
      handled = true;
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved first, because the expanded playlist rebuilds the list and
      // refreshList restores from the saved value.
      saveListPosition();
      expandPlaylist();

      eventName();
      getString(R.string.Audio460605_activity_title);

      handled = true;
      break;
    default:
      handled = false;
    }

    return (handled) || (super.onOptionsItemSelected(menuItem));
  }
  /**
   * Places an empty playlist shell, carrying the name, modes and owner, in the manager's static
   * current-playlist slot. It then starts the manager's EXPAND action with the resource ids of the
   * track arrays, the file name, and a request to save after expanding. The result arrives as a
   * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress runs until then.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460605.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460605_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio460605/playlist_49";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio460605_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460605_track_files);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460605_track_titles);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460605_track_descriptions);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460605_track_types);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460605_playlist.json");
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefresh();
  }
  @Override
  public void onResume()
  {
    super.onResume();
  }
  /**
   * Binds the audio and cache services once, guarded by bindPending, registers the audio, ringtone
   * and playlist receivers only if not already registered, and finally refreshes the controls from
   * whatever the service already reports.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.bindPending))
    {
      this.bindPending = true;
      Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      // The cache service is bound under the same guard, so onStop can unbind both under the same
      // flags.
      bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    IntentFilter filter;
    if (this.audioReceiver == null)
    {
      filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
    }
    if (this.ringtoneReceiver == null)
    {
      filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
    }
    if (this.playlistReceiver == null)
    {
      filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460605.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460605.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460605.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
    }
    updateControls();
  }
  /**
   * Asks the manager to save an expandable playlist unless it is already saving or expanding. Then
   * it cancels the cache sync, unbinds both services, unregisters the receivers, and drops the
   * cached title view and seek bar so the next start looks them up again.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio460605_PlaylistManager.isSavingOrExpanding(this)))
    {
      requestSave();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound || this.bindPending)
    {
      // Both connections are unbound together, matching the paired bind in onStart.
      unbindService(this.audioConnection);
      unbindService(cacheConnection);
      this.serviceBound = false;
      this.bindPending = false;
    }

    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    stopRefresh();
  }
  @Override
  public void onDestroy()
  {
    // Cancelling the fetch and clearing the item keep a late result from trying to show a dialog
    // on a destroyed activity.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    this.blinkTimer.stop();
    super.onDestroy();
  }
  /**
   * Asks the manager to load the saved playlist file, passing maxAge in milliseconds as
   * MAX_AGE_MILLISECS. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460605.PlaylistManager.action.LOAD", null, this, Audio460605_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460605_playlist.json");
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  /**
   * The playlist is passed through the manager's static current-playlist slot, not through the
   * intent, so the slot must be set before the service runs.
   */
  private void requestSave()
  {
    Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460605.PlaylistManager.action.SAVE", null, this, Audio460605_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460605_playlist.json");
    Audio460605_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Stores the first fully visible row, the playlist's player state and its current index in the
   * activity's own preferences.
   */
  private void saveListPosition()
  {
    if (this.layoutManager == null)
    {
      return;
    }

    // This returns NO_POSITION when no row is fully visible, and the list then falls back to the
    // top. Values go to the activity's own preferences, not the file getPrefs opens.
    int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == RecyclerView.NO_POSITION)
    {
      position = 0;
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", position);
        if (this.playlist != null)
        {
          editor.putString("playerState", this.playlist.playerState.name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }
  /**
   * Scrolls to the stored row, or to row 0 when nothing has been stored.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
      {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }
  private void showToast(String toastText)
  {
    if ((toastText != null) && (toastText.length() > 0))
    {
      // One Toast is reused, so quick taps replace its text instead of queueing several toasts.
      if (this.toast == null)
      {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(toastText);
        this.toast.show();
      }
    }
  }
  /**
   * Returns "audio_event".
   */
  private static String eventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  /**
   * Dialog 2 is the track info view; it keeps its inflated layout in trackInfoView so
   * onPrepareDialog and onSaveInstanceState can reach it, and both OK and cancel clear
   * showingTrackInfo. Dialog 3 is the indeterminate progress shown while info is fetched;
   * cancelling it stops the task and removes the dialog so it is built fresh next time.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch(id)
    {
      case 2 :
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which)
              {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialogInterface)
              {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3 :
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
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
   * For dialog 2, fills the title and shows each optional section (artist, album, year, stream
   * stats, description) only when its text is non-empty, hiding its heading, divider and text
   * otherwise. For dialog 3, it starts the fetch task that fits the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch(id)
    {
      case 2 :
        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
          TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // A null or empty title shows the track_has_no_title string instead.
            String title = (this.trackTitle == null) || (this.trackTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackTitle;
            textView.setText(title);
          }
          View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
          View lineView = this.trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
          if ((this.trackArtist != null) && (this.trackArtist.length() > 0))
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(this.trackArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          headingView = this.trackInfoView.findViewById(R.id.album_heading);
          lineView = this.trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
          if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0))
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(this.trackAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          headingView = this.trackInfoView.findViewById(R.id.year_heading);
          lineView = this.trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
          if ((this.trackYear != null) && (this.trackYear.length() > 0))
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(this.trackYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);

          textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
          if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0))
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(this.trackShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          headingView = this.trackInfoView.findViewById(R.id.description_heading);
          lineView = this.trackInfoView.findViewById(R.id.description_line);

          textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
          if ((this.trackDescription != null) && (this.trackDescription.length() > 0))
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(this.trackDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
              // Scrolling is posted so it runs after the new text has been laid out; scrolling
              // earlier could be cut short by the old content height.
              if (scrollView != null)
                scrollView.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
          }
          else
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3 :
        AudioItem item = this.pendingItem;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // A stream whose URI equals lastBadHtml is not queried again; it goes straight to
            // showTrackInfo with empty metadata.
            if (isDifferentFromLastBadHtml(item.uri))
            {
              pendingItem = item;
              TrackInfoTask.Listener streamCallback = new AudioLoadCallback(this, item);
              StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
              trackInfoTask = streamTask;
              streamTask.execute(new String[] { item.uri });
            }
            else
            {
              showTrackInfo(item, TrackMetadata.empty());
            }
          }
          else
          {
            pendingItem = item;
            TrackInfoTask.Listener infoCallback = new TrackInfoCallback(this, item);
            if (item.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
              trackInfoTask = assetTask;
              try
              {
                String uri = item.uri;
                // Asset paths are the playlist folder plus "/" plus the item URI, with the URI
                // alone for a null or empty folder. Example: folder "Audio460605/playlist_49" and
                // URI "a.mp3" give "Audio460605/playlist_49/a.mp3".
                String folder = playlist != null ? playlist.folder : "Audio460605/playlist_49";
                String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
              }
              catch (IOException e)
              {
                // When the asset cannot be opened, the task and item are cleared, and
                // TrackInfoDefaultsTask is posted for the item in place of a fetched result.
                e.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null)
                {
                  handler.post(new TrackInfoDefaultsTask(this, item));
                }
              }
            }
            else
            {
              RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
              trackInfoTask = remoteTask;
              remoteTask.execute(new String[] { item.uri });
            }
          }
        }
        else if (handler != null)
        {
          // With no pending item, TrackInfoErrorTask is posted instead of starting a fetch.
          handler.post(new TrackInfoErrorTask(this));
        }
        break;
    }
  }
  /**
   * Called with a fetch result. It clears the task state at once, then on the UI thread removes
   * the progress dialog, fills the track info fields and shows dialog 2. Empty or null metadata
   * keeps just the item title and a blank stream section. Artist, album and year are always
   * cleared here, so those sections stay hidden.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    this.trackInfoTask = null;
    this.pendingItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          if ((metadata == null) || (metadata == TrackMetadata.empty()))
          {
            trackTitle = item.title;
            trackShoutcast = "";
          }
          else
          {
            String lineEnd = System.getProperty("line.separator");
            // The stream's song title goes below the item title after a blank line. Example: item
            // "Radio One" and song "Tune" give "Radio One", a line separator twice, then "Tune";
            // an empty song title leaves just "Radio One".
            trackTitle = (metadata.getSongTitle().length() > 0 ? item.title + lineEnd + lineEnd + metadata.getSongTitle() : item.title);

            String status = getString((metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            String listeners = getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) });
            String peakListeners = getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) });
            String maxListeners = getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) });
            String bitrate = getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) });

            // Five lines: online or offline status (a non-zero status means online), current and
            // unique listeners, peak, maximum and bitrate.
            trackShoutcast = (status + lineEnd + listeners + lineEnd + peakListeners + lineEnd + maxListeners + lineEnd + bitrate);
          }

          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastBadHtml(item.uri);
        }
      });
    }
  }
  /**
   * A null URI counts as not different, so it never starts a stream fetch.
   */
  private boolean isDifferentFromLastBadHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }
  /**
   * One listener serves both buttons, and it tells them apart by the which argument. Dismissing
   * the dialog goes to the separate cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, clickListener)
    .setNegativeButton(android.R.string.cancel, clickListener)
    .setOnCancelListener(cancelListener)
    .create()
    .show();
  }
  /**
   * Below API 23 apps need no runtime grant to write system settings, so this returns true there.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  /**
   * The type and position are saved before the dialog appears, so onActivityResult can resume the
   * request after the settings page returns.
   */
  private void requestWriteSettingsPermission(int type, int position)
  {
    this.pendingType = type;
    this.pendingPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which)
      {
        switch (which)
        {
        default:
          pendingType = -1;
          pendingPosition = -1;
          break;
        // The positive button opens the system write-settings page for this package, and the
        // result returns to onActivityResult with code 50. Any other button drops the pending
        // request.
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
          startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          pendingType = -1;
          pendingPosition = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialogInterface)
      {
        pendingType = -1;
        pendingPosition = -1;
      }
    });
  }
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE hides the
    // ringtone menu entry and blocks setting a ringtone.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  /**
   * Accepts only sound types 1, 2 and 4; any other value throws IllegalArgumentException. Callers
   * turn menu group 3 into 4 before getting here.
   */
  private String getSoundName(int type)
  {
    String name;
    switch (type)
    {
    default:
      throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    case 1:
      name = getString(R.string.ringtone);
      break;
    case 2:
      name = getString(R.string.notification_sound);
      break;
    case 4:
      name = getString(R.string.alarm_sound);
      break;
    }
    return name;
  }
  private static boolean isExternalStorageMounted()
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }
  /**
   * type is the menu group (1, 2 or 3) and is also used as the permission request code, so
   * onRequestPermissionsResult can tell the three apart. With storage permission already granted,
   * it maps 1 to 1, 2 to 2 and 3 to 4, calls setAsSound, and clears the pending pair.
   */
  private void setAsSoundChecked(int type, int position)
  {
    this.pendingType = type;
    this.pendingPosition = position;
    // Without storage permission, a rationale dialog or the system request runs first, and
    // setAsSound is reached from onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            switch (which)
            {
            default:
              pendingType = -1;
              pendingPosition = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              // pendingType, set just above from type, is the request code, the same value the
              // direct request below uses.
              ActivityCompat.requestPermissions(Audio460605.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingType = -1;
              pendingPosition = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            pendingType = -1;
            pendingPosition = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    switch(type)
    {
      case 1 :
        setAsSound(position, 1);
        break;
      case 2 :
        setAsSound(position, 2);
        break;
      case 3 :
        setAsSound(position, 4);
        break;
      default:
        break;
    }
    this.pendingType = -1;
    this.pendingPosition = -1;
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 are the menu types from setAsSoundChecked. Type 3 becomes sound
    // type 4 (alarm), exactly as in the switch there. Any other code goes to the superclass. The
    // pending pair is cleared in every case.
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsSound(this.pendingPosition, 1);
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsSound(this.pendingPosition, 2);
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsSound(this.pendingPosition, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingType = -1;
    this.pendingPosition = -1;
  }

  // Builds "title (artist, album, year)" plus the link for streams.
  private String getListeningText(AudioItem item)
  {
    // Example: title "Song", artist "A", no album, year "1999" give "Song (A, 1999)", and a remote
    // item adds a space and its URI. With no title the URI alone is used. The result is always
    // wrapped in the listening_to string, so an empty item still yields the template with an empty
    // argument.
    String shareText = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        if (item.isRemote())
        {
          shareText = (title.length() > 0 ? title + " " : title) + item.uri;
        }
        else
        {
          shareText = title;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
        {
          shareText = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { shareText });
  }
  // Points the audio service at the newly loaded playlist, keeping its current track.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // If the service's playlist no longer matches the activity's old one but isSamePlaylist says
    // it is the same list as the new one, the service's current track is found again in the new
    // playlist. The old index is kept if it still points at the same item; otherwise the search is
    // by item, then by URI. A service playlist that is a different list returns early, so the
    // service keeps it. Otherwise the new playlist takes the service's state and is handed over.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          // Example: the old index 3 no longer holds the playing item after expansion, so indexOf
          // locates it, say at 5. If both searches return -1, isValidIndex fails and the new
          // playlist's index is left unchanged.
          if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1)
              {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex))
          {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }
  private boolean cachedFileExists(String fileName)
  {
    // True only with a bound cache service, a non-empty file name, and a file at the path the
    // service gives for it.
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getItemPath(fileName)).exists());
  }
  /**
   * Follows the service's local broadcasts, but only while the service plays this screen's
   * playlist; broadcasts about any other list are dropped before any action is checked.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrent())
      {
        return;
      }

      String state;
      if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
      {
        state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
        intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant, because valueOf throws on a null or
        // unknown string.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing already shows pause and a zeroed time, so the controls look active before the
        // track is ready.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayButtons(true);
          stopBlink();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          break;
        case Stopped:
          if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          updatePlayButtons(false);
          stopBlink();
          // After a stop a real title is blanked, while the no_track placeholder is kept.
          if ((trackText != null) && (!trackText.equals(getString(R.string.no_track))))
          {
            setTrackTitle("");
          }
          break;
        case Playing:
          updateControls();
          updatePlayButtons(true);
          stopBlink();
          break;
        case Paused:
          updatePlayButtons(false);
          if (blinkTimer != null)
            blinkTimer.start();
          break;
        default:
          break;
        }
        // The list is redrawn after every state change, so row indicators follow playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track placeholder. A real text that arrives while the service
        // is stopped and a real title is already showing is blanked instead, which matches the
        // Stopped handling above.
        if ((state == null) || (state.length() == 0))
        {
          state = getString(R.string.no_track);
        }
        else
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (trackText != null) && (!trackText.equals(getString(R.string.no_track))))
          {
            state = "";
          }
        }
        setTrackTitle(state);
      }
      else if ((!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action))
          && ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)))
      {
        state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
        if (state != null)
        {
          setTrackTitle(state);
        }
      }
    }
  }
  @Override
  protected void onUserLeaveHint()
  {
  }
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist,
   * reapply the saved modes, sync the service and rebuild the list; LOADED also asks for a save
   * and refreshes the controls. NOT_LOADED falls back to expanding, EXPANDED and ERROR_EXPANDING
   * end the refresh progress, and SAVED is ignored.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      boolean syncWhenDone = true;

      if ("com.mivorio.dev717264.app887919.Audio460605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the playlist field is replaced, so it compares the service against the
        // old playlist: the service gets the new list only if it held none or held this screen's
        // list.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
          syncWhenDone = false;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio460605_PlaylistManager.getCurrentPlaylist();

        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          requestSave();
          if (syncWhenDone)
          {
            // syncWhenDone is true only when audioService was non-null, so this dereference is
            // covered.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateControls();
          if ((audioService != null) && (isPlayingCurrent()) && (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      }
      else if ("com.mivorio.dev717264.app887919.Audio460605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        expandPlaylist();
      else if ("com.mivorio.dev717264.app887919.Audio460605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
          syncWhenDone = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expanded = Audio460605_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (syncWhenDone)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The progress stops even when the manager had no playlist to hand over.
        stopRefresh();
      }
      else if (!"com.mivorio.dev717264.app887919.Audio460605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        if ("com.mivorio.dev717264.app887919.Audio460605.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
          if (status != null)
          {
            // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
            // otherwise.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch (playlistStatus)
            {
            case ERROR_EXPANDING:
              stopRefresh();
              break;
            default:
              break;
            }
          }
        }
      }
    }
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  // Brings the cache states of the playlist items in line with the files and the player.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by cacheConnection before execute; doInBackground reads the playlist and both services
     * through it.
     */
    Audio460605 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // With both a playlist and the cache service, each item that has a cache entry is checked.
      // The downloaded flag is cleared when caching is off or the file is gone, and a DOWNLOADED
      // state without the flag gets the flag back or drops to NONE. When the audio service is
      // bound, queued items are also resent for prefetch and playback states follow the service.
      // The result reports whether anything changed.
      Playlist playlist = this.activity.playlist;
      boolean changed = false;
      if ((playlist != null) && (this.activity.cacheService != null))
      {
        boolean useCache = CacheSettings.isCacheEnabled();
        boolean prefetch = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean sameAsService = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service plays another list, an empty item stands in for the current one, and
          // the current-item branch below is skipped anyway because sameAsService is false.
          AudioItem currentItem = sameAsService ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          // The loop checks isCancelled on each step, so cancelling in onStop ends it early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem playlistItem = this.activity.playlist.getItem(i);
            if (playlistItem != null)
            {
              String uri = playlistItem.uri;
              boolean isCurrent = playlistItem.isSameAs(currentItem);
              if (this.activity.cacheService.hasCacheItem(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if (!((useCache) && (this.activity.cachedFileExists(cacheItem.fileName))))
                  {
                    this.activity.cacheService.setItemDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((useCache) && (this.activity.cachedFileExists(cacheItem.fileName)))
                    this.activity.cacheService.setItemDownloaded(uri, true);
                  else
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                // The state comes from the cacheItem read before the updates above, so changes
                // made in this pass are not seen until the next sync.
                CacheItem.CacheState state = cacheItem.state;
                if ((prefetch) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((playlistItem.isDownloadable()) && (!playlistItem.type.isLiveStream()))
                  {
                    this.activity.cacheService.queueDownload(playlistItem.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!sameAsService) || (!isCurrent)))
                {
                  this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current item gets STREAMING, PLAYING or PAUSED according to the
              // service; a stopped service leaves it as it is.
              if ((sameAsService) && (isCurrent))
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  else
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  changed = true;
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the audio service only the download flags are reconciled. Rows that need no
          // change skip the changed flag through continue.
          int count = this.activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem playlistItem = this.activity.playlist.getItem(i);
            if (playlistItem != null)
            {
              String uri = playlistItem.uri;
              if (this.activity.cacheService.hasCacheItem(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((useCache) && (this.activity.cachedFileExists(cacheItem.fileName)))
                  {
                    continue;
                  }
                  this.activity.cacheService.setItemDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if ((useCache) && (this.activity.cachedFileExists(cacheItem.fileName)))
                    this.activity.cacheService.setItemDownloaded(uri, true);
                  else
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService service = this.activity.cacheService;
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // The list is redrawn only when a change was made and the task was not cancelled.
      if ((isCancelled()) || (!changed.booleanValue()) || (this.activity.recyclerView == null))
      {
        return;
      }
      RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }
}
