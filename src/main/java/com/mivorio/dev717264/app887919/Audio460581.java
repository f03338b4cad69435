/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and lets each track be played, shared, cached, shown in an info dialog or set as a
 * ringtone, notification or alarm sound. Playback runs in AudioService and cached copies are
 * handled by AudioCacheService; both are bound in onStart and unbound in onStop, commands go to
 * the player as startService intents, and its state comes back as local broadcasts to
 * AudioServiceReceiver. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio460581_PlaylistManager, which takes and returns
 * playlists through its static current-playlist slot and announces results to
 * PlaylistManagerReceiver. The activity's playlist and the service's may be separate objects, so
 * most actions first check isPlayingPlaylist or isSamePlaylist. Shuffle and repeat modes are kept
 * in shared preferences and override the modes of a loaded playlist.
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

public class Audio460581 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  /**
   * The field is static, so every instance shares one gate; shouldShowAds asks it with the tag
   * "none".
   */
  private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
  /**
   * Taken from the binder on connection and cleared in onDestroy. onServiceDisconnected only
   * clears serviceBound and leaves this set, so the code checks this field for null rather than
   * relying on the flag.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  /**
   * Created anew on each cache-service connection and cancelled in onStop; only the latest run is
   * tracked.
   */
  private CacheSyncTask cacheTask;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Inflated by onCreateDialog for dialog 2, then read by onPrepareDialog to fill the sections and
   * by onSaveInstanceState to read the scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's ScrollView. It is saved with the instance state, reapplied
   * after the description is laid out, and reset to 0 whenever showTrackInfo fills the dialog for
   * a new track.
   */
  int trackInfoScrollY;
  /**
   * Section texts of the info dialog; a null or empty value hides the matching section in
   * onPrepareDialog, and all of them are carried across recreation in the instance state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details the progress dialog (id 3) is fetching. It is non-null from the
   * context-menu choice until the fetch ends or is cancelled, and it is saved in the bundle so a
   * recreated activity can start the fetch again when the dialog is prepared.
   */
  AudioItem pendingTrackItem;
  /**
   * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and every completion path clears it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A stream address compared by isNewHtml; a live stream whose address equals it skips the
   * network fetch. Declared volatile, so a write on one thread is seen by others, and kept across
   * recreation under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays say the tracks must be expanded by the playlist manager. In that
   * case the list travels through the JSON file, the refresh action is offered, and onStop and
   * onRestart save or reload it.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 starts once both the playlist and the service exist. onCreate sets it
   * false, and both autoplay paths clear it after use.
   */
  private boolean autoPlayPending;
  /**
   * Set when a configuration change retains state and cleared again in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, or null before the menu is built or when the refresh action is removed;
   * the refresh indicator is shown by expanding its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to start the indicator made before the menu existed; onCreateOptionsMenu
   * carries it out, and it is kept across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the options menu keeps the refresh item; set from playlistExpandable in
   * onCreate and restored from the bundle.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog should be shown. showTrackInfo sets it, the dialog's OK button or
   * cancelling clears it, and onPrepareDialog and onCreate read it.
   */
  boolean showingTrackInfo;
  /**
   * The activity's own playlist. It may be a different object from the service's playlist even
   * when isSamePlaylist says both hold the same list, which is why mode changes are applied to
   * both.
   */
  private Playlist playlist;
  private PlaylistLoader playlistLoader;
  private static boolean isFirstRun = true;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private int musicControlsColor;
  /**
   * Holds this fixed start value until applyThemeColors replaces it from the theme or from
   * applyColors.
   */
  private int accentColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound turns true only in onServiceConnected, while bindRequested is true from the
   * bindService call on. onStop unbinds when either is set, so a binding that is still connecting
   * is released too.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Last text passed to setTrackTitle, stored even when no view was found; it is compared with the
   * no_track string to decide whether the shown title may be replaced.
   */
  private String statusText;
  /**
   * Each tick flips the current-time label between VISIBLE and INVISIBLE. INVISIBLE keeps its
   * layout space, so the row does not shift while blinking. The blinking marks a paused track.
   */
  private boolean timeVisible = false; private BlinkTimer blinker = new BlinkTimer(new Runnable() { @Override public void run() { if (Audio460581.this.currentTimeView != null) { Audio460581.this.currentTimeView.setVisibility(Audio460581.this.timeVisible ? View.VISIBLE : View.INVISIBLE); Audio460581.this.timeVisible = !Audio460581.this.timeVisible; } } }); private final Handler handler = new Handler();
  /**
   * Refreshes the seek bar and current-time label from the service once a second. It reposts
   * itself only while the service reports playing, so a pause or stop ends the loop, and
   * updateControls starts it again. A position of -1 means none is known, and the label then reads
   * 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run() {
      if (Audio460581.this.audioService != null) {
        if (Audio460581.this.seekBar != null) {
          int pos = Audio460581.this.audioService.getCurrentPosition();
          if (pos != -1) {
            Audio460581.this.seekBar.setProgress(pos);
            Audio460581.this.setCurrentTimeText(TimeFormatter.format(pos));
          }
          else {
            Audio460581.this.seekBar.setProgress(pos);
            Audio460581.this.setCurrentTimeText("0:00");
          }
          if (Audio460581.this.audioService.isPlaying()) {
            Audio460581.this.seekBar.postDelayed(Audio460581.this.progressUpdater, 1000L);
          }
        }
        else {
          debugLogSeekBar();
        }
      }
    }
  };
  /**
   * Request kind and playlist row of a ringtone-type action that is waiting on a permission; -1
   * means none. Both are stored before any dialog or system prompt so the result callbacks can
   * finish the action, and both are cleared on refusal or completion.
   */
  private int pendingPermissionRequest = -1;
  private int pendingItemIndex = -1;
  /**
   * Read again from PodcastPreferences on each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * One toast is reused, so a new message replaces the one on screen instead of queueing behind
   * it.
   */
  private Toast toast = null;
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service object; later code still checks audioService
      // for null.
      Audio460581.this.audioService = ((AudioService)((ServiceBinder)service).serviceRef.get());
      Audio460581.this.serviceBound = true;
      Audio460581.this.updateControls();
      debugLogSeekBar();
      // A paused track of this playlist makes the time label blink as soon as the connection is
      // made.
      if ((Audio460581.this.audioService != null) && (Audio460581.this.isPlayingPlaylist())
          && (Audio460581.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Audio460581.this.startTimeBlink();
      }

      // Reconciles the two playlists. A service with no playlist or an empty one receives the
      // activity's. A service already holding the same list gives its object to the activity and
      // the adapter, so both share the current index and state. debugLogCache returns false, so
      // autoplay is switched off in both cases.
      if ((Audio460581.this.playlist != null) && (Audio460581.this.audioService != null)) {
        Playlist servicePlaylist = Audio460581.this.audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          Audio460581.this.audioService.setPlaylist(Audio460581.this.playlist);
          Audio460581.this.audioService.startPosition = 0;
          Audio460581.this.audioService.setAutoPlay(debugLogCache());
        }
        else if (Audio460581.this.playlist.isSamePlaylist(servicePlaylist)) {
          Audio460581.this.playlist = servicePlaylist;
          Audio460581.this.audioService.startPosition = 0;
          Audio460581.this.audioService.setAutoPlay(debugLogCache());
          debugLogCache();
          PlaylistAdapter adapter = (PlaylistAdapter)Audio460581.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        debugLogCache();
        // A track requested by the launching intent plays only when the service is stopped, or
        // paused on a different playlist; in any other state current playback is left alone. The
        // request is cleared either way, so it acts once.
        if (Audio460581.this.autoPlayTrack >= 0) {
          if (Audio460581.this.audioService.isStopped() || (Audio460581.this.audioService.isPaused()
              && !Audio460581.this.playlist.isSamePlaylist(Audio460581.this.audioService.getPlaylist()))) {
            Audio460581.this.playTrack(Audio460581.this.autoPlayTrack);
          }
          Audio460581.this.autoPlayTrack = -1;
          Audio460581.this.autoPlayPending = false;
        }
        else if (Audio460581.this.autoPlayPending) {
          Audio460581.this.playTrack(0);
          Audio460581.this.autoPlayPending = false;
        }

      }

      // The indicators are redrawn because the mode getters can fall back to the service's modes
      // when preferences are unavailable.
      Audio460581.this.updateModeIndicators();
    }
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      Audio460581.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      Audio460581.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      Audio460581.this.cacheServiceBound = true;
      // The cache service is pointed at the shared audio_cache.dat file first, and then the
      // activity's own cache file name is passed to mergeAndDelete.
      Audio460581.this.cacheService.switchCache("audio_cache.dat");
      Audio460581.this.cacheService.mergeAndDelete("Audio460581_cache.dat");
      debugLogCache();
      // The activity field must be set before execute, because doInBackground reads the playlist
      // and both services through it.
      Audio460581.this.cacheTask = new CacheSyncTask();
      Audio460581.this.cacheTask.activity = Audio460581.this;
      Audio460581.this.cacheTask.execute();
    }
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      Audio460581.this.cacheServiceBound = false;
      Audio460581.this.playlistLoader = null;
      debugLogCache();
    }
  };
  private int displayRotation = -1;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  private int autoPlayTrack = -1; int themeColor = -1;

  // Status flags without side effects.
  private static boolean debugLogControls() {
    return true;
  }

  private static boolean debugLogSeekBar() {
    return false;
  }

  private static boolean debugLogNowPlaying() {
    return true;
  }

  private static boolean debugLogCache() {
    return false;
  }

  private void startRefreshIndicator()
  {
    // Without a menu item yet, the request is remembered, and onCreateOptionsMenu starts the
    // indicator when it builds the item.
    this.startProgressWhenReady = (this.refreshMenuItem == null);
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    }
  }

  private void stopRefreshIndicator() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    // Also clears a deferred request, so a later menu build does not restart the indicator.
    this.startProgressWhenReady = false;
  }

  private void updateControls() {
    // Looked up on every call, because onStop drops the reference and the view may have been
    // rebuilt.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar == null) {
      return;
    }

    // The controls are live only while the service holds this activity's playlist; otherwise the
    // else branch resets everything to the idle state.
    if ((this.audioService != null) && (isPlayingPlaylist())) {
      this.seekBar.setEnabled(true);
      String timeText;
      // Duration and position are read only once the player is prepared; before that only the bar
      // is reset.
      if (this.audioService.isPrepared()) {
        this.seekBar.setMax(this.audioService.getDuration());
        // The title comes from the service only when the title view has not been found yet, no
        // title is set, or it shows no_track, so a title or error text set by a broadcast is kept.
        // playTrack clears trackTitleView to force this refresh.
        if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
        {
          String title = this.audioService.getNowPlayingText();
          setTrackTitle(title);
        }
        int pos = this.audioService.getCurrentPosition();
        if (pos != -1) {
          this.seekBar.setProgress(pos);
          timeText = TimeFormatter.format(pos);
        }
        else {
          this.seekBar.setProgress(0);
          timeText = "0:00";
        }
        setCurrentTimeText(timeText);
        // A duration of -1 means none is known and shows as 0:00, like an unknown position.
        int duration = this.audioService.getDuration();
        if (duration != -1)
          timeText = TimeFormatter.format(duration);
        else {
          timeText = "0:00";
        }
        setTotalTimeText(timeText);
        // Starts the once-a-second updater, which stops itself when playback stops.
        if (this.audioService.isPlaying()) {
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else {
        this.seekBar.setProgress(0);
      }

      // The listener is replaced on every call. Only user drags act: the service seeks only if it
      // still plays this playlist, while the label always follows the thumb.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if ((!fromUser) || (Audio460581.this.audioService == null)) {
            return;
          }
          if (Audio460581.this.isPlayingPlaylist()) {
            Audio460581.this.audioService.seekTo(progress);
          }
          Audio460581.this.setCurrentTimeText(TimeFormatter.format(progress));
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
      // updatePlayPauseButtons checks again that this playlist is the one playing before it shows
      // pause.
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
    else {
      // Idle state: nothing can be seeked, both times read 0:00, the title reads no_track,
      // blinking stops and the rows are redrawn.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void savePlaylist() {
    // The playlist itself travels through the manager's static slot, which is set before
    // startService; the intent carries only the action and the JSON file name.
    Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460581.PlaylistManager.action.SAVE", null, this, Audio460581_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460581_playlist.json");
    Audio460581_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  private void stopTimeBlink() {
    if (this.blinker == null) return;
    if (this.currentTimeView == null) return;
    this.blinker.stop();
    // Forces VISIBLE because the blinker may have stopped on its INVISIBLE half.
    this.currentTimeView.setVisibility(View.VISIBLE);
  }

  private void startTimeBlink() {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  private String describeTrack(AudioItem item) {
    // Builds the share text for an item. With title Song, artist A, no album and year 1999 the
    // result is "Song (A, 1999)"; album B and year 1999 without an artist give "Song (B, 1999)"; a
    // year alone gives "Song (1999)"; no details leave "Song". A remote item gets a space and its
    // uri appended, an item without a title uses its uri alone, and a null item gives an empty
    // description.
    String description = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) details = details + ", " + album;
            if (hasYear) details = details + ", " + year;
          }
          else if (!hasAlbum) {
            if (hasYear) details = details + year;
          }
          else {
            details = details + album;
            if (hasYear) details = details + ", " + year;
          }
          title = details + ")";
        }
        description = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
      }
      else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          description = item.uri;
        }
      }
    }
    // The description, even an empty one, is always wrapped in the listening_to string.
    return getString(R.string.listening_to, description);
  }

  private void loadPlaylist(long maxAgeMs) {
    // maxAgeMs goes to the manager's load action; onCreate sends one day or 0 and onRestart sends
    // one day. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460581.PlaylistManager.action.LOAD", null, this, Audio460581_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460581_playlist.json");
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
    startService(intent);
  }

  private boolean cacheFileExists(String path) {
    // False without a cache service or for a null or empty name; otherwise the service maps the
    // name to a path and the existence of that file decides.
    return (this.cacheService != null) && (path != null) && (path.length() > 0) && (new File(this.cacheService.getItemPath(path)).exists());
  }

  private boolean isNewHtml(String html) {
    // True for any non-null address other than lastBadHtml; a null address gives false, so a live
    // stream without an address opens the dialog without a fetch.
    return (html != null) && (!html.equals(this.lastBadHtml));
  }

  /**
   * Called by the fetch callbacks and by onPrepareDialog. The task fields are cleared at once on
   * the calling thread, and the dialog work is posted to the handler, which was created with the
   * activity on the main thread.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.handler == null) return;
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        Audio460581.this.removeDialog(3);
        String streamInfo = "";
        // Both null and the shared empty() instance, compared by identity, mean there is no stream
        // data; the dialog then shows only the item's title and description.
        if ((info != null) && (info != TrackMetadata.empty())) {
          String newLine = System.getProperty("line.separator");
          // When the stream reports a song title, the title section holds the item title, a blank
          // line, and then the song title.
          Audio460581.this.trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;
          // Any nonzero status counts as online.
          String status = (info.status != 0) ? Audio460581.this.getString(R.string.metadata_status_online) : Audio460581.this.getString(R.string.metadata_status_offline);
          // Builds one line each for status, current and unique listeners, peak listeners, maximum
          // listeners and bitrate, joined with the platform line separator.
          String listenerInfo = status + newLine + Audio460581.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) });
          String dailyPeakInfo = listenerInfo + newLine + Audio460581.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) });
          String peakInfo = dailyPeakInfo + newLine + Audio460581.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) });
          streamInfo = peakInfo + newLine + Audio460581.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
        } else {
          Audio460581.this.trackInfoTitle = item.title;
        }
        Audio460581.this.trackInfoShoutcast = streamInfo;
        // Artist, album and year are blanked so that values from an earlier track do not show.
        Audio460581.this.trackInfoArtist = "";
        Audio460581.this.trackInfoAlbum = "";
        Audio460581.this.trackInfoYear = "";
        Audio460581.this.trackInfoDescription = item.description;
        // A newly filled dialog starts scrolled to the top.
        Audio460581.this.trackInfoScrollY = 0;
        Audio460581.this.showingTrackInfo = true;
        // showDialog reuses the dialog after it is first created and calls onPrepareDialog each
        // time, which copies these fields into the views.
        Audio460581.this.showDialog(2);
        Audio460581.this.isNewHtml(item.uri);
      }
    });
  }

  private void showShuffleMode(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      // SHUFFLE keeps the current image and takes the accent color; SEQUENTIAL and any other mode
      // reset the image and take the inactive color.
      switch (shuffleMode) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE:
        color = this.accentColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // The local and the service playlists are updated separately because they may be different
    // objects. The service copy is reshuffled only when its order differs from the local one, so a
    // single shared object is not shuffled twice.
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist)))) {
        servicePlaylist.shuffle();
      }
    }
    showShuffleMode(shuffleMode);
    // Saved as the enum name under PLAYLIST_MODE, where readShufflePref reads it back; commit
    // writes synchronously.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    // Menu choices pass null, so only the on-screen toggles show a toast.
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  private void showRepeatMode(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      // OFF shows the plain icon in the inactive color, and ONE_TRACK shows the repeat-one icon in
      // the accent color. ALL_TRACKS shows the plain icon and also ends in the accent color,
      // because the last setColorFilter call replaces the earlier one.
      switch (repeatMode) {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.accentColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.accentColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // Applied to the service and to the local playlist, then shown and saved under REPEAT_MODE.
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    showRepeatMode(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // One listener serves both buttons and tells them apart by its which argument; back or a touch
    // outside the dialog goes to cancelListener instead.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while the service plays this
   * activity's playlist, so playback of another playlist still offers play here.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = (isPlaying) && (isPlayingPlaylist());
    if (this.playButton == null) this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null) {
      if (showPause) this.playButton.setVisibility(View.GONE); else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null) this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null) {
      if (showPause) this.pauseButton.setVisibility(View.VISIBLE); else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  private void handlePermissionRequest(final int reqCode, final int itemIndex)
  {
    // Stored first so that the rationale dialog, the system prompt and onRequestPermissionsResult
    // can finish or drop the same request.
    this.pendingPermissionRequest = reqCode;
    this.pendingItemIndex = itemIndex;
    // Without the grant, storage access must be asked for first.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale is due, the app's own confirm dialog comes first, and the
      // system prompt follows only on OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio460581.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio460581.this.pendingPermissionRequest);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              Audio460581.this.pendingPermissionRequest = -1;
              Audio460581.this.pendingItemIndex = -1;
              break;
            default:
              Audio460581.this.pendingPermissionRequest = -1;
              Audio460581.this.pendingItemIndex = -1;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Audio460581.this.pendingPermissionRequest = -1;
            Audio460581.this.pendingItemIndex = -1;
          }
        });
        return;
      }

      // The request kind doubles as the request code, so onRequestPermissionsResult can map the
      // answer back to the ringtone type.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, reqCode);
      return;
    }

    // With the permission already held, request kinds 1, 2 and 3 become ringtone types 1, 2 and 4,
    // the codes getRingtoneTypeName accepts; any other kind does nothing.
    switch (reqCode) {
    case 1:
      setRingtone(itemIndex, 1);
      break;
    case 2:
      setRingtone(itemIndex, 2);
      break;
    case 3:
      setRingtone(itemIndex, 4);
    }

    this.pendingPermissionRequest = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Hands a freshly loaded playlist to the service while keeping the service's place in it. If the
   * service held the activity's previous list, the new list goes over as it is; if it plays some
   * other list, nothing changes. Otherwise the index is kept when the service's item at that index
   * is still its current item, or else the current item is looked up in the new list, first as an
   * item and then by uri; an index that is not found is not applied.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // Example: the service's index is 3, but the item there is not the one playing. The
          // playing item is then found in the new list, say at 5, and 5 becomes the new list's
          // current index.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
            AudioItem audioItem = this.audioService.getCurrentItem();
            if (audioItem != null) {
              index = newPlaylist.indexOf(audioItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(audioItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied so that saveListPosition stores the service's actual state.
        newPlaylist.playerState = this.audioService.getState();
      }
      // Also reached when the service has no playlist at all.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      // Created once with empty text; setText fills it before each show.
      if (this.toast == null) {
        // The text is set below.
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void setTotalTimeText(String text) {
    if (this.totalTimeView == null) this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  private void requestSettingsPermission(final int reqCode, final int itemIndex)
  {
    this.pendingPermissionRequest = reqCode;
    this.pendingItemIndex = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          settingsIntent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
          Audio460581.this.startActivityForResult(settingsIntent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          Audio460581.this.pendingPermissionRequest = -1;
          Audio460581.this.pendingItemIndex = -1;
          break;
        default:
          Audio460581.this.pendingPermissionRequest = -1;
          Audio460581.this.pendingItemIndex = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        Audio460581.this.pendingPermissionRequest = -1;
        Audio460581.this.pendingItemIndex = -1;
      }
    });
  }
  private void setCurrentTimeText(String text) {
    if (this.currentTimeView == null) this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  private void applyThemeColors(int themeColors)
  {
    // A themeColors value of -1 takes the accent from the toolbar theme's text color; any other
    // value becomes the accent directly. The inactive color is the theme's secondary color derived
    // from the accent, or the accent itself when there is no toolbar theme. Play, pause, previous,
    // next, the title and both time labels take the accent, while the shuffle and repeat
    // indicators start in the inactive color.
    if (themeColors != -1) {
      this.accentColor = themeColors;
    }
    else {
      int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
      }
    }
    this.inactiveColor = this.accentColor;
    int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), this.accentColor);
    }
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.accentColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.accentColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(this.accentColor);
  }

  /**
   * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
   * and telephony for type 1. Each failure shows a long toast and stops. On success the work
   * goes to SetRingtoneService, which reports back by broadcast.
   */
  private void setRingtone(int itemIndex, int type)
  {
    String failText;
    // Each failed check shows a toast naming the ringtone type; getRingtoneTypeName throws for any
    // type other than 1, 2 or 4.
    if (!isStorageMounted()) {
      failText = getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(type) });
      Toast.makeText(this, failText, Toast.LENGTH_LONG).show();
      return;
    }

    if (this.playlist != null) {
      AudioItem item = null;
      if (this.playlist.isValidIndex(itemIndex)) {
        item = this.playlist.getItem(itemIndex);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          failText = getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(type) });
          Toast.makeText(this, failText, Toast.LENGTH_LONG).show();
          return;
        }

        // A ringtone (type 1) needs a voice radio; notification and alarm sounds do not.
        if ((hasTelephony()) || (type != 1)) {
          // The item, its playlist folder and the type go to SetRingtoneService.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
        else
        {
          failText = getString(R.string.unable_to_set_ringtone_on_wifi);
          Toast.makeText(this, failText, Toast.LENGTH_LONG).show();
        }
      }
      else {
        failText = getString(R.string.error_could_not_get_selected_item);
        Toast.makeText(this, failText, Toast.LENGTH_LONG).show();
        return;
      }
    }
    else {
      failText = getString(R.string.error_no_playlist);
      Toast.makeText(this, failText, Toast.LENGTH_LONG).show();
      return;
    }
  }

  private void setTrackTitle(String title) {
    // statusText changes even when the view is missing, so later checks see the intended title.
    this.statusText = title;
    if (this.trackTitleView == null) this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(title);
  }

  private void playTrack(int index)
  {
    // The index is set first, so the local playlist moves even when no service is connected yet.
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    AudioItem source;
    // The item is read through the adapter; with no adapter or no item at that position, nothing
    // is started.
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (adapter != null)
      source = (AudioItem)adapter.getItem(index);
    else {
      source = null;
    }
    if ((source == null) || (this.audioService == null)) return;
    // The service is given this playlist first, so the index in the play intent refers to it.
    this.audioService.setPlaylist(this.playlist);
    this.audioService.startPosition = 0;
    this.audioService.setAutoPlay(false);
    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
    startService(intent);
    // Dropping the cached title view makes the next updateControls look it up again and take the
    // title from the service.
    this.trackTitleView = null;
    // When not yet bound, the play intent itself is used to bind, and onServiceConnected refreshes
    // the controls; when bound, they are refreshed now.
    if (!this.serviceBound) {
      this.bindRequested = true;
      bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      updateControls();
    }
  }

  private String getRingtoneTypeName(int type) {
    int stringId;
    // Only 1, 2 and 4 are valid; anything else throws IllegalArgumentException.
    switch (type) {
    case 1:
      stringId = R.string.ringtone;
      break;
    case 2:
      stringId = R.string.notification_sound;
      break;
    case 4:
      stringId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(stringId);
  }

  private static String getEventKey() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private void expandPlaylist() {
    // Asks the manager to rebuild the playlist from the four track resource arrays. A playlist
    // built with only the name, the saved modes and this class name goes through the manager's
    // static slot, and the intent asks for a save once the expansion is done. The refresh
    // indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460581.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460581_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio460581/playlist_25";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();

    Playlist newPlaylist = builder.build();
    Audio460581_PlaylistManager.setCurrentPlaylist(newPlaylist);

    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460581_track_files);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460581_track_titles);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460581_track_descriptions);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460581_track_types);
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460581_playlist.json");
    intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshIndicator();
  }
  private void refreshPlaylistView() {
    // Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
    // scroll row. Pending autoplay follows: a requested track, or track 0 when autoPlayPending is
    // set, starts only if the service is stopped or paused on another list. Both requests are
    // cleared afterwards, and with neither present the method returns early.
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio460581);
      this.recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0) {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
        {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else {
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
        {
          playTrack(0);
        }
      }

      this.autoPlayPending = false;
    }
  }
  private SharedPreferences getPrefs() {
    // One preferences file holds shuffle and repeat; it is separate from the activity-private file
    // that getPreferences uses for the list position.
    return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
  }
  private Playlist.RepeatMode getRepeatMode() {
    // readRepeatPref falls back to OFF whenever preferences exist, so the playlist and service
    // fallbacks below are reached only when getSharedPreferences returns null.
    Playlist.RepeatMode repeatMode = readRepeatPref();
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

  private Playlist.ShuffleMode getShuffleMode() {
    // Same rule as getRepeatMode: the stored value, or SEQUENTIAL by default, comes first whenever
    // preferences exist.
    Playlist.ShuffleMode shuffleMode = readShufflePref();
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

  private void updateModeIndicators() {
    showShuffleMode(getShuffleMode());
    showRepeatMode(getRepeatMode());
  }

  private Playlist.RepeatMode readRepeatPref() {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
      return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return null;
  }

  private Playlist.ShuffleMode readShufflePref() {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
      return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return null;
  }

  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Defaults to the top row when nothing was saved.
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
  }

  private void saveListPosition()
  {
    if (this.layoutManager != null) {
      // NO_POSITION when no row is completely visible, for example with an empty list; it is
      // stored as 0.
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);

          // The playlist's player state and current index are stored alongside the scroll row.
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }
  private boolean isPlayingPlaylist() {
    // True only when the service's playlist is the same list as the activity's, as judged by
    // isSamePlaylist; false when either side is missing.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  private boolean canWriteSettings() {
    // Below API 23 (M) the write-settings permission is granted at install, so no check is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony()
  {
    // A missing manager counts as telephony present; PHONE_TYPE_NONE means no voice radio.
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return true;
  }

  private static boolean isStorageMounted()
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning the storage can be read and
    // written.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 is the return from the write-settings screen. If the permission is now held
    // and a request is waiting, it continues with the storage check; otherwise the waiting request
    // is dropped. The result code is not read, because the permission itself is tested.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.pendingPermissionRequest != -1) && (this.pendingItemIndex != -1))
          handlePermissionRequest(this.pendingPermissionRequest, this.pendingItemIndex);
      }
      else {
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null) return;
    int id = view.getId();
    if (id == R.id.play) {
      // Play gives the service this playlist and starts its current index, or 0 without a
      // playlist, with player type 0.
      if (this.audioService == null) return;
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
      intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
      startService(intent);
      getEventKey();
      getString(R.string.Audio460581_activity_title);
    }
    else if (id == R.id.pause) {
      if (this.audioService == null) return;
      Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
      startService(intent);
    }
    else if (id == R.id.stop) {
      if (this.audioService == null) return;
      Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
      startService(intent);
    }
    else if (id == R.id.prev) {
      // While the service plays this playlist, previous goes to the service; otherwise only the
      // local index moves and the rows are redrawn, with no playback started.
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
      else if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      // Next follows the same rule as previous, and the local move counts as a manual advance.
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
      else if (this.playlist != null) {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio460581_activity_title);

    // The music controls are inflated from the stub before any control is looked up, because
    // findViewById cannot find views that are still inside a stub.
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from the music_controls layout instead of taking
      // the stub's.
      viewStub.setInflatedId(View.NO_ID);
      View inflatedView = viewStub.inflate();
      if (inflatedView == null)
      {
        viewStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null) this.playButton.setOnClickListener(this);
    if (this.pauseButton == null) this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
    ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
    if (imageButton != null) imageButton.setOnClickListener(this);
    imageButton = (ImageButton)findViewById(R.id.next);
    if (imageButton != null) imageButton.setOnClickListener(this);
    imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) imageButton.setOnClickListener(this);
    imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imageButton != null) imageButton.setOnClickListener(this);

    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // Tells RecyclerView that item changes never change its own size, so it can skip a relayout of
    // itself.
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    // The theme id is read once and used to look up the app name for share texts.
    if (this.themeColor == -1) {
      this.themeColor = AppTheme.getThemeId(this);
    }
    boolean alreadyExpanded = false;
    // On recreation the dialog texts, the pending fetch, the status text and the menu flags come
    // back from the bundle; a restored status text is shown at once.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      // A restored pending fetch, like a showing info dialog, makes the load below use a maximum
      // age of 0 instead of one day.
      alreadyExpanded = this.pendingTrackItem != null;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Autoplay is taken from the launching intent only on a fresh start, so recreation does not
    // restart a track.
    if (intent != null && savedInstanceState == null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;

    // When the manager is idle, an expandable list is loaded from the JSON file and arrives by
    // broadcast, while a fixed list is built from the resource arrays and shown at once. When the
    // manager is busy, the activity waits for its broadcast and restarts the indicator only if an
    // expansion is running.
    if (!Audio460581_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460581_track_types, R.array.Audio460581_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // 86400000 ms is one day.
        long maxPlaylistAgeMs = 86400000L;
        if ((this.showingTrackInfo) || (alreadyExpanded)) {
          maxPlaylistAgeMs = 0L;
        }
        loadPlaylist(maxPlaylistAgeMs);
      }
      else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio460581/playlist_25";
        Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio460581_track_files, R.array.Audio460581_track_titles, R.array.Audio460581_track_descriptions, R.array.Audio460581_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.ownerClassName = getClass().getName();
        this.playlist = trackBuilder.build();
        refreshPlaylistView();
      }
    }
    else {
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460581_track_types, R.array.Audio460581_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      boolean isExpanding = Audio460581_PlaylistManager.isExpanding(this);

      if (isExpanding) startRefreshIndicator();
    }

    // The hardware volume keys control playback volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Loads the banner into the content ad layout; reloadAds does the same.
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) this.displayRotation = display.getRotation();
    // -1 makes the colors come from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int dialogId) {
    String message = null;
    // Dialog 2 shows track details, and dialog 3 shows an indeterminate progress message while
    // they are fetched. The OK button and cancelling of dialog 2 both clear showingTrackInfo, so
    // it is not shown again after recreation.
    switch (dialogId) {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Audio460581.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog) {
          Audio460581.this.showingTrackInfo = false;
        } } ).create();
    case 3:
      ProgressDialog dialog = new ProgressDialog(this);

      message = getString(R.string.getting_track_info);
      dialog.setMessage(message);
      dialog.setIndeterminate(true);
      // Cancelling the progress dialog cancels the running fetch and forgets the item;
      // removeDialog discards the dialog, so the next showDialog(3) builds a fresh one.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (Audio460581.this.trackInfoTask != null) {
            Audio460581.this.trackInfoTask.cancel(true);
            Audio460581.this.trackInfoTask = null;
            Audio460581.this.pendingTrackItem = null;
            Audio460581.this.removeDialog(3);
          }
        }
      });
      return dialog;
    }

    return super.onCreateDialog(dialogId);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (this.shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needed, and a start request made before the menu existed
    // is carried out now that the item exists.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        startRefreshIndicator();
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Finishes with the base class's createOptionsMenu, not onCreateOptionsMenu.
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public void onDestroy() {
    // Cancels the fetch and drops the service reference before the base class tears down; stopping
    // the blinker ends its changes to the time label.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    this.blinker.stop();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    // Repeat choices need a playlist; without one they fall through to the base class. Shuffle
    // choices always apply but leave handled false, so the base class still sees them.
    switch (item.getItemId()) {
    case R.id.repeat_mode_off:
      if (this.playlist == null) break;
      setRepeatMode(Playlist.RepeatMode.OFF, null);
      handled = true; break;
    case R.id.repeat_mode_single:
      if (this.playlist == null) break;
      setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      handled = true; break;
    case R.id.repeat_mode_all:
      if (this.playlist == null) break;
      setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      handled = true; break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true; break;
    case R.id.share:
      // The share text prefers the service's now-playing text while it is prepared, plus the uri
      // of a remote current item. Otherwise it uses the local current track as described by
      // describeTrack, and failing both, the app name in the listening_to form.
      String nowPlaying = "";
      if ((this.audioService != null) && (this.audioService.isPrepared())) {
        String nowPlayingText = this.audioService.getNowPlayingText();
        if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track))))
        {
          nowPlaying = getString(R.string.listening_to, new Object[] { nowPlayingText });
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote())) {
          if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
          nowPlaying = nowPlaying + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        AudioItem currentItem = this.playlist.getCurrentItem();
        nowPlaying = describeTrack(currentItem);
      }
      if (nowPlaying.length() == 0) {
        nowPlaying = getString(R.string.listening_to, new Object[] { AppTheme.getAppName(this, this.themeColor) });
      }

      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", nowPlaying);
      startActivity(intent);
      handled = true;
      break;
    case R.id.refresh:
      // The scroll row is saved before the expansion replaces the list, so refreshPlaylistView can
      // restore it.
      saveListPosition();
      expandPlaylist();
      getEventKey();
      getString(R.string.Audio460581_activity_title);
      handled = true; break;
    case R.id.stop:
      if (this.audioService != null) {
        Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(intent2);
      }
      handled = true;
      break;
    }

    return (handled) || (super.onOptionsItemSelected(item));
  }

  @Override
  public void onPause() {
    super.onPause();
    // The list position, player state and current index are saved each time the activity leaves
    // the foreground.
    saveListPosition();
    this.retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == 2) {
      // Filled only while the dialog is meant to show. Each section (artist, album, year, stream
      // info, description), with its heading and divider, is hidden (GONE) when its text is empty.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
        return;
      }

      // An empty or missing title shows the track_has_no_title text.
      TextView s = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (s != null) {
        s.setText(((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      }

      View header = this.trackInfoView.findViewById(R.id.artist_heading);
      View div = this.trackInfoView.findViewById(R.id.artist_line);
      s = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
        if (header != null) header.setVisibility(View.VISIBLE);
        if (div != null) div.setVisibility(View.VISIBLE);
        if (s != null) {
          s.setText(this.trackInfoArtist);
          s.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (header != null) header.setVisibility(View.GONE);
        if (div != null) div.setVisibility(View.GONE);
        if (s != null) s.setVisibility(View.GONE);
      }

      View header2 = this.trackInfoView.findViewById(R.id.album_heading);
      View div2 = this.trackInfoView.findViewById(R.id.album_line);
      s = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
        if (header2 != null) header2.setVisibility(View.VISIBLE);
        if (div2 != null) div2.setVisibility(View.VISIBLE);
        if (s != null) {
          s.setText(this.trackInfoAlbum);
          s.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (header2 != null) header2.setVisibility(View.GONE);
        if (div2 != null) div2.setVisibility(View.GONE);
        if (s != null) s.setVisibility(View.GONE);
      }

      View header3 = this.trackInfoView.findViewById(R.id.year_heading);
      View div3 = this.trackInfoView.findViewById(R.id.year_line);
      s = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
        if (header3 != null) header3.setVisibility(View.VISIBLE);
        if (div3 != null) div3.setVisibility(View.VISIBLE);
        if (s != null) {
          s.setText(this.trackInfoYear);
          s.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (header3 != null) header3.setVisibility(View.GONE);
        if (div3 != null) div3.setVisibility(View.GONE);
        if (s != null) s.setVisibility(View.GONE);
      }

      View header4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View div4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
      s = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
        if (header4 != null) header4.setVisibility(View.VISIBLE);
        if (div4 != null) div4.setVisibility(View.VISIBLE);
        if (s != null) {
          s.setText(this.trackInfoShoutcast);
          s.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (header4 != null) header4.setVisibility(View.GONE);
        if (div4 != null) div4.setVisibility(View.GONE);
        if (s != null) s.setVisibility(View.GONE);
      }

      View header5 = this.trackInfoView.findViewById(R.id.description_heading);
      View div5 = this.trackInfoView.findViewById(R.id.description_line);
      s = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
        if (header5 != null) header5.setVisibility(View.VISIBLE);
        if (div5 != null) div5.setVisibility(View.VISIBLE);
        if (s != null) {
          s.setText(this.trackInfoDescription);
          s.setVisibility(View.VISIBLE);
          // The scroll is posted so it runs after the new text is laid out; ScrollView clamps an
          // offset that lies beyond the content.
          final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scroll != null)
            scroll.post(new Runnable()
            {
              @Override
              public void run() {
                scroll.scrollTo(0, Audio460581.this.trackInfoScrollY);
              }
            });
        }
      }
      else {
        if (header5 != null) header5.setVisibility(View.GONE);
        if (div5 != null) div5.setVisibility(View.GONE);
        if (s != null) s.setVisibility(View.GONE);
      }
    }
    else if (dialogId == 3)
    {
      final AudioItem pending = this.pendingTrackItem;
      // Dialog 3 starts the fetch for pendingTrackItem; with no item, the dialog is removed by a
      // posted runnable.
      if (pending == null) {
        if (this.handler == null) return;
        this.handler.post(new Runnable()
        {
          @Override
          public void run() {
            Audio460581.this.removeDialog(3);
          }
        });
        return;
      }
      // A live stream is fetched only if its address passes isNewHtml; otherwise the info dialog
      // opens at once with empty stream data.
      if (pending.type.isLiveStream()) {
        if (isNewHtml(pending.uri)) {
          this.pendingTrackItem = pending;
          Audio460581.StreamInfoTaskCallback callback = new Audio460581.StreamInfoTaskCallback(pending);
          StreamInfoTask streamTask = new StreamInfoTask(callback);
          this.trackInfoTask = streamTask;
          streamTask.execute(new String[] { pending.uri });
        }
        else {
          TrackMetadata info = TrackMetadata.empty();
          showTrackInfo(pending, info);
        }
      }
      else {
        this.pendingTrackItem = pending;
        RemoteInfoTaskCallback callback = new Audio460581.RemoteInfoTaskCallback(pending);
        // A bundled asset is opened under the playlist folder, or under the default folder when
        // there is no playlist, and read by AssetInfoTask; any other item is fetched by address
        // with RemoteInfoTask.
        if (pending.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          this.trackInfoTask = assetTask;
          try {
            String assetPath = pending.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : "Audio460581/playlist_25";
            if ((folder != null) && (!"".equals(folder)))
              assetPath = folder + "/" + assetPath;
            AssetFileDescriptor fd = getAssets().openFd(assetPath);
            assetTask.execute(new AssetFileDescriptor[] { fd });
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the fetch is dropped and the dialog shows only the
            // item's own title and description.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if (this.handler == null) return;
            this.handler.post(new Runnable()
            {
              @Override
              public void run() {
                Audio460581.this.removeDialog(3);
                TrackMetadata md = null;
                Audio460581.this.showTrackInfo(pending, md);
              }
            });
          }
        } else {
          RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
          this.trackInfoTask = remoteTask;
          remoteTask.execute(new String[] { pending.uri });
        }
      }
    }
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry for the current shuffle mode, and further on the one for the repeat
    // mode, which defaults to off.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = submenu.findItem(resId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int resId = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ONE_TRACK:
          resId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          resId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        item = submenu.findItem(resId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1, 2 and 3 come from handlePermissionRequest and run setRingtone with types 1, 2 and 4
    // when the first result is a grant; a denial does nothing. The pending fields are cleared
    // after every code, including those passed on to the base class.
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setRingtone(this.pendingItemIndex, 1);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setRingtone(this.pendingItemIndex, 2);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setRingtone(this.pendingItemIndex, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingPermissionRequest = -1;
    this.pendingItemIndex = -1;
  }
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only an expandable list is refreshed. The manager's saved status decides: EXPANDED starts a
    // new expansion, SAVED reloads the file with a one-day maximum age, and any other status does
    // nothing.
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio460581_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise the key
    // is left out and onCreate reads 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scroller = this.trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null) {
        this.trackInfoScrollY = scroller.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }

    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  @Override
  public void onStart() {
    super.onStart();

    this.streamType = PodcastPreferences.getPlayerType(this);
    // Both services are bound together, once per start; the audio binding carries the START action
    // and player type 0.
    if ((!this.serviceBound) && (!this.bindRequested)) {
      this.bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each of the three receivers is registered only if it is not already present. All go through
    // the local broadcast manager, so only broadcasts sent inside this app process reach them.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460581.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460581.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460581.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // Brings the controls up to date in case the service is already connected.
    updateControls();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved when the activity stops, unless a save is already running.
    if ((this.playlistExpandable) && (!Audio460581_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }

    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    // Both connections are released together, since onStart binds them together; the flags are
    // reset so the next onStart binds again.
    if (this.serviceBound || this.bindRequested) {
      unbindService(this.audioServiceConnection);
      unbindService(cacheServiceConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }

    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Cached views are dropped, so the next updateControls and setTrackTitle look them up again.
    this.trackTitleView = null;
    this.seekBar = null;

    // Also clears any deferred start of the indicator.
    stopRefreshIndicator();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected final void applyColors(int accentColor, int tc)
  {
    // An accentColor of -1 leaves the controls background alone; tc goes on to applyThemeColors,
    // where -1 again means the toolbar theme.
    if (accentColor != -1)
    {
      this.musicControlsColor = accentColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(this.musicControlsColor);
    }
    applyThemeColors(tc);
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu cm, int position) {
    // Each entry's group id names the action and its item id is the row position, which
    // onContextItemSelected reads back. Positions outside the playlist get no entries, the
    // ringtone entry needs telephony, and the info entry needs a non-null item.
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        cm.setHeaderTitle(item.title);
        cm.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        cm.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
        cm.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        cm.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        cm.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled)
        cm.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventKey();
    getString(R.string.Audio460581_activity_title);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio460581_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    return adHelper.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void reloadAds() {
    super.reloadAds();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id carries the row position; -1 goes straight to the base class.
    int position = item.getItemId();

    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
    case 1:
      if (!this.ringtoneMenuEnabled) return true;
      // Ringtone-type entries first need the write-settings permission and then pass the
      // storage-permission check in handlePermissionRequest, which calls setRingtone. A disabled
      // entry still returns true.
      if (canWriteSettings())
        handlePermissionRequest(1, position);
      else
        requestSettingsPermission(1, position);
      break;
    case 2:
      if (!this.notificationMenuEnabled) return true;
      if (canWriteSettings())
        handlePermissionRequest(2, position);
      else
        requestSettingsPermission(2, position);
      break;
    case 3:
      if (!this.alarmMenuEnabled) return true;
      if (canWriteSettings())
        handlePermissionRequest(3, position);
      else
        requestSettingsPermission(3, position);
      break;
    case 4:
      if (!this.shareMenuEnabled) return true;
      // Sharing a row uses describeTrack; an item that cannot be read or a missing playlist shows
      // a toast instead.
      String trackDescription = "";
      String toastText = "";
      Intent intent = null;
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
          trackDescription = describeTrack(audioItem);
          if (trackDescription.length() == 0) {
            trackDescription = getString(R.string.listening_to, new Object[] { AppTheme.getAppName(this, this.themeColor) });
          }

          intent = new Intent("android.intent.action.SEND");
          intent.setType("text/plain");
          intent.putExtra("android.intent.extra.TEXT", trackDescription);
        }
        else {
          toastText = getString(R.string.error_could_not_get_selected_item);
          Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
      } else {
        toastText = getString(R.string.error_no_playlist);
        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
      }
      if (intent != null) startActivity(intent);
      break;
    case 6:
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
          // The item is stored first, because onPrepareDialog for dialog 3 reads it to start the
          // fetch.
          this.pendingTrackItem = audioItem;
          showDialog(3);
        }
      }
      break;
    case 11:
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(position);
        // Downloads a non-live item and plays it afterwards. A play intent carrying the row index,
        // playlist id, manager prefix, title and a PendingIntent that reloads the JSON playlist is
        // wrapped in a PendingIntent and given to the cache service, directly when bound or
        // through a DOWNLOAD intent otherwise.
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          // Fresh request codes from IdGenerator keep the two PendingIntents apart, since
          // PendingIntents that differ only in their extras are otherwise matched to the same one.
          int autoPlayRequestCode = IdGenerator.next();

          Intent cacheIntent = null;

          Playlist cachePlaylist = this.playlist;
          String trackTitle = audioItem.title;
          Intent audioIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
          audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
          audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

          if (cachePlaylist != null) audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", cachePlaylist.id);
          audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460581_PlaylistManager.getPrefix());
          if ((trackTitle != null) && (!trackTitle.isEmpty())) {
            audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
          }

          Intent loadIntent = Audio460581_PlaylistManager.createLoadIntent(this, "Audio460581_playlist.json");
          final PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
          audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", loadPending);

          PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayRequestCode, audioIntent, 0);

          if (autoPlayPendingIntent != null) {
            AudioCacheService cacheBinder = this.cacheService;
            if (cacheBinder != null) {
              cacheBinder.download(audioItem.uri, false, true, autoPlayPendingIntent);
            }
            else {
              cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
              startService(cacheIntent);
            }

            getEventKey();
            getString(R.string.Audio460581_activity_title);
          }
          else {
            String err = getString(R.string.error_unable_to_start_audio_service);
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
          }
        }
      } break;
    case 12:
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(position);
        // Queues a download without playback, by a binder call when bound or otherwise through a
        // DOWNLOAD intent with autoplay off.
        if ((audioItem != null) && (audioItem.isDownloadable()))
        {
          if (!audioItem.type.isLiveStream()) {
            AudioCacheService cacheBinder = this.cacheService;
            Intent cacheIntent = null;
            if (cacheBinder != null) {
              cacheBinder.queueDownload(audioItem.uri);
            }
            else {
              cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
            }

            if (cacheIntent != null) startService(cacheIntent);
          }
        }
      } break;
    case 13:
      // Cancelling needs the bound cache service; without it nothing happens.
      if ((this.playlist != null) && (this.cacheService != null)) {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null)
          this.cacheService.cancelDownload(audioItem.uri);
      }
      break;
    case 14:
    case 15:
      playTrack(position);
      getEventKey();
      getString(R.string.Audio460581_activity_title);
      break;
    case 16:
      // Pause acts only when the row is the current track of the list the service is playing; stop
      // below follows the same rule.
      if ((this.audioService != null) && (this.playlist != null) && 
        (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
      {
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(pauseIntent);
      }

      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && 
        (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
      {
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(stopIntent);
      }

      break;
    case 18:
      // For the current track of the playing list the service rewinds to 0 and the cached size is
      // reset; for any other row only the cached size is reset, which needs the cache service. The
      // rows are redrawn when something changed.
      if ((this.audioService != null) && (this.playlist != null)) {
        boolean somethingRemoved = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
          this.audioService.startPosition = 0;
          this.audioService.setAutoPlay(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setItemSize(this.playlist.getUri(position), 0);
          }
          somethingRemoved = true;
        }
        else if (this.cacheService != null) {
          this.cacheService.setItemSize(this.playlist.getUri(position), 0);
          somethingRemoved = true;
        }

        if (somethingRemoved) {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    case 19:
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
          // The cached copy is deleted through the binder when bound, or otherwise through a
          // DELETE intent.
          if (this.cacheService == null) {
            Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
          else {
            this.cacheService.deleteCache(audioItem.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Completion handler for asset and remote fetches. It clears the task fields and posts to the
   * handler the removal of the progress dialog and the opening of the info dialog, even when the
   * metadata is empty.
   */
  private class RemoteInfoTaskCallback
    implements TrackInfoTask.Listener
  {
    AudioItem item;

    RemoteInfoTaskCallback(AudioItem xitem)
    {
      this.item = xitem;
    }

    @Override
    public void onTrackInfo(final TrackMetadata info)
    {
      if (this.item == null) return;
      Audio460581.this.trackInfoTask = null;
      Audio460581.this.pendingTrackItem = null;

      if (Audio460581.this.handler == null) return;
      Audio460581.this.handler.post(new Runnable() {
        @Override
        public void run() {
          Audio460581.this.removeDialog(3);
          Audio460581.this.showTrackInfo(Audio460581.RemoteInfoTaskCallback.this.item, info);
        }
      });
    }
  }

  /**
   * Completion handler for live-stream fetches. Empty metadata only closes the progress dialog,
   * with no info dialog; any other result opens the info dialog the same way
   * RemoteInfoTaskCallback does.
   */
  private class StreamInfoTaskCallback
    implements TrackInfoTask.Listener
  {
    AudioItem item;

    StreamInfoTaskCallback(AudioItem item)
    {
      this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackMetadata info)
    {
      if (info == TrackMetadata.empty())
      {
        Audio460581.this.trackInfoTask = null;
        Audio460581.this.pendingTrackItem = null;
        if (Audio460581.this.handler == null) return;
        Audio460581.this.handler.post(new Runnable() {
          @Override
          public void run() {
            Audio460581.this.removeDialog(3);
          }
        });
        return;
      }
      if (this.item == null) return;
      Audio460581.this.trackInfoTask = null;
      Audio460581.this.pendingTrackItem = null;

      if (Audio460581.this.handler == null) return;
      Audio460581.this.handler.post(new Runnable() {
        @Override
        public void run() {
          Audio460581.this.removeDialog(3);
          Audio460581.this.showTrackInfo(Audio460581.StreamInfoTaskCallback.this.item, info);
        }
      });
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String status;
      if ("com.mivorio.dev717264.app887919.Audio460581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist is replaced, by comparing the service's list with the
        // activity's previous one; a service without a playlist also receives the new one.
        boolean serviceNeedsRefresh = (Audio460581.this.audioService != null) && ((Audio460581.this.audioService.getPlaylist() == null) || (Audio460581.this.audioService.getPlaylist().isSamePlaylist(Audio460581.this.playlist)));
        // The modes from preferences override those stored in the loaded file.
        Playlist.RepeatMode rp = Audio460581.this.getRepeatMode();
        Playlist.ShuffleMode sp = Audio460581.this.getShuffleMode();
        Playlist loadedPlaylist = Audio460581_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Audio460581.this.playlist = loadedPlaylist;

          Audio460581.this.playlist.repeatMode = rp;
          Audio460581.this.playlist.shuffleMode = sp;
          Audio460581.this.syncServicePlaylist(Audio460581.this.playlist);
          Audio460581.this.refreshPlaylistView();
          Audio460581.this.updateModeIndicators();
          // The loaded list is saved again at once.
          Audio460581.this.savePlaylist();

          if (serviceNeedsRefresh) {
            Audio460581.this.audioService.setPlaylist(Audio460581.this.playlist);
            Audio460581.this.audioService.startPosition = 0;
          }

          debugLogControls();
          Audio460581.this.updateControls();
          debugLogSeekBar();
          if ((Audio460581.this.audioService != null) && (Audio460581.this.isPlayingPlaylist())
              && (Audio460581.this.audioService.getState() == AudioService.PlaybackState.Paused))
          {
            Audio460581.this.startTimeBlink();
          }

          debugLogCache();
        }
      }
      else if ("com.mivorio.dev717264.app887919.Audio460581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved file exists, so the list is rebuilt by expansion.
        Audio460581.this.expandPlaylist();
      }
      else if ("com.mivorio.dev717264.app887919.Audio460581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as the loaded case, but without a save here, since expandPlaylist asked the
        // manager to save after expanding; the indicator stops whether or not a playlist arrived.
        boolean serviceNeedsRefresh = (Audio460581.this.audioService != null) && ((Audio460581.this.audioService.getPlaylist() == null) || (Audio460581.this.audioService.getPlaylist().isSamePlaylist(Audio460581.this.playlist)));
        Playlist.RepeatMode rp = Audio460581.this.getRepeatMode();
        Playlist.ShuffleMode sp = Audio460581.this.getShuffleMode();
        Playlist loadedPlaylist = Audio460581_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Audio460581.this.playlist = loadedPlaylist;

          Audio460581.this.playlist.repeatMode = rp;
          Audio460581.this.playlist.shuffleMode = sp;
          Audio460581.this.syncServicePlaylist(Audio460581.this.playlist);
          Audio460581.this.refreshPlaylistView();
          Audio460581.this.updateModeIndicators();

          if (serviceNeedsRefresh) {
            Audio460581.this.audioService.setPlaylist(Audio460581.this.playlist);
            Audio460581.this.audioService.startPosition = 0;
          }

          debugLogCache();
        }

        Audio460581.this.stopRefreshIndicator();
      }
      else if ("com.mivorio.dev717264.app887919.Audio460581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev717264.app887919.Audio460581.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING is acted on, by
        // stopping the indicator.
        status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
        if (status == null) return;
        PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
        switch (pStatus) {
        case ERROR_EXPANDING:
          Audio460581.this.stopRefreshIndicator();
          break;
        default:
          break;
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      debugLogCache();
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Every player broadcast is ignored unless the service plays this activity's playlist.
      if (!Audio460581.this.isPlayingPlaylist()) return;
      if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
      {
        // valueOf throws for a null or unknown state name.
        String value = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
        intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(value)) {
        // Preparing shows the new title and the pause button, stops the blinking and resets the
        // bar and time.
        case Preparing:
          if (Audio460581.this.audioService != null) {
            Audio460581.this.setTrackTitle(Audio460581.this.audioService.getNowPlayingText());
          }
          Audio460581.this.updatePlayPauseButtons(true);
          Audio460581.this.stopTimeBlink();
          if (Audio460581.this.seekBar != null) {
            Audio460581.this.seekBar.setProgress(0);
          }
          Audio460581.this.setCurrentTimeText("0:00");
          break;
        // Stopped resets the bar and label, shows play, stops blinking, and blanks the title
        // unless it reads no_track.
        case Stopped:
          if (Audio460581.this.seekBar == null) {
            Audio460581.this.seekBar = ((SeekBar)Audio460581.this.findViewById(R.id.seekbar));
          }
          if (Audio460581.this.seekBar != null) {
            Audio460581.this.seekBar.setProgress(0);
          }
          Audio460581.this.setCurrentTimeText("0:00");
          Audio460581.this.updatePlayPauseButtons(false);
          Audio460581.this.stopTimeBlink();
          if ((Audio460581.this.statusText != null) && (!Audio460581.this.statusText.equals(Audio460581.this.getString(R.string.no_track)))) {
            Audio460581.this.setTrackTitle("");
          }
          break;
        // Playing refreshes every control, which also restarts the once-a-second updater.
        case Playing:
          debugLogControls();
          Audio460581.this.updateControls();
          Audio460581.this.updatePlayPauseButtons(true);
          Audio460581.this.stopTimeBlink();
          break;
        case Paused:
          Audio460581.this.updatePlayPauseButtons(false);
          Audio460581.this.startTimeBlink();
          break;
        default:
          break;
        }

        // The rows are redrawn after every state change.
        RecyclerView.Adapter adapter = Audio460581.this.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio460581.this.seekBar != null) {
          // POSITION_CHANGED carries the position in SEEK_POSITION, defaulting to 0.
          int curPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
          Audio460581.this.seekBar.setProgress(curPosition);
          Audio460581.this.setCurrentTimeText(TimeFormatter.format(curPosition));
        }
        else {
          debugLogSeekBar();
        }
      }
      else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        debugLogNowPlaying();
        // An empty text becomes no_track; a non-empty one is blanked while the service is stopped
        // and a title other than no_track shows, matching the Stopped handling.
        String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0)) {
          if ((Audio460581.this.audioService != null) && (Audio460581.this.audioService.getState() == AudioService.PlaybackState.Stopped) && 
            (Audio460581.this.statusText != null) && (!Audio460581.this.statusText.equals(Audio460581.this.getString(R.string.no_track)))) {
            text = "";
          }
        }
        else {
          text = Audio460581.this.getString(R.string.no_track);
        }

        Audio460581.this.setTrackTitle(text);
      }
      else if ((!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action))
          && ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio460581.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Reconciles, in the background, the cache service's record for each playlist item with the
   * files on disk and with the player. A record marked downloaded whose file is missing, or with
   * caching disabled, loses the mark; a DOWNLOADED state without the mark gains it if the file
   * exists and otherwise falls to NONE. With the audio service bound, queued items are queued
   * again when auto-download is on, stale PLAYING or STREAMING states become STOPPED, and the
   * current item takes its state from the player. It returns whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio460581 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (this.activity.cacheService != null))
      {
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (this.activity.audioService != null) {
          boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service plays another list, a placeholder item stands in; the current-item
          // branches below also require samePlaylist.
          AudioItem currentAudioItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = this.activity.playlist.size();
          // isCancelled is checked for each row, so cancelling the task in onStop ends the loop
          // early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String fromUri = item.uri;
            boolean itemIsCurrent = item.isSameAs(currentAudioItem);

            if (this.activity.cacheService.hasCacheItem(fromUri))
            {
              CacheItem cx = this.activity.cacheService.getCacheItem(fromUri);

              if (cx.downloaded)
              {
                if (!((storageAvailable) && (this.activity.cacheFileExists(cx.fileName)))) {
                  this.activity.cacheService.setItemDownloaded(fromUri, false);
                  changed = true;
                }
              }
              else if (cx.state == CacheItem.CacheState.DOWNLOADED)
              {
                if ((storageAvailable) && (this.activity.cacheFileExists(cx.fileName)))
                  this.activity.cacheService.setItemDownloaded(fromUri, true);
                else {
                  this.activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              CacheItem.CacheState cs = cx.state;
              // Queued records are queued again only with auto-download on and only for
              // downloadable, non-live items.
              if ((autoDownload) && (cs == CacheItem.CacheState.QUEUED))
              {
                if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                  this.activity.cacheService.queueDownload(item.uri);
              }
              else if (((cs == CacheItem.CacheState.PLAYING) || (cs == CacheItem.CacheState.STREAMING)) && (
                (!samePlaylist) || (!itemIsCurrent))) {
                this.activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            if ((samePlaylist) && (itemIsCurrent)) {
              CacheItem.CacheState state;
              if (this.activity.audioService.isPlaying()) {
                if (this.activity.audioService.isStreaming()) {
                  state = CacheItem.CacheState.STREAMING;
                }
                else {
                  state = CacheItem.CacheState.PLAYING;
                }
              }
              else {
                // A current item that is neither playing nor paused keeps its recorded state.
                if (!this.activity.audioService.isPaused()) continue;
                state = CacheItem.CacheState.PAUSED;
              }
              this.activity.cacheService.setItemStatus(fromUri, state);
              changed = true;
            }
          }
        }
        else
        {
          // Without the player, only the file checks run; rows that need no change skip the
          // changed flag through continue.
          int count = this.activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String fromUri = item.uri;
            if (this.activity.cacheService.hasCacheItem(fromUri))
            {
              CacheItem cx = this.activity.cacheService.getCacheItem(fromUri);

              if (cx.downloaded)
              {
                if ((storageAvailable) && (this.activity.cacheFileExists(cx.fileName))) {
                  continue;
                }
                this.activity.cacheService.setItemDownloaded(fromUri, false);
              }
              else
              {
                if (cx.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if ((storageAvailable) && (this.activity.cacheFileExists(cx.fileName)))
                  this.activity.cacheService.setItemDownloaded(fromUri, true);
                else
                  this.activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }

          }

        }
      }
      else if (this.activity.playlist != null) {
        AudioCacheService cacheService = this.activity.cacheService;
      }

      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // The adapter is redrawn on the main thread only when something changed and the task was not
      // cancelled.
      if ((!isCancelled()) && (changed.booleanValue()) && 
        (this.activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
