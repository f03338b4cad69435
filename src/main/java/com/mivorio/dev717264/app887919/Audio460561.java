/*
 * Runs an audio player screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback and AudioCacheService for downloads, and mirrors playback state in the seek bar, time
 * labels, play/pause buttons and shuffle/repeat icons. The playlist is either built inline from
 * resource arrays or, when expandable, loaded, expanded and saved through
 * Audio460561_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes all of that and saves the playlist. When the audio service connects, the activity adopts
 * the service's copy of the playlist or hands its own over, then runs any pending auto-play.
 * Context menu groups drive ringtone setting (through write-settings and storage permission
 * steps), sharing, track info dialogs, downloads and per-row playback commands, while shuffle and
 * repeat modes persist in SharedPreferences and are pushed to both the local and the service
 * playlist.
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
import android.text.format.DateUtils;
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

public class Audio460561 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  /**
   * Keys for the values written in onSaveInstanceState and read back in onCreate; changing a key
   * string silently drops that value on the next restore, because the reads fall back to null,
   * false or 0.
   */
  private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
  private static final String EXTRA_START_PROGRESS_AFTER_ACTION_READY = "StartProgressWhenActionReady";
  private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String EXTRA_SCROLL_Y = "TrackInfoScrollY";
  private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String EXTRA_STATUS_TEXT = "StatusText";

  /**
   * On each cache service connection the service is switched to this file and then
   * AUDIO_CACHE_MERGED_FILE is passed to mergeAndDelete, always in that order.
   */
  private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
  private static final String AUDIO_CACHE_MERGED_FILE = "Audio460561_cache.dat";

  /**
   * Keys in the prefs() file. The stored values are enum constant names read back with valueOf, so
   * renaming a RepeatMode or ShuffleMode constant makes an old stored value throw
   * IllegalArgumentException when read.
   */
  private static final String PREF_REPEAT = "REPEAT_MODE";
  private static final String PREF_SHUFFLE = "PLAYLIST_MODE";

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reconciles each playlist item's cache record with the files on disk and, when the audio
   * service is bound, with live playback state, all off the main thread, then redraws the list if
   * any record was rewritten. The activity field must be assigned before execute, because
   * doInBackground dereferences it without a null check; cacheConnection does this.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    Audio460561 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Object[] params) {
      // Set whenever a cache record is rewritten; returned so onPostExecute redraws the list only
      // when something actually changed.
      boolean changed = false;

      if (activity.playlist != null && activity.cacheService != null) {
        // Both settings are read once per run, so a change to them takes effect on the next sync,
        // which starts on the next cache service connection.
        boolean keep = CacheSettings.isCacheEnabled();
        boolean auto = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // playing is true only when the service holds this same playlist; in every other case
          // current is AudioItem.empty() and the isCurrent result is used only together with
          // playing, so no row is treated as current.
          boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem current = (playing) ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();

          // isCancelled is checked on every pass, so the cancel(true) issued in onStop ends the
          // loop at the next item rather than after the whole list.
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(current);

              if (activity.cacheService.hasCacheItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                // A record flagged downloaded is kept only while caching is enabled and its file
                // still exists. For example, with keep true but the file deleted from storage,
                // isFileCached returns false, the flag is cleared and changed is set.
                if (cacheItem.downloaded) {
                  if (!(keep && activity.isFileCached(cacheItem.fileName))) {
                    activity.cacheService.setItemDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keep && activity.isFileCached(cacheItem.fileName)) {
                    activity.cacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                // Auto-download requeues only records already QUEUED whose item is downloadable
                // and not a live stream. A record left in PLAYING or STREAMING that is no longer
                // the service's current item of this playlist is marked STOPPED.
                CacheItem.CacheState state = cacheItem.state;

                // Handle auto download
                if (auto && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.queueDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playing || !isCurrent)) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // This step sits outside the hasCacheItem check, so the status call is made for the
              // service's current item whether or not it had a record. While playing it gets
              // STREAMING or PLAYING depending on isStreaming, while paused it gets PAUSED, and in
              // any other state it is left as it was.
              if (playing && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  activity.cacheService.setItemStatus(uri,
                      (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the file reconciliation runs. The continue statements
          // skip rows whose record already agrees with disk, so changed is set only for records
          // that were rewritten.
          int size = activity.playlist.size();

          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;

              if (activity.cacheService.hasCacheItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                if (cacheItem.downloaded) {
                  if (keep && activity.isFileCached(cacheItem.fileName)) {
                    continue;
                  }

                  activity.cacheService.setItemDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }

                  if (keep && activity.isFileCached(cacheItem.fileName)) {
                    activity.cacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }

                changed = true;
              }
            }
          }
        }
      }

      return changed;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Any row may have changed, so the whole adapter is reloaded with notifyDataSetChanged
      // instead of per-item notifications.
      boolean changed = result;

      if (!isCancelled()) {
        if (changed) {
          if (activity.recycler != null) {
            RecyclerView.Adapter adapter = activity.recycler.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it
   * whether ads may be shown.
   */
  private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

  private static boolean firstRun = true;

  /**
   * -1 means not yet resolved; onCreate fills it from AppTheme, and the share actions use it to
   * look up the app name for the fallback message.
   */
  int themeId = -1;
  /**
   * Updated only by applyColors when it is given a color other than -1.
   */
  private int controlsBackground;
  /**
   * Texts for the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog reads them,
   * and they are saved and restored across recreation so a reopened dialog shows the same content.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * The last text given to setTrackTitle. It is compared with the no_track string to decide
   * whether a title may be overwritten, and saved so onCreate can show it again.
   */
  private String statusText;

  /**
   * Set from the binder in audioConnection and set to null in onDestroy; it stays null until the
   * first connection, so every use here is guarded.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * A new task is started on each cache service connection and cancelled in onStop.
   */
  private Audio460561.CacheSyncTask cacheSyncTask;

  /**
   * A ringtone request waiting on a permission step: pendingType is the context menu group (1
   * ringtone, 2 notification, 3 alarm) and pendingTrack the playlist index, with -1 meaning none.
   * Both are reset after every outcome so a later result cannot replay an old request.
   */
  private int pendingType = -1;
  private int pendingTrack = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * A single Toast reused by showToast, so a new message replaces the one on screen instead of
   * queuing behind it.
   */
  private Toast toast = null;
  private int iconColor = 0xdfffffff;
  private int activeColor = 0xdfffffff;

  /**
   * bindRequested is set as soon as bindService is called, serviceBound only when the connection
   * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so a
   * bind still in flight is undone as well.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Each flag gates its context menu entry both when the menu is built and when a selection is
   * handled.
   */
  private boolean canSetRingtone = true;
  private boolean canSetNotification = true;
  private boolean canSetAlarm = true;
  private boolean canShare = true;
  private boolean showShareAction = true;
  /**
   * True when the track resources need expanding through Audio460561_PlaylistManager. It chooses
   * between load/expand and building the playlist inline, and decides whether onStop saves and
   * onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * autoPlayTrack holds the launching intent's AutoPlayTrack extra, -1 meaning none. It is
   * consumed once, by whichever of onServiceConnected or refreshList first runs with both a
   * playlist and a bound service.
   */
  private boolean autoPlayPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  /**
   * True while the track info dialog is open. It is saved so the dialog's state survives
   * recreation, and it makes onCreate request a load with a max age of 0.
   */
  boolean showingTrackInfo;
  /**
   * Records a refresh that started before the options menu existed; onCreateOptionsMenu then
   * expands the refresh action.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; true whenever the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * Toggled by each blink tick to alternate the current time label between visible and invisible.
   */
  private boolean blinkVisible = false;
  private int autoPlayTrack = -1;

  private MenuItem refreshItem;

  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private View trackInfoView;
  private TextView trackTitleView;
  /**
   * Scroll offset of the track info dialog. It is captured in onSaveInstanceState and applied
   * after the description text is set in onPrepareDialog.
   */
  int trackInfoScrollY;
  private SeekBar seekBar;
  private TextView timeCurrent;
  private TextView timeTotal;
  /**
   * The list on screen. It can be replaced by the service's own copy on connect or by a freshly
   * loaded or expanded list, so a reference to the old object can stop matching what the adapter
   * shows.
   */
  private Playlist playlist;
  private PlaylistLoader cacheStatusTracker;
  /**
   * Item whose metadata is being fetched for progress dialog 3. It is saved as a Parcelable, and
   * onCreate treats a restored value like an open info dialog.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task; it is cancelled by the progress dialog's cancel or in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Created with the activity on the main thread, so anything posted to it runs there; metadata
   * callbacks use it to get back to the UI.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Compared with a live stream URI by isNewHtml; volatile makes a write from any thread visible
   * to the main thread's reads.
   */
  volatile String lastBadHtml;

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // updateControls runs before the playlist is reconciled, so the seek bar, title and buttons
      // reflect the service's state as soon as it is bound.
      updateControls();

      // A paused session of this playlist is shown by blinking the current time label.
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // If the service already holds a non-empty list that is this same playlist, the activity
        // adopts the service's object so both share one current index and order; if the service
        // holds nothing, it is given ours. A different non-empty service playlist is left alone.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Adopt the service's copy of our playlist
            playlist = servicePlaylist;
            // startPosition is zeroed and auto-play turned off whenever the service's playlist is
            // adopted or replaced here.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }

        // The launch intent's track plays only if the service is stopped, or paused on a different
        // playlist, so a running session of this list is not restarted. The index is consumed
        // either way; for example AutoPlayTrack 3 with the service paused on this same list plays
        // nothing and resets autoPlayTrack to -1.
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

      // The mode icons are refreshed last, after the playlist may have been swapped for the
      // service's copy.
      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // Each connection, including a reconnect after onStop and onStart, runs this setup again and
      // starts a new sync task; the previous task was cancelled in onStop.
      cacheService.switchCache(AUDIO_CACHE_FILE);
      cacheService.mergeAndDelete(AUDIO_CACHE_MERGED_FILE);
      cacheSyncTask = new CacheSyncTask();
      // Assigned before execute because doInBackground reads activity immediately and does not
      // check it for null.
      cacheSyncTask.activity = Audio460561.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag and the tracker are cleared; cacheService keeps its last value.
      cacheBound = false;
      cacheStatusTracker = null;
    }
  };

  /**
   * Each tick flips the current time label between visible and invisible; stopBlink forces it back
   * to VISIBLE so it never stays hidden once blinking stops.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    public void run() {
      if (timeCurrent != null) {
        timeCurrent.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second and reposts itself only while isPlaying is true, so polling
   * ends on its own at pause or stop; updateControls restarts it. A position of -1 is passed to
   * the seek bar as is but shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeCurrent("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Dispatches the control bar by view id. Playback commands go to the service as startService
   * intents built from its own action names rather than as direct method calls.
   */
  @Override
  public void onClick(View v) {
    int viewId;

    if (v != null) {
      viewId = v.getId();

      // Play first hands our playlist to the service, then asks it to play the playlist's current
      // index, or 0 with no playlist, with player type 0.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent service = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          int index = (playlist != null) ? playlist.getCurrentIndex() : 0;

          service.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
          service.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
          startService(service);

          eventName();
          getString(R.string.Audio460561_activity_title);
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent service = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());

          startService(service);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent service = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());

          startService(service);
        }
      } else if (viewId == R.id.prev) {
        // When the service is playing this playlist, prev and next go to the service. Otherwise
        // only the local current index moves and the list is redrawn to show the new selection,
        // without starting playback.
        if (isPlayingCurrentPlaylist()) {
          Intent service = new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass());

          startService(service);
        } else {
          if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = recycler.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio460561.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent service = new Intent(audioService.getNextAction(), null, this,
              audioService.getClass());

          startService(service);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recycler.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio460561.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, and each change is saved, pushed to both
        // playlists and announced by a toast.
        Playlist.ShuffleMode mode = shuffleMode();

        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step saved
        // and announced by a toast.
        Playlist.RepeatMode mode = repeatMode();

        switch (mode) {
          case OFF:
            setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * Shows refresh progress by expanding the refresh action view. When the menu has not been built
   * yet, the request is kept in startProgressWhenReady so onCreateOptionsMenu can apply it later.
   */
  private void startRefresh() {
    boolean needProgress = true;

    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      needProgress = false;
    }

    startProgressWhenReady = needProgress;
  }

  /**
   * The flag is cleared too, so a later menu rebuild does not restart the progress.
   */
  private void stopRefresh() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * Looks the seek bar up again on every call because onStop drops it. With this playlist active
   * in the service it loads duration, position and total time when prepared, schedules progress
   * polling while playing and installs a seek listener; otherwise it resets every control to the
   * idle state and redraws the list.
   */
  private void updateControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          int duration = audioService.getDuration();

          seekBar.setMax(duration);

          // The title is taken from the service only when no title view is cached, no status is
          // set, or the status is the no_track text, so a message set by a receiver is not
          // overwritten. playTrack clears trackTitleView to force this refresh after starting a
          // track.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }

          duration = audioService.getDuration();
          // A duration of -1 is shown as 0:00 instead of being formatted.
          setTimeTotal((duration != -1) ? TimeFormatter.format(duration) : "0:00");

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Dragging seeks only while this playlist is in the service but always updates the time
        // label; programmatic setProgress calls arrive with fromUser false and are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }

              setTimeCurrent(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        setPlayPauseVisible(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setTimeCurrent("0:00");
        setTimeTotal("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();

        RecyclerView.Adapter adapter = recycler.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // Request codes 1 to 3 are the ringtone types passed as request codes by
        // setRingtoneWithPermission; a grant re-runs setRingtone for pendingTrack with the
        // matching RingtoneManager type, and a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
        }

        break;
      }

      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      }

      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
        }

        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        break;
      }
    }

    // The pending request is cleared for every request code, granted or denied, including codes
    // passed on to the superclass.
    pendingType = -1;
    pendingTrack = -1;
  }

  /**
   * The playlist is not put in the intent: it is published through the manager's static
   * setCurrentPlaylist first, then SAVE is sent with the file name.
   */
  private void savePlaylist() {
    Intent service = new Intent("com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.action.SAVE", null,
        this, Audio460561_PlaylistManager.class);

    service.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460561_playlist.json");

    Audio460561_PlaylistManager.setCurrentPlaylist(playlist);
    startService(service);
  }

  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Stops the timer and forces the label visible, since the last tick may have left it hidden.
   */
  private void stopBlink() {
    if (blinkTimer != null) {
      if (timeCurrent != null) {
        blinkTimer.stop();
        timeCurrent.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Builds share text in the form title (artist, album, year), skipping missing parts and their
   * commas, appends the URI after a space for remote items, and falls back to the bare URI when
   * there is no title. For example title Song with no artist, album A and year 1999 gives Song (A,
   * 1999). The result is always wrapped in the listening_to string, so even a null item yields
   * that text with an empty argument.
   */
  private String describeItem(AudioItem item) {
    String orig = "";

    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // Without artist, album or year the title stands alone with no parentheses.
        if (hasArtist || hasAlbum || hasYear) {
          orig += title + " (";

          if (hasArtist) {
            orig += artist;

            if (hasAlbum) {
              orig += ", " + album;
            }

            if (hasYear) {
              orig += ", " + year;
            }
          } else if (hasAlbum) {
            orig += album;

            if (hasYear) {
              orig += ", " + year;
            }
          } else {
            if (hasYear) {
              orig += year;
            }
          }

          orig += ")";
        } else {
          orig = title;
        }

        if (item.isRemote()) {
          if (orig.length() > 0) {
            orig += " ";
          }

          orig += item.uri;
        }
      } else {
        // Without a title the URI is used, if it is non-empty; otherwise the argument stays empty.
        String uri = item.uri;

        if (uri != null && uri.length() > 0) {
          orig = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, orig);
  }

  /**
   * False for null and for the URI currently stored in lastBadHtml; live stream metadata is
   * fetched only when this returns true.
   */
  private boolean isNewHtml(String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Resolves the stored file name through the cache service's getItemPath and checks that the file
   * exists; false when the cache service is not bound or the name is null or empty.
   */
  private boolean isFileCached(String path) {
    return cacheService != null && path != null && path.length() > 0
        && new File(cacheService.getItemPath(path)).exists();
  }

  /**
   * maxAge, in milliseconds, goes to the manager with the LOAD action and file name; onCreate
   * passes 0 when restoring the info dialog and one day otherwise.
   */
  private void requestLoad(long maxAge) {
    Intent service = new Intent("com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.action.LOAD", null,
        this, Audio460561_PlaylistManager.class);

    service.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460561_playlist.json");
    service.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(service);
  }

  /**
   * Clears the task and pending item, then posts the dialog work to the main-thread handler
   * whatever thread the listener runs on: it removes progress dialog 3, fills the track fields and
   * opens dialog 2, which onPrepareDialog populates from those fields.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(3);

          String shoutcast;

          // With metadata, the stream's song title is placed under the item title after a blank
          // line and the listener figures are joined one per line into the text stored in
          // trackShoutcast; without it, only the item title is shown.
          if (info != null && info != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            trackTitle = (info.getSongTitle().length() > 0)
                ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcast = getString((info.status != 0) ? R.string.metadata_status_online
                : R.string.metadata_status_offline) +
                newline + getString(R.string.metadata_current_listeners, info.currentListeners,
                info.uniqueListeners) +
                newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                newline + getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackTitle = item.title;
            shoutcast = "";
          }

          trackShoutcast = shoutcast;
          // Artist, album and year are blanked so onPrepareDialog hides those rows for this item.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          // The scroll is reset so newly fetched info opens at the top.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with iconColor; SEQUENTIAL and any other value
   * set the shuffle drawable tinted with activeColor, the secondary color from applyThemeColors.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
    ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      switch (shuffle) {
        default:
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case SEQUENTIAL:
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to our playlist and, separately, to the service's playlist, since the two can
   * be different objects. The service copy is reshuffled only when its order differs from ours or
   * we have no playlist, so a copy already in our shuffled order is left untouched. The mode is
   * then saved and the toast shown only for a non-empty message.
   */
  private void setShuffle(Playlist.ShuffleMode shuffle, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = shuffle;

      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist cp = (audioService != null) ? audioService.getPlaylist() : null;

    if (cp != null) {
      cp.shuffleMode = shuffle;

      if (shuffle == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !cp.hasSameOrder(playlist)
          : true)) {
        cp.shuffle();
      }
    }

    updateShuffleIcon(shuffle);

    SharedPreferences prefs = prefs();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        // commit writes synchronously; the stored enum name is what savedShuffleMode reads back.
        editor.putString(PREF_SHUFFLE, shuffle.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable and, like ALL_TRACKS, is tinted with iconColor;
   * OFF and any other value use the plain repeat drawable tinted with activeColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeat) {
    ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
    if (btn != null) {
      switch (repeat) {
        default:
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case OFF:
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          btn.setColorFilter(ThemeUtils.resolveColor(Audio460561.this, R.attr.colorPrimary));
          btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Repeat goes to the service through setRepeatMode and to our playlist's field, then is saved
   * under PREF_REPEAT; a null or empty message skips the toast, as the options menu uses.
   */
  private void setRepeat(Playlist.RepeatMode repeat, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }

    if (playlist != null) {
      playlist.repeatMode = repeat;
    }

    updateRepeatIcon(repeat);

    SharedPreferences prefs = prefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT, repeat.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Reads the modes through shuffleMode and repeatMode, so the icons follow the saved preferences
   * first.
   */
  private void updateModeIcons() {
    updateShuffleIcon(shuffleMode());
    updateRepeatIcon(repeatMode());
  }

  /**
   * The Toast is created once with empty text and then reused, so quick toggles replace the
   * message instead of stacking.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  private void showConfirm(String prompt, DialogInterface.OnClickListener listener,
                           DialogInterface.OnCancelListener cancelListener) {
    // Both buttons report to the same listener, which tells them apart by its which argument; a
    // cancel goes to cancelListener instead.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(prompt)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Before Android 6.0 the write-settings grant is decided at install time, so true is returned;
   * from API 23 on, Settings.System.canWrite gives the current answer.
   */
  private boolean canWriteSettings() {
    boolean can;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      can = Settings.System.canWrite(this);
    } else {
      can = true;
    }

    return can;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the playlist index set in onCreateItemContextMenu and the group id the
    // action; -1 as an index is passed straight to the superclass.
    int add = item.getItemId();

    if (add != -1) {
      // Groups 1 to 3 set the ringtone, notification or alarm sound, 4 shares, 6 shows track info,
      // and 11 to 19 are cache and playback commands. Handled groups return true; any other group
      // falls through to the superclass.
      switch (item.getGroupId()) {
        case 1:
          if (canSetRingtone) {
            // Without the write-settings grant, requestWriteSettings asks first and
            // onActivityResult continues into setRingtoneWithPermission once it is granted.
            if (canWriteSettings()) {
              setRingtoneWithPermission(1, add);
            } else {
              requestWriteSettings(1, add);
            }
          }
          break;

        case 2:
          if (canSetNotification) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(2, add);
            } else {
              requestWriteSettings(2, add);
            }
          }
          break;

        case 3:
          if (canSetAlarm) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(3, add);
            } else {
              requestWriteSettings(3, add);
            }
          }
          break;

        case 4:
          if (canShare) {
            Intent intent = null;

            if (this.playlist != null) {
              AudioItem playItem = this.playlist.getItem(add);

              if (playItem != null) {
                String msg = describeItem(playItem);

                // Falls back to the app name when the description is empty.
                if (msg.length() == 0) {
                  msg = getString(R.string.listening_to, AppTheme.getAppName(Audio460561.this, this.themeId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
              } else {
                Toast.makeText(Audio460561.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Audio460561.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        case 6:
          if (this.playlist != null) {
            AudioItem playItem = this.playlist.getItem(add);

            if (playItem != null) {
              // Stores the item and opens progress dialog 3; onPrepareDialog then starts the
              // metadata task for pendingItem.
              pendingItem = playItem;

              showDialog(3);
            }
          }
          break;

        case 11: {
          if (this.playlist != null) {
            AudioItem playItem = this.playlist.getItem(add);

            if (playItem != null) {
              // Downloads the item and plays it when done: a PendingIntent for the service's PLAY
              // action, carrying the index, playlist id, manager prefix, title and a nested
              // PendingIntent that reloads the playlist file, goes to the cache service. Live
              // streams and non-downloadable items are ignored.
              if (playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                // Start playback when download completes
                int requestId = IdGenerator.next();
                Playlist oopsPlaylist = this.playlist;
                String oopsTitle = playItem.title;
                Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this,
                    AudioService.class);

                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", add);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                if (oopsPlaylist != null) {
                  intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", oopsPlaylist.id);
                }

                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio460561_PlaylistManager.getPrefix());
                if (oopsTitle != null && !oopsTitle.isEmpty()) {
                  intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", oopsTitle);
                }

                Intent playlistLoadIntent = Audio460561_PlaylistManager.createLoadIntent(this,
                    "Audio460561_playlist.json");

                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                // Each PendingIntent gets a fresh request code from IdGenerator, because with an
                // equal request code and an intent that matches apart from extras, getService with
                // flags 0 returns the existing one and keeps its old extras.
                PendingIntent playIntent = PendingIntent.getService(this, requestId,
                    intent, 0);

                if (playIntent != null) {
                  // When bound, the cache service is called directly; otherwise the same request
                  // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY true and the play
                  // PendingIntent.
                  if (cacheService != null) {
                    cacheService.download(playItem.uri, false, true, playIntent);
                  } else {
                    // Use the intent on our AudioCacheService
                    Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);

                    cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", playItem.uri);
                    cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playIntent);

                    startService(cacheIntent);
                  }

                  eventName();
                  getString(R.string.Audio460561_activity_title);
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
                }
              }
            }
          }

          break;
        }

        case 12: {
          if (this.playlist != null) {
            AudioItem playItem = this.playlist.getItem(add);

            if (playItem != null) {
              // Queues a download without auto-play, again only for downloadable items that are
              // not live streams, falling back to a DOWNLOAD intent when the cache service is
              // unbound.
              if (playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.queueDownload(playItem.uri);
                } else {
                  // Use the intent on our AudioCacheService
                  Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);

                  intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", playItem.uri);
                  intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);

                  startService(intent);
                }
              }
            }
          }

          break;
        }

        case 13: {
          // Cancelling has no intent fallback, so it does nothing while the cache service is
          // unbound.
          if (this.playlist != null && cacheService != null) {
            AudioItem playItem = this.playlist.getItem(add);

            if (playItem != null) {
              cacheService.cancelDownload(playItem.uri);
            }
          }

          break;
        }

        case 14:
        case 15: {
          // Groups 14 and 15 both play the chosen row through playTrack.
          playTrack(add);
          eventName();
          getString(R.string.Audio460561_activity_title);
          break;
        }

        case 16:
          // Pause is sent only when the chosen row is the current track of the playlist the
          // service holds; for any other row the selection is consumed without effect.
          if (audioService != null) {
            boolean canPause = false;

            if (this.playlist != null) {
              if (this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (this.playlist.isCurrentIndex(add)) {
                  canPause = true;
                }
              }
            }

            if (canPause) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);

              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        case 17:
          // Stop follows the same rule as pause: only the current row of the service's playlist
          // sends the stop action.
          if (audioService != null) {
            boolean canPause = false;

            if (this.playlist != null) {
              if (this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (this.playlist.isCurrentIndex(add)) {
                  canPause = true;
                }
              }
            }

            if (canPause) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);

              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        case 18:
          // For the current track of the active playlist this seeks to 0; for any row the cache
          // item size is reset to 0 when the cache service is bound, and the list redrawn. With
          // the cache service unbound and another row chosen, nothing changes.
          if (audioService != null && this.playlist != null) {
            boolean canRewind;

            if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(add)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setItemSize(playlist.getUri(add), 0);
              }

              canRewind = true;
            } else {
              if (cacheService != null) {
                cacheService.setItemSize(playlist.getUri(add), 0);

                canRewind = true;
              } else {
                canRewind = false;
              }
            }

            if (canRewind) {
              RecyclerView.Adapter adapter = recycler.getAdapter();

              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case 19: {
          if (this.playlist != null) {
            AudioItem playItem = this.playlist.getItem(add);

            if (playItem != null) {
              // Deletion goes through a DELETE intent when the cache service is unbound and
              // through deleteCache otherwise.
              if (cacheService == null) {
                // Use the intent on our AudioCacheService
                Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", playItem.uri);

                startService(intent);
              } else {
                cacheService.deleteCache(playItem.uri);
              }
            }
          }

          break;
        }

        default:
          return super.onContextItemSelected(item);
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  private void setRingtoneWithPermission(int type, int index) {
    // Records the request, then needs WRITE_EXTERNAL_STORAGE. If it is missing, the method either
    // explains first when a rationale is due or requests it directly, with type as the request
    // code so onRequestPermissionsResult can map it back, and returns; the ringtone is set later
    // from the permission result.
    pendingType = type;
    pendingTrack = index;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirm(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The listener runs later, so it uses pendingType; that still holds type unless
                // something reset it in the meantime.
                ActivityCompat.requestPermissions(Audio460561.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                pendingType = -1;
                pendingTrack = -1;
                break;

              default:
                pendingType = -1;
                pendingTrack = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingTrack = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }

      return;
    }

    // The request type is the context menu group: 1 ringtone, 2 notification, 3 alarm
    switch (type) {
      case 1:
        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setRingtone(index, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }

    // With permission already held, the ringtone is set right away and the pending request
    // cleared.
    pendingType = -1;
    pendingTrack = -1;
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream and, for TYPE_RINGTONE only, that isCellular is true. Only then is
   * SetRingtoneService started with the item, the playlist folder and the type; each failed check
   * shows its own toast.
   */
  private void setRingtone(int index, int type) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
          } else {
            // canSet is always true for notification and alarm sounds. For example TYPE_RINGTONE
            // on a device whose TelephonyManager reports PHONE_TYPE_NONE gives false and shows the
            // unable_to_set_ringtone_on_wifi message.
            boolean canSet = type != RingtoneManager.TYPE_RINGTONE || isCellular();

            if (canSet) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Stores the request and asks for confirmation; OK opens the system write-settings screen for
   * this package with request code 50, which onActivityResult checks. Any other answer or a cancel
   * drops the pending request.
   */
  private void requestWriteSettings(int type, int index) {
    pendingType = type;
    pendingTrack = index;

    showConfirm(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

            intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            pendingType = -1;
            pendingTrack = -1;
            break;

          default:
            pendingType = -1;
            pendingTrack = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingTrack = -1;
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // resultCode is not used for code 50; canWriteSettings is checked again, and if allowed a
    // stored request continues into the storage permission step, otherwise it is dropped.
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingTrack != -1) {
            setRingtoneWithPermission(pendingType, pendingTrack);
          }
        } else {
          pendingType = -1;
          pendingTrack = -1;
        }

        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
   * setRingtone only ever receives those three.
   */
  private String getRingtoneLabel(int type) {
    int labelRes;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        labelRes = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        labelRes = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        labelRes = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(labelRes);
  }

  /**
   * A color of -1 means take the icon color from the toolbar theme's text color; if that theme
   * attribute is absent (0), iconColor keeps its previous value. Play, pause, prev, next, the
   * title and both time labels take iconColor; shuffle and repeat take activeColor.
   */
  private void applyThemeColors(int color) {

    // Apply icon color
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        iconColor = color;
      }
    } else {
      iconColor = color;
    }

    // activeColor starts as iconColor so it still has a value when there is no toolbar theme.
    activeColor = iconColor;

    // Create active color
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

    // With a toolbar theme, activeColor becomes that theme's secondary color derived from
    // iconColor.
    if (toolbarTheme != 0) {
      activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
    }

    // Control colors
    ImageView control = (ImageView) findViewById(R.id.play);
    if (control != null) {
      control.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    control = (ImageView) findViewById(R.id.pause);
    if (control != null) {
      control.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(iconColor);
    }

    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(iconColor);
    }

    control = (ImageView) findViewById(R.id.prev);
    if (control != null) {
      control.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    control = (ImageView) findViewById(R.id.next);
    if (control != null) {
      control.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    control = (ImageView) findViewById(R.id.indicator_shuffle);
    if (control != null) {
      control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    control = (ImageView) findViewById(R.id.indicator_repeat);
    if (control != null) {
      control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(iconColor);
    }
  }

  @Override
  protected void applyColors(int color, int icon) {
    // A color of -1 leaves the controls background unchanged; icon is passed on, where -1 again
    // means use the theme-derived color.
    if (color != -1) {
      controlsBackground = color;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

      if (layout != null) {
        layout.setBackgroundColor(controlsBackground);
      }
    }

    applyThemeColors(icon);
  }

  @Override
  public String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityType() {
    return "Audio";
  }

  @Override
  protected String getActivityTitle() {
    return getString(R.string.Audio460561_activity_title);
  }

  @Override
  protected boolean shouldShowAds() {
    return adGate.isAllowed(this, "none");
  }

  @Override
  protected void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void reloadAds() {
    super.reloadAds();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Inflates the controls, wires the buttons, sets up the list, restores saved state and then
   * picks the playlist source. Services are not bound here; onStart does that, so the list may
   * show before playback state is known.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio460561_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout.
      // applyToolbarColors looks up R.id.music_controls as a LinearLayout.
      stub.setInflatedId(View.NO_ID);

      // The inflated view is the controls layout whose root is later looked up by
      // R.id.music_controls.
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Hook up control button handlers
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

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    // themeId is resolved once; a later onCreate on the same instance keeps it.
    if (themeId == -1) {
      themeId = AppTheme.getThemeId(this);
    }

    boolean showing;

    if (savedInstanceState != null) {
      showing = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
      showingTrackInfo = showing;
      lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
      // A restored pending item means a metadata fetch was under way; showing is forced true so
      // the load below uses a max age of 0, as for an open info dialog.
      pendingItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);

      if (pendingItem != null) {
        showing = true;
      }

      trackTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
      trackAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
      trackArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
      trackYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
      trackShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
      trackDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(EXTRA_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);

      // Show saved status text
      if (statusText != null) {
        // The saved status text goes back into the title at once, before any service state
        // arrives.
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_AFTER_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
    } else {
      showing = false;
    }

    Intent intent = getIntent();

    // The AutoPlayTrack extra is read only on a fresh start; after recreation autoPlayTrack stays
    // -1.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is idle, this activity decides how to get the playlist. Otherwise, on a
    // fresh start it only sets the flags, and it shows progress if an expansion is running, then
    // waits for the manager's broadcast.
    if (!Audio460561_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio460561_track_types,
          R.array.Audio460561_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // The stored playlist counts as fresh for one day normally and is always reloaded (max age
        // 0) when restoring the info dialog.
        requestLoad((showingTrackInfo || showing) ? 0 : DateUtils.DAY_IN_MILLIS);
      } else {
        // A non-expandable list is built synchronously from the four resource arrays with the
        // saved modes and shown at once; the owner class name ties it to this activity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460561/playlist_5";
        expander = expander.addTracks(this,
            R.array.Audio460561_track_files,
            R.array.Audio460561_track_titles,
            R.array.Audio460561_track_descriptions,
            R.array.Audio460561_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = shuffleMode();
        expander.repeatMode = repeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();

        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio460561_track_types,
            R.array.Audio460561_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio460561_PlaylistManager.isExpanding(this)) {
        startRefresh();
      }
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      rotation = display.getRotation();
    }

    // The theme colors are applied after the controls are inflated, so the looked-up views exist.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int dialog) {
    Dialog result;

    // Dialog 2 is the track info alert and dialog 3 an indeterminate progress shown while metadata
    // loads. Dialog 2's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
    // can reach its children, and closing it either way clears showingTrackInfo.
    switch (dialog) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        result = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;

      case 3:
        ProgressDialog progress = new ProgressDialog(this);

        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress cancels the running task and removes dialog 3, so the next
        // showDialog(3) creates it afresh.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });

        result = progress;
        break;

      default:
        result = super.onCreateDialog(dialog);
        break;
    }

    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu uMenu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, uMenu);

    // Share is forced onto the action bar with its icon when allowed and removed from the menu
    // otherwise.
    if (showShareAction) {
      MenuItem item = uMenu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      uMenu.removeItem(R.id.share);
    }

    // The refresh item is kept only while needRefreshAction is set, and a progress request made
    // before the menu existed is applied here.
    if (needRefreshAction) {
      refreshItem = uMenu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefresh();
      }
    } else {
      refreshItem = null;
      uMenu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, uMenu);
  }

  @Override
  public void onDestroy() {
    // Cancels any metadata fetch and stops the blink timer; the services were already unbound in
    // onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingItem = null;
    audioService = null;
    blinkTimer.stop();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is saved first so refreshList can return to it when the expanded
        // playlist arrives.
        saveListPosition();
        expandPlaylist();

        eventName();
        getString(R.string.Audio460561_activity_title);

        handled = true;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeat(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.shuffle_mode_on:
        setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.share: {
        String message = "";

        // Prefers the service's now-playing text, never sharing the no_track text, plus the URI of
        // a remote current item. Without a prepared service it describes the playlist's current
        // item, and when both give nothing it falls back to the app name.
        if (audioService != null && audioService.isPrepared()) {
          String track = audioService.getNowPlayingText();

          if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, track);
          }

          AudioItem current = audioService.getCurrentItem();

          if (current != null && current.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }

            message += current.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = describeItem(playlist.getCurrentItem());
        }

        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppTheme.getAppName(this, this.themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);

        handled = true;
        break;
      }

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        }

        handled = true;
        break;

      default:
        break;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * Publishes a playlist built from name, source, modes and owner but with no tracks added, then
   * asks the manager to fill it from the four resource arrays and save it afterwards; the result
   * arrives as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent service = new Intent("com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio460561_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.name = "Audio460561/playlist_5";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = shuffleMode();
    expander.repeatMode = repeatMode();
    expander.ownerClassName = getClass().getName();

    Audio460561_PlaylistManager.setCurrentPlaylist(expander.build());

    service.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio460561_track_files);
    service.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio460561_track_titles);
    service.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio460561_track_descriptions);
    service.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio460561_track_types);
    service.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460561_playlist.json");
    service.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(service);

    // Progress is shown until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
    startRefresh();
  }

  /**
   * Creates the adapter on the first call and afterwards swaps its playlist, then restores the
   * scroll position. With the service bound it also consumes autoPlayTrack or autoPlayPending
   * using the same stopped-or-paused-elsewhere rule as onServiceConnected.
   */
  private void refreshList() {
    if (recycler == null) {
      return;
    }

    if (recycler.getAdapter() == null) {
      recycler.setAdapter(new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_audio460561));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      boolean same;
      boolean playing;

      if (autoPlayTrack >= 0) {
        same = playlist.isSamePlaylist(audioService.getPlaylist());
        playing = audioService.isStopped() ||
            (audioService.isPaused() && !same);
        if (playing) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Returns before the reset below; autoPlayPending is already false on this path.
        if (!autoPlayPending) {
          return;
        }

        same = playlist.isSamePlaylist(audioService.getPlaylist());
        playing = audioService.isStopped() ||
            (audioService.isPaused() && !same);

        if (playing) {
          playTrack(0);
        }
      }

      autoPlayPending = false;
    }
  }

  private void restoreListPosition() {
    // Reads from getPreferences, the activity's own file, not prefs(); with nothing stored it
    // scrolls to row 0.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    int index;

    if (prefs != null) {
      index = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * A named preferences file for the modes, separate from the getPreferences file that holds the
   * list position.
   */
  private SharedPreferences prefs() {
    return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Defaults to OFF when nothing is stored, so null is returned only when prefs() gives null; that
   * is the only case in which repeatMode falls back to the playlist or the service.
   */
  private Playlist.RepeatMode savedRepeatMode() {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = prefs();

    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));
    }

    return mode;
  }

  private Playlist.RepeatMode repeatMode() {
    Playlist.RepeatMode mode = savedRepeatMode();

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
   * Defaults to SEQUENTIAL when nothing is stored; as with repeat, null comes back only when
   * prefs() is null.
   */
  private Playlist.ShuffleMode savedShuffleMode() {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = prefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE,
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    return mode;
  }

  private Playlist.ShuffleMode shuffleMode() {
    Playlist.ShuffleMode mode = savedShuffleMode();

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
   * NO_POSITION means no row is fully visible, so 0 is stored. These keys go to the activity's
   * own preferences, not prefs().
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      // Uses the first completely visible row, so a row half scrolled off the top is not the one
      // restored.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  // Hands the loaded playlist to the audio service, keeping its current track where possible
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without both a bound service and a new list; with a service holding no
    // playlist, the new list is handed over directly.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.prepare();

        // When the service's list no longer matches the one we showed but is the same playlist as
        // the new one, the new list's current index is set to the service's current track. For
        // example, if the service's index 4 no longer holds its current item and that item is
        // found at 7 in the new list, the index becomes 7; if neither the item nor its URI is
        // found, -1 fails isValidIndex and the loaded index stays.
        if (!servicePlaylist.matches(playlist)) {
          // A service playing a different playlist is left untouched.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          int queueIndex = servicePlaylist.getCurrentIndex();

          if (queueIndex == -1 || !AudioItem.areSame(
              servicePlaylist.getItem(queueIndex),
              audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();

            if (serviceItem != null) {
              queueIndex = newPlaylist.indexOf(serviceItem);
              if (queueIndex == -1) {
                queueIndex = newPlaylist.indexOfUri(serviceItem.uri);
              }
            } else {
              queueIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(queueIndex)) {
            newPlaylist.setCurrentIndex(queueIndex);
          }
        }

        // The new list takes over the service's playback state, so it reports playing or paused as
        // the old one did.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position is saved on every pause, so refreshList can restore it.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return from the stopped state an expandable playlist follows the status the manager last
    // recorded: EXPANDED starts a new expansion, SAVED a load with a one-day max age, and any
    // other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio460561_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED) {
        requestLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
    }

    outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll offset is read from the live dialog only while it is showing; otherwise no
    // EXTRA_SCROLL_Y is written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View layout = trackInfoView.findViewById(R.id.scrollview);

      if (layout != null) {
        int scrollY = layout.getScrollY();

        trackInfoScrollY = scrollY;
        outState.putInt(EXTRA_SCROLL_Y, scrollY);
      }
    }

    outState.putString(EXTRA_TRACK_INFO_TITLE, trackTitle);
    outState.putString(EXTRA_TRACK_INFO_ALBUM, trackAlbum);
    outState.putString(EXTRA_TRACK_INFO_ARTIST, trackArtist);
    outState.putString(EXTRA_TRACK_INFO_YEAR, trackYear);
    outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackShoutcast);
    outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackDescription);
    outState.putBoolean(EXTRA_START_PROGRESS_AFTER_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(EXTRA_STATUS_TEXT, statusText);
  }

  /**
   * Defaults to true when the TelephonyManager is unavailable; only PHONE_TYPE_NONE gives false.
   */
  private boolean isCellular() {
    boolean cellular = true;

    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    if (manager != null) {
      if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        cellular = false;
      }
    }

    return cellular;
  }

  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void setPlayPauseVisible(boolean playing) {
    // Pause replaces play only when playing is true and the service holds this playlist; in every
    // other case play shows. The two buttons always end in opposite visibility.
    boolean hidePlay = (playing && isPlayingCurrentPlaylist());

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (hidePlay) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (hidePlay) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Sets the local current index, then sends PLAY with that index when the adapter has an item
   * there and the service is bound. If the connection flag is not yet set, it also binds with the
   * same intent and returns, leaving the controls to the connection callback.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      Intent service = new Intent(audioService.getPlayAction(), null, Audio460561.this,
          audioService.getClass());

      service.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
      startService(service);
      // Dropping the cached title view makes updateControls take the title from the service.
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(service, audioConnection, BIND_AUTO_CREATE);
        return;
      }

      updateControls();
    }
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when the title view cannot be found, so the value is still saved
    // and compared later.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(Audio460561.this);

    // Binds both services once per start; bindRequested is set first so a second onStart before
    // the connection arrives does not bind again.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      Intent service = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this,
          AudioService.class);

      service.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

      bindService(service, audioConnection, BIND_AUTO_CREATE);
      // The cache service is bound in the same block, so its binding follows the audio flags and
      // onStop unbinds both together.
      bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent within this
        // process reach them; each is registered only if not already.
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Paints the controls now; while the service is not yet connected this shows the idle state.
    updateControls();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding, which
    // would write the same file.
    if (playlistExpandable && !Audio460561_PlaylistManager.isSavingOrExpanding(this)) {
      // Save the playlist in the background
      savePlaylist();
    }

    // Cancelling makes the running sync loop stop at its next isCancelled check.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Both connections are unbound together because onStart binds them together.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      unbindService(cacheConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping these makes updateControls and setTrackTitle look the views up again after the next
    // start.
    trackTitleView = null;
    seekBar = null;

    stopRefresh();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onPrepareDialog(int dialog, Dialog dialog1) {
    super.onPrepareDialog(dialog, dialog1);

    // Dialog 2 fills the info rows from the track fields; each optional row's heading, divider and
    // text are shown together when its value is non-empty and hidden together otherwise.
    if (dialog == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView;

        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // A missing or empty title is replaced by the track_has_no_title text rather than hiding
          // the row.
          textView.setText((trackTitle != null && trackTitle.length() > 0)
              ? trackTitle : getString(R.string.track_has_no_title));
        }

        View view = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackArtist != null && trackArtist.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        view = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        view = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackYear != null && trackYear.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        view = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackDescription != null && trackDescription.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              // The scroll is posted so it runs after the new description text is laid out.
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (dialog == 3) {
      // Dialog 3 starts the metadata fetch for pendingItem: a stream task for a new live stream
      // URI, an asset task on an opened AssetFileDescriptor for bundled items, and a remote task
      // otherwise; each task reports through showTrackInfo.
      final AudioItem item = pendingItem;

      if (item != null) {
        if (item.type.isLiveStream()) {
          // A live stream whose URI equals lastBadHtml skips the fetch and shows the dialog with
          // empty metadata.
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              public void onTrackInfo(TrackMetadata metadata) {
                showTrackInfo(item, metadata);
              }
            };
            StreamInfoTask task = new StreamInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        } else {
          pendingItem = item;

          TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            public void onTrackInfo(TrackMetadata metadata) {
              showTrackInfo(item, metadata);
            }
          };

          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;

            try {
              String uri = item.uri;
              // Asset paths are the playlist folder plus the item URI, with the default folder
              // when there is no playlist and the bare URI when the folder is empty. For example
              // folder Audio460561/playlist_5 and URI a.mp3 give Audio460561/playlist_5/a.mp3.
              String folder = playlist != null ? playlist.folder : "Audio460561/playlist_5";

              if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }

              AssetFileDescriptor fd = getAssets().openFd(uri);

              task.execute(new AssetFileDescriptor[]{fd});
            } catch (IOException x) {
              x.printStackTrace();

              trackInfoTask = null;
              pendingItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  public void run() {
                    removeDialog(3);
                    Toast.makeText(Audio460561.this, getString(R.string.no_metadata,
                        item.title), Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      } else {
        // A null pending item has nothing to fetch, so the progress dialog is removed with an
        // error toast.
        if (handler != null) {
          handler.post(new Runnable() {
            public void run() {
              removeDialog(3);
              Toast.makeText(Audio460561.this, getString(R.string.internal_error_bad_data),
                  Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry that matches the current shuffle and repeat modes each time the
    // menu is about to show.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checked = subMenu.findItem(shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checked != null) {
          checked.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        int itemId = R.id.repeat_mode_off;

        switch (repeatMode()) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }

        MenuItem checked = subMenu.findItem(itemId);
        if (checked != null) {
          checked.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  private static String eventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private void setTimeCurrent(String time) {
    // The label is looked up lazily and cached; onStop does not clear it.
    if (timeCurrent == null) {
      timeCurrent = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrent != null) {
      timeCurrent.setText(time);
    }
  }

  private void setTimeTotal(String time) {
    if (timeTotal == null) {
      timeTotal = (TextView) findViewById(R.id.time_total);
    }

    if (timeTotal != null) {
      timeTotal.setText(time);
    }
  }

  /**
   * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED maps the
   * PlaybackState name onto the controls and then redraws the list; POSITION_CHANGED moves the
   * seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String sub = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(sub)) {
        String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
        intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

        // The state extra must be a PlaybackState name; valueOf throws on null or unknown text.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeCurrent("0:00");
            setPlayPauseVisible(false);
            stopBlink();

            // Stopping clears the title unless it already shows no_track or nothing was set.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayPauseVisible(true);
            stopBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeCurrent("0:00");
            break;

          case Playing:
            // Playing goes through updateControls, which reloads duration and position and
            // restarts progress polling.
            updateControls();
            setPlayPauseVisible(true);
            stopBlink();
            break;

          case Paused:
            setPlayPauseVisible(false);
            startBlink();
            break;

          default:
            break;
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(sub)) {
        // Position updates are dropped while no seek bar is cached, for example between onStop and
        // the next updateControls.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setTimeCurrent(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(sub)) {
        String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");

        // Empty text becomes no_track; non-empty text is blanked while the service is stopped and
        // the title is not already no_track, matching what the Stopped state does.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(sub)) {
        String error = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");

        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * LOADED and EXPANDED both take the manager's current playlist, reapply the saved modes, sync it
   * into the service, redraw and update the icons. LOADED also saves and refreshes the controls,
   * EXPANDED ends the refresh progress, NOT_LOADED starts an expansion instead, and ERROR ends
   * progress only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean sameOldPlaylist;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      Playlist newPlaylist;

      String sub = intent.getAction();

      if ("com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(sub)) {
        // Computed before the playlist is swapped: if the service held nothing or the same
        // playlist as before, it is given the new list outright below.
        sameOldPlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        repeatMode = repeatMode();
        shuffleMode = shuffleMode();
        newPlaylist = Audio460561_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshList();

          updateModeIcons();

          // The loaded list is saved back, after the service sync and redraw.
          savePlaylist();

          if (sameOldPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateControls();

          // Blink currently paused track
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
        }
      } else if ("com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(sub)) {
        expandPlaylist();
      } else if ("com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(sub)) {
        sameOldPlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        repeatMode = repeatMode();
        shuffleMode = shuffleMode();
        newPlaylist = Audio460561_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshList();

          updateModeIcons();

          if (sameOldPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        stopRefresh();
      } else if ("com.mivorio.dev717264.app887919.Audio460561.PlaylistManager.broadcast.ERROR".equals(sub)) {
        String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");

        if (status != null) {
          // The status extra must be a PlaylistStatus name; valueOf throws on unknown text.
          switch (PlaylistStatus.valueOf(status)) {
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

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String sub = intent.getAction();

      if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(sub)) {
      } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(sub)) {
      }
    }
  }

  /**
   * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
   */
  private static boolean isStorageMounted() {
    String state = Environment.getExternalStorageState();

    return Environment.MEDIA_MOUNTED.equals(state);
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
    eventName();
    getString(R.string.Audio460561_activity_title);
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int pos) {
    // Every entry uses the row position as its item id and the action as its group id, which
    // onContextItemSelected reads back. Track info is offered only when the item exists, and the
    // ringtone entry only when isCellular is true.
    if (playlist != null && playlist.isValidIndex(pos)) {
      AudioItem item = playlist.getItem(pos);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (canSetRingtone && isCellular()) {
        menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
      }

      if (canSetNotification) {
        menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
      }

      if (canSetAlarm) {
        menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (canShare) {
        menu.add(4, pos, 0, R.string.audio_context_menu_share);
      }
    }
  }
}
