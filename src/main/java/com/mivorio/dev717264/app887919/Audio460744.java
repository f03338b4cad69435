/*
 * Runs a track-list screen with playback controls. It binds to AudioService to play tracks and to
 * AudioCacheService to keep offline copies. It gets its playlist in one of two ways: built
 * directly from the Audio460744 resource arrays, or loaded, expanded and saved by the
 * Audio460744_PlaylistManager service, which reports back through local broadcasts. onStart binds
 * both services and registers the receivers, and onStop saves, unbinds and unregisters them. When
 * the player connects, the activity's playlist and the service's playlist are merged into one, and
 * any pending auto-play is run. Shuffle and repeat modes are stored in SharedPreferences and
 * copied onto both playlists. Context-menu choices are routed by group id to several actions:
 * setting a sound (behind two permission steps), sharing, a track-info dialog filled by background
 * tasks, and cache download, cancel or delete.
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

public class Audio460744 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

   /**
    * Id passed to showDialog, onCreateDialog and onPrepareDialog. Dialog ids and permission
    * request codes are separate namespaces, so sharing the value 2 with
    * NOTIFICATION_PERMISSION_REQUEST does not collide.
    */
   private static final int TRACK_INFO_DIALOG = 2;
   /**
    * Codes 1 to 3 serve three roles at once: the value kept in pendingPermissionType, the request
    * code given to requestPermissions, and the switch cases that map each code to one
    * RingtoneManager sound type. For example, 3 leads to TYPE_ALARM both in saveToStorage and in
    * onRequestPermissionsResult.
    */
   private static final int RINGTONE_PERMISSION_REQUEST = 1;
   private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
   private static final int ALARM_PERMISSION_REQUEST = 3;
   /**
    * Request code for the system write-settings screen opened by requestSettingsPermission.
    * onActivityResult checks for it and then retries the pending sound change.
    */
   private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
   /**
    * Showing this dialog id is what starts a metadata fetch: onPrepareDialog launches a task for
    * pendingTrackInfoItem each time it is shown.
    */
   private static final int CHECKING_TRACK_DIALOG_ID = 3;

   /**
    * Keys for the instance-state bundle. onSaveInstanceState writes them and onCreate reads them,
    * so a renamed key must change in both places.
    */
   private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
   private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
   private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
   private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
   private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
   private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
   private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
   private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
   private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
   private static final String STATUS_TEXT_KEY = "StatusText";
   /**
    * Named preferences file used by getPrefs for the repeat and shuffle modes. It is separate from
    * the activity-private getPreferences store that holds the list position.
    */
   private static final String SHARED_PREFS_NAME = "com.mivorio.dev717264.app887919.AudioActivity";
   /**
    * These three keys go into getPreferences(MODE_PRIVATE) through saveListPosition, not into the
    * SHARED_PREFS_NAME file.
    */
   private static final String LIST_INDEX_KEY = "listIndex";
   private static final String PLAYER_STATE_KEY = "playerState";
   private static final String CURRENT_TRACK_KEY = "currentTrack";
   private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
   private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
   /**
    * File name the playlist manager uses for every save, load and expand request from this
    * activity.
    */
   private static final String PLAYLIST_FILENAME = "Audio460744_playlist.json";


   private static boolean sEnabled = true;

   /**
    * Static, so every instance of this activity shares one checker. shouldShowAds queries it with
    * the fixed tag "none".
    */
   private static MivorioActivity.AdGate consentChecker = new MivorioActivity.AdGate();

   /**
    * The activity's playlist. It stays null until it is built in onCreate or delivered by the
    * playlist manager. When the service already holds the same playlist, this field is replaced by
    * the service's own instance.
    */
   private Playlist playlist;

   /**
    * True while the track-info dialog is open. It is saved in the bundle so that onCreate can
    * accept a saved playlist of any age after recreation.
    */
   boolean showingTrackInfo;

   /**
    * Item whose metadata is being fetched. It is set from the context menu before showDialog,
    * cleared by showTrackInfo or by cancelling, and saved as a Parcelable across recreation.
    */
   AudioItem pendingTrackInfoItem;

   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Both pending fields use -1 for "nothing pending". They carry the chosen sound type and track
    * across the permission dialogs and the asynchronous callbacks.
    */
   private int pendingPermissionType = -1;
   private int pendingTrackIndex = -1;

   /**
    * Read again from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView trackTitleView;
   private String statusText;

   /**
    * Replaced by applyThemeColors during onCreate. The icon-update methods read both colors to
    * tint the shuffle and repeat indicators.
    */
   private int accentColor = -536870913;
   private int inactiveColor = -536870913;
   private int backgroundColor;

   /**
    * Each flag controls both whether its context-menu entry is added and whether
    * onContextItemSelected acts on that entry.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean contextShareEnabled = true;
   private boolean shareActionEnabled = true;

   /**
    * Toggled on every blinker tick to alternate the current-time label between visible and
    * invisible.
    */
   private boolean blinkVisible = false;

   /**
    * Created while the activity is constructed on the main thread, so runnables posted to it run
    * on the UI thread. Dialog work from task callbacks relies on this.
    */
   private final Handler handler = new Handler();

   /**
    * -1 until onCreate resolves it from AppTheme. It is used to look up the app name for fallback
    * share text.
    */
   int themeIndex = -1;
   private int lastRotation = -1;

   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;

   private AudioService audioService;

   /**
    * Called when the player binding completes. It stores the service, redraws the controls, merges
    * the two playlists, then carries out any queued auto-play.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName s, IBinder binder) {
         ServiceBinder serviceBinder = (ServiceBinder)binder;
         // audioService can still be null after this cast, so every later step checks it before
         // use.
         audioService = (AudioService)serviceBinder.serviceRef.get();
         serviceBound = true;
         // Update track progress in the activity seek bar
         refreshPlayerUi();
         // Resumes the blinking time label when the service is paused on this activity's playlist.
         if (audioService != null && isPlaylistActive()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused &&
                  blinker != null) {
               blinker.start();
            }
         }
         // If the service holds a non-empty copy of the same playlist, the activity adopts the
         // service's instance so both share one current index and state. If the service holds no
         // playlist or an empty one, it receives the activity's playlist. A non-empty, different
         // service playlist is left untouched.
         if (playlist != null && audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null && p.size() != 0) {
               if (playlist.isSamePlaylist(p)) {
                  playlist = p;
                  // Reset the seek position
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter la = (PlaylistAdapter)trackList.getAdapter();
                  if (la != null) {
                     la.setPlaylist(p);
                  }
               }

            } else {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
            }
            // Auto-play runs only when the service is stopped, or paused on a different playlist,
            // so a track already playing is not interrupted. The request is then cleared so it
            // runs only once; updateList applies the same rule if the playlist arrives later.
            if (autoPlayTrack >= 0) {
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                  playTrack(autoPlayTrack);
               }
               // Disable autoplay
               autoPlayTrack = -1;
               autoPlayFirst = false;
            } else if (autoPlayFirst) {

               playTrack(0);
               // Disable autoplay
               autoPlayFirst = false;
            }
         }
         // The icons are redrawn here because getPlayOrder and getRepeatMode may fall back to the
         // service once it is connected.
         updatePlayOrderIcon(getPlayOrder());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName s) {
         // Only the flag is cleared; the audioService reference stays until onDestroy.
         serviceBound = false;
      }
   };
   /**
    * bindRequested prevents onStart from binding a second time while a connection is still
    * pending. onStop clears both flags after unbinding.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;

   /**
    * True when the playlist is managed through the playlist manager (load, expand, save). False
    * when onCreate builds it directly from the resource arrays.
    */
   private boolean playlistExpandable;
   private boolean autoPlayFirst;
   private boolean retainingInstance;


   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioReceiver;
   /**
    * The order matters: the service switches to the shared cache file before merging in and
    * deleting this activity's own cache file. Only then does the sync task reconcile the cache
    * entries.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName s, IBinder binder) {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheBound = true;
         cacheService.switchCache("audio_cache.dat");
         cacheService.mergeAndDelete("Audio460744_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         // The task reads playlist, cacheService and audioService through this reference, so the
         // reference must be set before execute.
         cacheSyncTask.activity = Audio460744.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName s) {
         cacheBound = false;
         // Only the flag and the observer are cleared; cacheService keeps its last reference.
         cacheObserver = null;
      }
   };
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private PlaylistLoader cacheObserver;

   private CacheSyncTask cacheSyncTask;

   // Toggles the current time label on and off while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // blinkVisible starts false, so the first tick hides the label and the next tick shows it
         // again. The label is never touched once the view is missing.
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
    * Reschedules itself every 1000 ms on the seek bar's queue, but only while the service reports
    * playing. Pausing or stopping ends the chain until refreshPlayerUi posts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  // A position of -1 means the service has no position. SeekBar clamps the -1 to
                  // its minimum, and the label shows 0:00.
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no request. It is
    * consumed by the connection callback or by updateList, whichever finds both the playlist and
    * the service ready.
    */
   private int autoPlayTrack = -1;

   /**
    * One Toast is reused, so a new message replaces the text on screen instead of queueing behind
    * the previous one.
    */
   private Toast toast = null;

   /**
    * Inflated in onCreateDialog and filled in onPrepareDialog. The string fields below hold the
    * dialog's contents so they survive recreation through the bundle.
    */
   private View trackInfoView;
   int trackInfoScrollY;

   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * The metadata task currently running. It is cancelled when the progress dialog is cancelled or
    * the activity is destroyed.
    */
   TrackInfoTask activeLoadTask;

   /**
    * isNewHtml compares item URIs against this value. It is volatile so that a value written on
    * any thread is seen by the UI thread.
    */
   volatile String lastBadHtml;
   /**
    * Refresh action from the options menu. It is null before the menu exists or when needRefresh
    * removed it.
    */
   private MenuItem refreshItem;
   /**
    * Records that a refresh began before the menu was created, so that onCreateOptionsMenu shows
    * the progress view when it builds the menu.
    */
   private boolean progressWhenReady;
   private boolean needRefresh;


   /**
    * Expands the refresh action view at once if the menu item exists. Otherwise it sets
    * progressWhenReady so that onCreateOptionsMenu expands it later.
    */
   private void startRefreshing() {
      boolean needsUpdate = true;
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         needsUpdate = false;
      }
      progressWhenReady = needsUpdate;
   }

   private void stopRefreshing() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      progressWhenReady = false;
   }

   /**
    * Looks up the seek bar on every call because onStop clears the cached reference. With an
    * active playlist it syncs the duration, position, title, play and pause buttons and a user
    * seek listener. Otherwise it resets everything to the no-track state and redraws the list.
    */
   private void refreshPlayerUi() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar == null) {
         return;
      }

      int total;
      if (audioService != null && isPlaylistActive()) {
         seekBar.setEnabled(true);
         if (audioService.isPrepared()) {
            total = audioService.getDuration();
            seekBar.setMax(total);
            // The service's title is written only when nothing is shown yet or the no_track
            // placeholder is showing. This keeps error text set through setTrackTitle from being
            // overwritten.
            if (trackTitleView == null || statusText == null ||
                  statusText.equals(
                        getString(R.string.no_track))) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            } else {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }
            total = audioService.getDuration();
            // A duration of -1 means unknown and is shown as 0:00. For example, 185000 ms would be
            // formatted by TimeFormatter.
            setTotalTimeText(total != -1 ?
                  TimeFormatter.format(total) : "0:00");
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         } else {
            seekBar.setProgress(0);
         }
         // Only user drags are handled. They seek the service only when this playlist is the one
         // loaded in it, but the time label follows the thumb whenever the service is bound.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar s, int progress, boolean isUser) {
               if (isUser) {
                  if (audioService != null) {
                     if (isPlaylistActive()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar s) {
            }
         });
         updatePlayPauseButtons(audioService.isPlaying());

      } else {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));
         startTimeBlink();
         // The adapter is null until updateList has run, so the redraw is skipped before the list
         // is built.
         RecyclerView.Adapter adp = trackList.getAdapter();
         if (adp != null) {
            adp.notifyDataSetChanged();
         }
      }
   }

   /**
    * The intent carries only the file name, so the playlist itself is handed over through the
    * static setCurrentPlaylist just before the SAVE request starts.
    */
   private void savePlaylist() {
      Intent intent = new Intent(
            "com.mivorio.dev717264.app887919.Audio460744.PlaylistManager.action.SAVE",
            null,
            this,
            Audio460744_PlaylistManager.class
      );
      intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
      Audio460744_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Stops the blink timer and leaves the current-time label visible, so the label is not stuck
    * hidden when playback starts or stops.
    */
   private void startTimeBlink() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Builds the share text for an item, including any album, artist and year details
    */
   private String describeItem(AudioItem item) {
      // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". A
      // remote item then appends " " and its URI. With no title, only the URI is used. The result
      // is always wrapped in the listening_to format, even when s stays empty.
      String s = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
               s = title + " (";
               if (hasAlbum) {
                  s += album;
                  if (hasArtist) {
                     s += ", " + artist;
                  }
                  if (hasYear) {
                     s += ", " + year;
                  }
               } else {
                  if (hasArtist) {
                     s += artist;
                     if (hasYear) {
                        s += ", " + year;
                     }
                  } else {
                     if (hasYear) {
                        s += year;
                     }
                  }
               }
               s += ")";
            } else {
               s = title;
            }
            if (item.isRemote()) {
               if (s.length() > 0) {
                  s += " ";
               }
               s += item.uri;
            }
         } else {
            String location = item.uri;
            if (location != null && location.length() > 0) {
               s = item.uri;
            }
         }

      }
      return getString(R.string.listening_to, s);
   }

   /**
    * age is passed as the maximum age in milliseconds. The manager answers with a PLAYLIST_LOADED
    * or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
    */
   private void loadPlaylist(long age) {
      Intent intent = new Intent(
            "com.mivorio.dev717264.app887919.Audio460744.PlaylistManager.action.LOAD",
            null,
            this,
            Audio460744_PlaylistManager.class
      );
      intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
      intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
      startService(intent);
   }

   /**
    * Display info about the item we're getting info on
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
      // The task and pending item are cleared first, so the progress dialog's cancel handler no
      // longer acts on a finished fetch. The dialog work is posted to the handler so it runs on
      // the UI thread whichever thread delivers the result.
      activeLoadTask = null;
      pendingTrackInfoItem = null;

      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // Remove loading dialog
               removeDialog(CHECKING_TRACK_DIALOG_ID);


               String musicInfo = "";
               // Null and the TrackMetadata.empty() value (compared by reference) both skip the
               // stream statistics, leaving only the item title and description.
               if (info != null && info != TrackMetadata.empty()) {
                  String eol = System.getProperty("line.separator");
                  String trackTitle;
                  // A non-empty song title is appended after two line breaks, so the dialog shows
                  // the track title above the song that is playing.
                  if (info.getSongTitle().length() > 0) {
                     trackTitle = item.title + eol + eol + info.getSongTitle();
                  } else {
                     trackTitle = item.title;
                  }

                  trackInfoTitle = trackTitle;
                  // Any non-zero status counts as online.
                  String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                  musicInfo = status
                        + eol
                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                        + eol
                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                        + eol
                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                        + eol
                        + getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  trackInfoTitle = item.title;
               }

               trackInfoShoutcast = musicInfo;
               // Album, artist and year are always blank here, so onPrepareDialog hides those
               // rows. Only the title, statistics and description rows can appear.
               trackInfoAlbum = "";
               trackInfoArtist = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // A fresh result always opens scrolled to the top; only recreation restores a saved
               // scroll offset.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               Audio460744.this.showDialog(TRACK_INFO_DIALOG);
               isNewHtml(item.uri);
            }
         });

      }
   }

   /**
    * SEQUENTIAL resets the drawable and uses the inactive tint. SHUFFLE keeps the current drawable
    * and uses the accent tint. Any other value gets the inactive tint and returns early.
    */
   private void updatePlayOrderIcon(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         int color;
         switch (mode) {
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;
            case SHUFFLE:
               color = accentColor;
               break;
            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Shuffles the local playlist first. The service's playlist is shuffled only when its order
    * differs from the local one. When both are the same instance, as after onServiceConnected
    * adopted it, this avoids a second shuffle. The mode is then saved with commit and shown in a
    * toast.
    */
   private void setPlayOrder(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE &&
               (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }
      updatePlayOrderIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            edit.putString(PLAYLIST_MODE_KEY, mode.name());
            edit.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the accent tint,
    * OFF with the inactive tint. The final SRC_IN filter replaces the primary-color filter set in
    * the ALL_TRACKS branch.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
      if (view != null) {
         int color;
         switch (mode) {
            case OFF:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;
            case ONE_TRACK:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = accentColor;
               break;
            case ALL_TRACKS:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = accentColor;
               break;
            default:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The mode goes to the service, then the local playlist, the icon and the preferences file. A
    * null or empty message shows no toast, which the options menu relies on.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            edit.putString(REPEAT_MODE_KEY, mode.name());
            edit.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * OK and Cancel share one click listener, which must switch on the button id. Back or an
    * outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(String msg,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause shows only when the service is playing this activity's playlist; otherwise Play shows.
    * Exactly one of the two buttons is visible whenever both exist.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean ready = isPlaying && isPlaylistActive();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (ready) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (ready) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * False for null, so a missing URI never triggers a live-stream fetch.
    */
   private boolean isNewHtml(String html) {
      return html != null && !html.equals(this.lastBadHtml);
   }

   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }


   /**
    * Records the request, then either acts at once when storage permission is already granted or
    * asks for it. The request code is the sound type, so onRequestPermissionsResult knows which
    * sound to set. The pending fields are cleared on every exit except the asynchronous request,
    * where the callback clears them.
    */
   private void saveToStorage(int which, int trackIndex) {
      pendingPermissionType = which;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
         switch (which) {
            case RINGTONE_PERMISSION_REQUEST:
               setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case NOTIFICATION_PERMISSION_REQUEST:
               setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case ALARM_PERMISSION_REQUEST:
               setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingPermissionType = -1;
         pendingTrackIndex = -1;
         return;
      }

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
         showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           // Request permission.
                           ActivityCompat.requestPermissions(Audio460744.this,
                                 new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                 pendingPermissionType);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           // Cleanup.
                           pendingPermissionType = -1;
                           pendingTrackIndex = -1;
                           break;

                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     // Cleanup.
                     pendingPermissionType = -1;
                     pendingTrackIndex = -1;
                  }
               });
      } else {
         // No explanation needed, we can request the permission.
         ActivityCompat.requestPermissions(this,
               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
               pendingPermissionType);
         // pendingTrackIndex will be processed in the callback
      }
   }

   /**
    * First permission step: it opens the system write-settings screen for this package.
    * onActivityResult then calls saveToStorage, which runs the storage-permission step. The
    * package URI is written out literally instead of coming from getPackageName().
    */
   private void requestSettingsPermission(int which, int trackIndex) {
      pendingPermissionType = which;
      pendingTrackIndex = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        final String ACTION_MANAGE_WRITE_SETTINGS =
                                 "android.settings.action.MANAGE_WRITE_SETTINGS";

                        Intent intent = new Intent(ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                     }
                     break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // Cleanup.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;

                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cleanup.
                  pendingPermissionType = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   /**
    * The label is looked up lazily because onCreate never caches it.
    */
   private void setTotalTimeText(String timeStr) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(timeStr);
      }
   }


   /**
    * A color of -1 means the accent is taken from the toolbar theme's text color. If that
    * attribute is missing, the accent keeps its previous value. The inactive color is derived from
    * the accent, or equals it without a toolbar theme. Controls get the accent and the indicators
    * get the inactive color.
    */
   private void applyThemeColors(int color) {

      if (color == -1) {
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            Context fgColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getTextColor(fgColor);
         }
      } else {
         accentColor = color;
      }

      inactiveColor = accentColor;
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         Context fgColor = ThemeUtils.getThemedContext(this, toolbarTheme);
         inactiveColor = ThemeUtils.getSecondaryColor(fgColor, accentColor);
      }

      ImageView playIcon = (ImageView)findViewById(R.id.play);
      if (playIcon != null) {
         playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
      if (pauseIcon != null) {
         pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView label = (TextView)findViewById(R.id.track_title);

      if (label != null) {
         label.setTextColor(accentColor);
      }
      label = (TextView)findViewById(R.id.time_current);
      if (label != null) {
         label.setTextColor(accentColor);
      }

      ImageView prevIcon = (ImageView)findViewById(R.id.prev);
      if (prevIcon != null) {
         prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextIcon = (ImageView)findViewById(R.id.next);
      if (nextIcon != null) {
         nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      indicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      label = (TextView)findViewById(R.id.time_total);
      if (label != null) {
         label.setTextColor(accentColor);
      }
   }

   /**
    * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and a
    * phone for ringtones. Each failure shows its own toast. On success, SetRingtoneService
    * receives the item, the playlist folder and the RingtoneManager type.
    */
   private void setAsSound(int trackIndex, int soundType) {
      boolean externalStoreMounted = isExternalStorageMounted();
      if (externalStoreMounted) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
                  return;
               }
               if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra(
                        "com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM",
                        item
                  );
                  intent.putExtra(
                        "com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder
                  );
                  intent.putExtra(
                        "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE",
                        soundType
                  );
                  startService(intent);
               }

            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                     .show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this,
               getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
               Toast.LENGTH_LONG).show();
      }
   }

   private void setCurrentTimeText(String timeStr) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeStr);
      }
   }


   /**
    * The current index is set before the item lookup, so an out-of-range index still moves the
    * selection. Playback starts through startService. If the activity is not yet bound, the same
    * intent binds it, and the connection callback redraws the controls.
    */
   private void playTrack(int itemIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(itemIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
      AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
      if (item == null) {
         return;
      }

      if (audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoPlay(false);
         Intent startIntent = new Intent(
               audioService.getPlayAction(),
               null,
               this,
               audioService.getClass()
         );
         startIntent.putExtra(
               "com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
               itemIndex
         );
         startService(startIntent);
         // Clearing the cached title view makes setTrackTitle look it up again.
         trackTitleView = null;
         if (serviceBound) {
            refreshPlayerUi();
         } else {
            bindRequested = true;
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * statusText is updated even when the view is absent. refreshPlayerUi and the receiver compare
    * it with the no_track placeholder.
    */
   private void setTrackTitle(String text) {
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   /**
    * Accepts only the three RingtoneManager types; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int which) {
      int resId;
      switch (which) {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + which);
      }
      return getString(resId);
   }

   /**
    * Always returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * A styleIndex other than -1 is used directly as the controls' background color. highlightColor
    * goes to applyThemeColors, where -1 again means the theme default.
    */
   @Override
   protected final void applyColors(int styleIndex, int highlightColor) {
      if (styleIndex != -1) {
         backgroundColor = styleIndex;
         LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(backgroundColor);
         }
      }
      applyThemeColors(highlightColor);
   }

   /**
    * The group id selects the action and the item id holds the track position, which
    * onContextItemSelected decodes. The ringtone entry needs a phone, and the info entry needs a
    * non-null item.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneMenuEnabled && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (contextShareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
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

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored before playTrack can change
    * the selection.
    */
   @Override
   public final void onItemClick(int which) {
      if (which < 0) {
         return;
      }
      playTrack(which);
      getEventName();
      getString(R.string.Audio460744_activity_title);
   }

   @Override
   protected final String getActivityTitle() {
      return getString((R.string.Audio460744_activity_title));
   }

   @Override
   protected final boolean shouldShowAds() {
      return consentChecker.isAllowed(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public final void reloadAds() {
      super.reloadAds();
      AdManager.loadBanner(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout)
      );
   }

   /**
    * After the settings screen returns, the write permission is checked again. If it is now
    * granted, the stored request is retried through saveToStorage; if not, it is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case WRITE_SETTINGS_PERMISSION_REQUEST:
            if (canWriteSettings()) {
               if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                  saveToStorage(pendingPermissionType, pendingTrackIndex);
               }
            } else {
               // Abandon this operation.
               pendingPermissionType = -1;
               pendingTrackIndex = -1;
            }
            break;
         default:
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play gives the service the playlist and starts the current index, or 0 with no playlist, but
    * it does not bind. Prev and Next go to the service only when this playlist is active.
    * Otherwise they just move the local selection and redraw the list.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         if (v.getId() == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                     playlist != null ? playlist.getCurrentIndex() : 0);
               startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
               startService(startIntent);
               getEventName();
               getString(R.string.Audio460744_activity_title);
            }
         } else if (v.getId() == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null,
                     this, audioService.getClass()));
            }
         } else if (v.getId() == R.id.stop) {
            if (audioService != null) {
               startService(
                     new Intent(audioService.getStopAction(), null,
                           this,
                           audioService.getClass()
                     )
               );
            }
         } else if (v.getId() == R.id.prev) {
            if (isPlaylistActive()) {
               startService(new Intent(audioService.getPreviousAction(), null,
                     this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adp = trackList.getAdapter();
                  if (adp != null) {
                     adp.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
               }
            }
         } else if (v.getId() == R.id.next) {
            if (isPlaylistActive()) {
               startService(new Intent(audioService.getNextAction(), null,
                     this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adp = trackList.getAdapter();
                  if (adp != null) {
                     adp.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
               }
            }
         } else if (v.getId() == R.id.indicator_shuffle) {
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlayOrder(Playlist.ShuffleMode.SHUFFLE,
                     getString(R.string.audio_shuffle_is_on));
            } else {
               setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL,
                     getString(R.string.audio_shuffle_is_off));
            }
         } else if (v.getId() == R.id.indicator_repeat) {
            // Off -> One -> All -> Off
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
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

   /**
    * Groups 1 to 6 come from onCreateItemContextMenu, and groups 11 to 19 are handled here too.
    * Every handled group returns true, even when a guard meant nothing was done. Unknown groups,
    * and item id -1, go to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // For these groups, itemId is the track index, not the menu item ID
      int itemId = item.getItemId();
      if (itemId == -1) {
         return super.onContextItemSelected(item);
      }
      int groupId = item.getGroupId();
      Intent intent = null;
      switch (groupId) {
         case 1:
            // Set ringtone
            if (ringtoneMenuEnabled) {
               if (canWriteSettings()) {
                  saveToStorage(RINGTONE_PERMISSION_REQUEST, itemId);
               } else {
                  requestSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
               }
            }
            break;
         case 2:
            // Set notification sound
            if (notificationMenuEnabled) {
               if (canWriteSettings()) {
                  saveToStorage(NOTIFICATION_PERMISSION_REQUEST, itemId);
               } else {
                  requestSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
               }
            }
            break;
         case 3:
            // Set alarm sound
            if (alarmMenuEnabled) {
               if (canWriteSettings()) {
                  saveToStorage(ALARM_PERMISSION_REQUEST, itemId);
               } else {
                  requestSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
               }
            }
            break;
         case 4:
            // Share
            if (contextShareEnabled) {
               if (playlist != null) {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null) {
                     String text = describeItem(selected);
                     // Fallback share text built from the app name when the description comes out
                     // empty.
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to,
                              AppTheme.getAppName(this, this.themeIndex));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  } else {
                     Toast.makeText(
                           this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG
                     ).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }

            }
            break;
         case 6:
            // Track info
            if (playlist != null) {
               AudioItem item2 = playlist.getItem(itemId);
               if (item2 != null) {
                  // The pending item must be set before showDialog, because onPrepareDialog reads
                  // it to start the fetch.
                  pendingTrackInfoItem = item2;
                  showDialog(CHECKING_TRACK_DIALOG_ID);
               }
            }
            break;
         case 11:
            // Download Audio file
            if (playlist != null) {
               AudioItem downloadItem = playlist.getItem(itemId);
               // Don't allow offline caching of live streams
               if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                  // Builds a PLAY intent for AudioService and wraps it in a PendingIntent for the
                  // cache service to fire after the download. A second PendingIntent reloads the
                  // playlist. Each PendingIntent gets its own IdGenerator request code; with flags
                  // 0, an equal request code and intent would reuse an existing PendingIntent and
                  // its old extras.
                  int requestCode = IdGenerator.next();
                  Playlist playList = playlist;
                  String title = downloadItem.title;

                  intent = new Intent(
                        "com.mivorio.dev717264.app887919.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class
                  );
                  intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemId);
                  intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                  if (playList != null) {
                     intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playList.id);
                  }
                  intent.putExtra(
                        "com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio460744_PlaylistManager.getActionPrefix()
                  );

                  if (title != null && !title.isEmpty()) {
                     intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio460744_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                  PendingIntent loadPendingIntent = PendingIntent.getService(
                        this,
                        IdGenerator.next(),
                        loadIntent,
                        0
                  );
                  intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                  PendingIntent autoplayIntent = PendingIntent.getService(
                        this,
                        requestCode,
                        intent,
                        0
                  );

                  if (autoplayIntent != null) {
                     // Without a bound cache service, the request is sent as a DOWNLOAD intent on
                     // the application context, which starts the service if needed.
                     if (cacheService == null) {
                        // The cache service isn't bound yet, so pass the download request in an intent
                        intent = new Intent(
                              "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                              null,
                              this.getApplicationContext(),
                              AudioCacheService.class
                        );
                        intent.putExtra(
                              "com.mivorio.dev717264.app887919.extra.FROM_URI",
                              downloadItem.uri
                        );
                        intent.putExtra(
                              "com.mivorio.dev717264.app887919.extra.AUTOPLAY",
                              true
                        );
                        intent.putExtra(
                              "com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
                              autoplayIntent
                        );
                        this.startService(intent);
                     } else {
                        cacheService.download(downloadItem.uri, false, true, autoplayIntent);
                     }
                     getEventName();
                     getString(R.string.Audio460744_activity_title);
                  } else {
                     Toast.makeText(
                           this,
                           R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG
                     ).show();
                  }

               }
            }
            break;
         case 12:
            // Enqueue Offline (cache) download
            if (playlist != null) {
               AudioItem enqueueItem = playlist.getItem(itemId);
               // Don't allow offline caching of live streams
               if (enqueueItem != null && enqueueItem.isDownloadable() && !enqueueItem.type.isLiveStream()) {
                  // Same routing as the download case, but with AUTOPLAY false and no
                  // PendingIntent.
                  if (cacheService == null) {
                     // The cache service isn't bound yet, so pass the download request in an intent
                     intent = new Intent(
                           "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                           null,
                           this.getApplicationContext(),
                           AudioCacheService.class
                     );
                     intent.putExtra(
                           "com.mivorio.dev717264.app887919.extra.FROM_URI",
                           enqueueItem.uri
                     );
                     intent.putExtra(
                           "com.mivorio.dev717264.app887919.extra.AUTOPLAY",
                           false
                     );
                     this.startService(intent);
                  } else {
                     cacheService.queueDownload(enqueueItem.uri);
                  }
               }
            }
            break;
         case 13:
            // Cancel Offline (cache) download
            if (playlist != null && cacheService != null) {
               AudioItem cancelItem = playlist.getItem(itemId);
               if (cancelItem != null) {
                  cacheService.cancelDownload(cancelItem.uri);
               }
            }
            break;
         case 14:
         case 15:
            playTrack(itemId);
            getEventName();
            getString(R.string.Audio460744_activity_title);
            break;
         case 16:
            // Pause
            if (audioService != null && playlist != null) {
               // Pause and Stop act only on the track the service is currently playing from this
               // same playlist; any other row is ignored.
               if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(itemId)) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         case 17:
            // Stop
            if (audioService != null && playlist != null) {
               if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(itemId)) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         case 18:
            // Delete Saved
            if (audioService != null && playlist != null) {
               // For the current track the playback is also rewound to 0. changed becomes true
               // even without a cache service, so the list is redrawn either way.
               boolean changed = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(itemId)) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setItemSize(playlist.getUri(itemId), 0);
                  }
                  changed = true;
               } else if (cacheService != null) {
                  cacheService.setItemSize(playlist.getUri(itemId), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter adp = trackList.getAdapter();
                  if (adp != null) {
                     adp.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Deletes the cached copy, through a DELETE intent when the cache service is not bound.
         case 19:
            if (playlist != null) {
               AudioItem deleteItem = playlist.getItem(itemId);
               if (deleteItem != null) {
                  if (cacheService == null) {
                     intent = new Intent(
                           "com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                           null,
                           this.getApplicationContext(),
                           AudioCacheService.class
                     );
                     intent.putExtra(
                           "com.mivorio.dev717264.app887919.extra.FROM_URI",
                           deleteItem.uri
                     );
                     this.startService(intent);
                  } else {
                     cacheService.deleteCache(deleteItem.uri);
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
    * Order matters: the controls are inflated before listeners are attached and before
    * applyThemeColors finds the views. The list is set up before saved state and the playlist are
    * applied. The playlist is either built directly or requested from the manager, which answers
    * with a broadcast.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);

      //
      //  Set up Music Controls
      //
      this.setActivityTitle(R.string.Audio460744_activity_title);
      // An inflated id of NO_ID keeps the id set in music_controls.
      ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         controlsStub.setInflatedId(View.NO_ID);
         View controlsView = controlsStub.inflate();
         // If inflation yields no view, the stub is hidden so the layout keeps no empty space.
         if (controlsView == null) {
            controlsStub.setVisibility(View.GONE);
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

      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }
      //
      //  Set up the list
      //
      trackList = (RecyclerView)findViewById(R.id.recycler);
      trackList.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      trackList.setLayoutManager(layoutManager);


      if (themeIndex == -1) {
         themeIndex = AppTheme.getThemeId(this);
      }

      boolean restoredShowing = false;
      // A fetch pending at save time counts like an open dialog when choosing how old a saved
      // playlist may be.
      if (savedInstanceState != null) {
         this.showingTrackInfo =
               savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
         this.lastBadHtml =
               savedInstanceState.getString(LAST_BAD_HTML_KEY);
         this.pendingTrackInfoItem =
               savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
         if (this.pendingTrackInfoItem != null) {
            restoredShowing = true;
         }
         this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
         this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
         this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
         this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
         this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
         this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
         this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

         this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }
         this.progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
         this.needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
         this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
      }

      Intent intent = this.getIntent();
      // Auto-play is read only on a fresh start, so a recreated activity does not replay the
      // track.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayFirst = false;

      // While the manager is already loading, no new request is sent. The expandable flag is
      // recomputed only on a fresh start, and the refresh progress is shown if an expansion is
      // running. The playlist then arrives by broadcast.
      if (!Audio460744_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(
               this,
               R.array.Audio460744_track_types,
               R.array.Audio460744_track_files
         );
         if (playlistExpandable) {
            // Load the saved playlist; accept any age while track info is being shown
            needRefresh = true;
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
            loadPlaylist(showingTrackInfo || restoredShowing ?
                  0 :
                  24 * 60 * 60 * 1000);
         } else {
            // Non-expandable path: the playlist is built synchronously from the four resource
            // arrays with the stored modes, then shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                  this
            );
            expander.name = "Audio460744/playlist_175";
            expander = expander.addTracks(
                  this,
                  R.array.Audio460744_track_files,
                  R.array.Audio460744_track_titles,
                  R.array.Audio460744_track_descriptions,
                  R.array.Audio460744_track_types
            );
            expander.source = Playlist.PlaylistSource.AUTOMATIC;

            // Set play order
            expander.shuffleMode = getPlayOrder();
            // Set repeat mode
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = this.getClass().getName();

            playlist = expander.build();
            updateList();
         }
      } else {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(
                  this,
                  R.array.Audio460744_track_types,
                  R.array.Audio460744_track_files
            );

            needRefresh = playlistExpandable;
         }
         if (Audio460744_PlaylistManager.isExpanding(this)) {
            startRefreshing();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout)
      );

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }

      // Run last so that every control view already exists when it is tinted.
      this.applyThemeColors(-1);

   }

   /**
    * The info dialog's view is kept in trackInfoView for onPrepareDialog to fill. Its OK and
    * cancel actions both clear showingTrackInfo. The progress dialog's cancel stops the running
    * task and closes itself only when a task exists.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case TRACK_INFO_DIALOG:
         {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = dialogBuilder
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
                  }).create();
         }
         break;
         case CHECKING_TRACK_DIALOG_ID:
         {
            ProgressDialog dlg = new ProgressDialog(this);
            dialog = dlg;
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (activeLoadTask != null) {
                     activeLoadTask.cancel(true);
                     activeLoadTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(CHECKING_TRACK_DIALOG_ID);
                  }
               }
            });

         }
         break;
         default:
         {
            dialog = super.onCreateDialog(id);
         }
         break;
      }

      return dialog;
   }

   /**
    * Share is shown as an action when there is room, or removed. The refresh item is kept only
    * when needRefresh is set, and progress that was requested earlier is applied to it now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareActionEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            startRefreshing();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(inflater, menu);
   }

   /**
    * Cancels any metadata fetch and stops the blinker. Unbinding and receiver removal already
    * happened in onStop.
    */
   @Override
   public void onDestroy() {
      if (this.activeLoadTask != null) {
         this.activeLoadTask.cancel(true);
         this.activeLoadTask = null;
      }
      this.pendingTrackInfoItem = null;

      audioService = null;

      if (this.blinker != null) {
         this.blinker.stop();
      }
      super.onDestroy();

   }

   /**
    * goto_current_track only shows a toast. Share prefers the service's now-playing text plus the
    * URI for remote items, and falls back to describeItem for the current item. Shuffle choices
    * leave handled false, so super also receives them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            // Expand playlist from resources
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio460744_activity_title);
            handled = true;
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.share:
            String text = "";
            if (audioService != null && audioService.isPrepared()) {

               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 &&
                     !title.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, title);
               }
               AudioItem playingItem = audioService.getCurrentItem();
               if (playingItem != null && playingItem.isRemote()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += playingItem.uri;
               }
            } else {
               if (playlist != null && playlist.getCurrentIndex() != -1) {
                  AudioItem selected = playlist.getCurrentItem();
                  text = describeItem(selected);
               }
            }
            if (text.length() == 0) {
               text = getString(R.string.listening_to,
                     AppTheme.getAppName(this, this.themeIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
         case R.id.shuffle_mode_off:
            setPlayOrder(
                  Playlist.ShuffleMode.SEQUENTIAL,
                  null
            );
            break;
         case R.id.shuffle_mode_on:
            setPlayOrder(
                  Playlist.ShuffleMode.SHUFFLE,
                  null
            );
            break;
         case R.id.stop:
            if (audioService != null) {
               startService(
                     new Intent(audioService.getStopAction(), null,
                           this,
                           audioService.getClass()
                     )
               );
            }
            handled = true;
            break;
         default:
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the scroll position and current track each time the screen leaves the foreground.
    */
   @Override
   public void onPause() {
      super.onPause();
      saveListPosition();
      retainingInstance = false;
   }

   /**
    * Each info row (heading, divider, text) shows only when its field is non-empty. For the
    * progress dialog, it chooses a fetch by item kind: live stream, packaged asset or remote URI.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == TRACK_INFO_DIALOG) {
         if (showingTrackInfo && trackInfoView != null) {
            String fieldStr;
            TextView vwTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (vwTitleText != null) {
               fieldStr = trackInfoTitle;

               if (fieldStr == null || fieldStr.length() <= 0) {
                  fieldStr = getString(R.string.track_has_no_title);
               }
               vwTitleText.setText(fieldStr);
            }

            View vwArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View vwArtistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView vwArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (vwArtistHeading != null) {
                  vwArtistHeading.setVisibility(View.VISIBLE);
               }
               if (vwArtistLine != null) {
                  vwArtistLine.setVisibility(View.VISIBLE);
               }
               if (vwArtistText != null) {
                  vwArtistText.setText(trackInfoArtist);
                  vwArtistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (vwArtistHeading != null) {
                  vwArtistHeading.setVisibility(View.GONE);
               }
               if (vwArtistLine != null) {
                  vwArtistLine.setVisibility(View.GONE);
               }
               if (vwArtistText != null) {
                  vwArtistText.setVisibility(View.GONE);
               }
            }

            View vwAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
            View vwAlbumLine = trackInfoView.findViewById(R.id.album_line);
            TextView vwAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (vwAlbumHeading != null) {
                  vwAlbumHeading.setVisibility(View.VISIBLE);
               }
               if (vwAlbumLine != null) {
                  vwAlbumLine.setVisibility(View.VISIBLE);
               }
               if (vwAlbumText != null) {
                  vwAlbumText.setText(trackInfoAlbum);
                  vwAlbumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (vwAlbumHeading != null) {
                  vwAlbumHeading.setVisibility(View.GONE);
               }
               if (vwAlbumLine != null) {
                  vwAlbumLine.setVisibility(View.GONE);
               }
               if (vwAlbumText != null) {
                  vwAlbumText.setVisibility(View.GONE);
               }
            }

            View vwYearHeading = trackInfoView.findViewById(R.id.year_heading);
            View vwYearLine = trackInfoView.findViewById(R.id.year_line);
            TextView vwYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (vwYearHeading != null) {
                  vwYearHeading.setVisibility(View.VISIBLE);
               }
               if (vwYearLine != null) {
                  vwYearLine.setVisibility(View.VISIBLE);
               }
               if (vwYearText != null) {
                  vwYearText.setText(trackInfoYear);
                  vwYearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (vwYearHeading != null) {
                  vwYearHeading.setVisibility(View.GONE);
               }
               if (vwYearLine != null) {
                  vwYearLine.setVisibility(View.GONE);
               }
               if (vwYearText != null) {
                  vwYearText.setVisibility(View.GONE);
               }
            }

            View vwShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View vwShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView vwShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (vwShoutcastHeading != null) {
                  vwShoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (vwShoutcastLine != null) {
                  vwShoutcastLine.setVisibility(View.VISIBLE);
               }
               if (vwShoutcastText != null) {
                  vwShoutcastText.setText(trackInfoShoutcast);
                  vwShoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (vwShoutcastHeading != null) {
                  vwShoutcastHeading.setVisibility(View.GONE);
               }
               if (vwShoutcastLine != null) {
                  vwShoutcastLine.setVisibility(View.GONE);
               }
               if (vwShoutcastText != null) {
                  vwShoutcastText.setVisibility(View.GONE);
               }
            }

            View vwDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View vwDescriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView vwDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (vwDescriptionHeading != null) {
                  vwDescriptionHeading.setVisibility(View.VISIBLE);
               }
               if (vwDescriptionLine != null) {
                  vwDescriptionLine.setVisibility(View.VISIBLE);
               }
               if (vwDescriptionText != null) {
                  vwDescriptionText.setText(trackInfoDescription);
                  vwDescriptionText.setVisibility(View.VISIBLE);

                  // Restore the saved scroll position once the dialog is laid out
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
               if (vwDescriptionHeading != null) {
                  vwDescriptionHeading.setVisibility(View.GONE);
               }
               if (vwDescriptionLine != null) {
                  vwDescriptionLine.setVisibility(View.GONE);
               }
               if (vwDescriptionText != null) {
                  vwDescriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == CHECKING_TRACK_DIALOG_ID) {
         final AudioItem item = this.pendingTrackInfoItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // A live-stream URI equal to lastBadHtml is not fetched again; the dialog opens at
               // once with empty metadata.
               if (this.isNewHtml(item.uri)) {
                  pendingTrackInfoItem = item;
                  TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                     @Override
                     public void onTrackInfo(TrackMetadata info) {
                        showTrackInfo(item, info);
                     }
                  };
                  StreamInfoTask task = new StreamInfoTask(listener);
                  activeLoadTask = task;
                  task.execute(new String[]{item.uri});
               } else {
                  showTrackInfo(item, TrackMetadata.empty());
               }
            } else {
               pendingTrackInfoItem = item;
               TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                  @Override
                  public void onTrackInfo(TrackMetadata info) {
                     showTrackInfo(item, info);
                  }
               };
               if (item.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  activeLoadTask = task;

                  try {
                     String asset = item.uri;
                     // Without a playlist the fixed folder name is used. An empty folder leaves
                     // the asset path as the bare URI.
                     String folder = this.playlist != null ? this.playlist.folder : "Audio460744/playlist_175";
                     if (folder != null && !"".equals(folder)) {
                        asset = folder + '/' + asset;
                     }

                     // openFd throws when the asset is missing or stored compressed; the catch
                     // then shows the dialog without metadata.
                     task.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                  } catch (IOException ex) {

                     ex.printStackTrace();

                     activeLoadTask = null;
                     pendingTrackInfoItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              showTrackInfo(item, TrackMetadata.empty());
                           }
                        });
                     }
                  }
               } else {
                  RemoteInfoTask task = new RemoteInfoTask(listener);
                  activeLoadTask = task;
                  task.execute(new String[]{item.uri});
               }


            }

         } else {
            // No pending track info item
            if (this.handler != null) {
               // Posted so the dialog is removed after onPrepareDialog returns instead of during
               // its own preparation.
               this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     removeDialog(CHECKING_TRACK_DIALOG_ID);
                  }
               });
            }
         }
      }
   }

   /**
    * Checks the radio item in each submenu that matches the current shuffle and repeat modes every
    * time the menu opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off
                  : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (mode) {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request code equals the sound type, so a grant sets that sound for the stored track. The
    * pending fields are cleared after every result, including a denial.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case RINGTONE_PERMISSION_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case NOTIFICATION_PERMISSION_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case ALARM_PERMISSION_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * For a managed playlist, the manager's last status decides what to do: expand again after
    * EXPANDED, reload with a one-day limit after SAVED, otherwise nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio460744_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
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

   /**
    * The scroll offset is read from the live view only while the info dialog is open. Otherwise
    * the key is absent and onCreate reads 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingTrackInfoItem != null) {
         outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
      }

      outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
      outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
         }
      }
      outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
      outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
      outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
      outState.putString(STATUS_TEXT_KEY, statusText);
   }

   /**
    * Both services are bound under one guard, so they are bound at most once per start. The three
    * local receivers are registered only if absent, and the controls are redrawn last.
    */
   @Override
   public void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Connect to service
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent playerIntent = new Intent(
               "com.mivorio.dev717264.app887919.audio.action.START",
               null,
               this,
               AudioService.class
         );


         playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
         bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
         bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      }

      if (audioReceiver == null) {

         IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(
                  audioReceiver,
                  filter
            );
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(
                  ringtoneReceiver,
                  filter
            );
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460744.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev717264.app887919.Audio460744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev717264.app887919.Audio460744.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev717264.app887919.Audio460744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev717264.app887919.Audio460744.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(
                  playlistReceiver,
                  filter
            );
         }
      }
      // Update track progress in the activity seek bar
      refreshPlayerUi();
   }

   /**
    * Saves a managed playlist unless the manager is already saving. It then cancels the sync task,
    * unbinds both connections, unregisters the receivers and drops the cached views that are
    * looked up again on the next start.
    */
   @Override
   public void onStop() {
      super.onStop();

      if (this.playlistExpandable &&
            !Audio460744_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Both connections were bound together in onStart, so both are unbound together.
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
      trackTitleView = null;
      seekBar = null;

      stopRefreshing();

   }

   @Override
   protected void onUserLeaveHint() {
   }


   //region Playlist methods

   private void expandPlaylist() {
      // Gives the manager an empty playlist shell (name, source, modes, owner) through
      // setCurrentPlaylist. The intent carries the resource-array ids to fill it from, with
      // SAVE_AFTER_EXPANDING set, and the result comes back as PLAYLIST_EXPANDED.
      Intent intent = new Intent(
            "com.mivorio.dev717264.app887919.Audio460744.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio460744_PlaylistManager.class
      );

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
            this
      );
      expander.name = "Audio460744/playlist_175";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;

      // Set play order
      Playlist.ShuffleMode mode = getPlayOrder();
      expander.shuffleMode = mode;

      Playlist.RepeatMode repeatMode = getRepeatMode();
      expander.repeatMode = repeatMode;
      expander.ownerClassName = this.getClass().getName();

      // Set Current Playlist before expanding
      Audio460744_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra(
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio460744_track_files
      );
      intent.putExtra(
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio460744_track_titles
      );
      intent.putExtra(
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio460744_track_descriptions
      );
      intent.putExtra(
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio460744_track_types
      );
      intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);
      startRefreshing();
   }

   /**
    * Creates the adapter on first use, with this activity as context, context-menu listener and
    * click listener; later calls swap in the new playlist. It then restores the scroll position
    * and runs any pending auto-play under the same rule as the connection callback.
    */
   private void updateList() {

      if (trackList == null) {
         return;
      }
      if (trackList.getAdapter() == null) {
         trackList.setAdapter(new PlaylistAdapter(
               this,
               this,
               this,
               playlist,
               R.layout.audio_list_row_audio460744
         ));
      } else {
         PlaylistAdapter la = (PlaylistAdapter)trackList.getAdapter();
         if (la != null) {
            la.setPlaylist(playlist);
         }
      }

      restoreListPosition();

      if (playlist != null && audioService != null) {
         // If there was an autoplay or autoplay first request, perform it now
         if (autoPlayTrack >= 0) {
            boolean server = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                  (audioService.isPaused() && !server)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayFirst = false;
         } else if (autoPlayFirst){
            boolean server = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                  (audioService.isPaused() && !server)) {
               playTrack(0);
            }
            autoPlayFirst = false;
         }
      }
   }

   /**
    * Copies the service's playback position and state onto a newly loaded playlist
    * and hands that playlist to the service.
    */
   private void syncServicePlaylist(Playlist newList) {
      if (audioService != null && newList != null) {
         Playlist serverList = audioService.getPlaylist();
         if (serverList != null) {
            Playlist.prepare();
            // If the service's playlist matches the old local one, newList is handed over as is. A
            // different playlist makes the method return without handing anything over.
            if (!serverList.matches(playlist)) {
               if (!serverList.isSamePlaylist(newList)) {
                  return;
               }
               // Keep the same current track position
               int currentIndex = serverList.getCurrentIndex();
               // The server's index is kept unless it is -1 or points at an item other than the
               // one the service is playing. In that case the playing item is looked up in newList
               // by equality, then by URI.
               if (currentIndex == -1 ||
                     !AudioItem.areSame(
                           serverList.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem info = audioService.getCurrentItem();
                  if (info != null) {
                     currentIndex = newList.indexOf(info);
                     if (currentIndex == -1) {
                        currentIndex = newList.indexOfUri(info.uri);
                     }
                  } else {
                     currentIndex = -1;
                  }
               }
               if (newList.isValidIndex(currentIndex)) {
                  newList.setCurrentIndex(currentIndex);
               }
            }
            // newList takes the service's playback state before it is handed over, so rows can
            // show the real state.
            newList.playerState = audioService.getState();
         }
         audioService.setPlaylist(newList);
         audioService.startPosition = 0;
      }
   }

   /**
    * Named file shared by all instances, unlike the activity-private store used for the list
    * position.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
   }


   /**
    * loadRepeatMode returns null only when no preferences object is available, so the playlist or
    * service fallbacks apply only then. A stored name that matches no enum constant makes valueOf
    * throw.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = loadRepeatMode();
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else {
            if (audioService != null) {
               mode = audioService.getRepeatMode();
            } else {
               mode = Playlist.RepeatMode.OFF;
            }
         }
      }
      return mode;
   }

   /**
    * Same fallback chain as getRepeatMode: stored value, then playlist, then service, then
    * SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlayOrder() {
      Playlist.ShuffleMode order = loadPlayOrder();
      if (order == null) {
         if (playlist != null) {
            order = playlist.shuffleMode;
         } else {
            if (audioService != null) {
               order = audioService.getShuffleMode();
            } else {
               order = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }
      return order;
   }

   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {

         mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));

      }
      // The default repeat mode is OFF
      return mode;
   }

   private Playlist.ShuffleMode loadPlayOrder() {
      Playlist.ShuffleMode order = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         order = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      // The default play order is SEQUENTIAL
      return order;
   }

   /**
    * A missing key scrolls to position 0.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {

         int index = prefs.getInt(LIST_INDEX_KEY, 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * Stores the first fully visible row, using 0 when none is fully visible, along with the
    * playlist's player state and current index.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
               edit.putInt(LIST_INDEX_KEY, index);
               if (playlist != null) {
                  edit.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                  edit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
               }
               edit.commit();
            }
         }
      }
   }

   /**
    * This is the test that decides whether service broadcasts, seeks and transport buttons apply
    * to this screen.
    */
   private boolean isPlaylistActive() {
      return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
   }

   //endregion

   private boolean canWriteSettings() {
      // Below API 23 the permission is granted at install, so this returns true. From API 23 on it
      // asks Settings.System.canWrite.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         if (Settings.System.canWrite(this)) {
            return true;
         }
      } else {
         return true;
      }
      return false;
   }

   private boolean hasPhone() {
      // Returns true when no TelephonyManager is available or the phone type is anything but
      // PHONE_TYPE_NONE.
      TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Checks if external storage is available for read and write
    */
   private static boolean isExternalStorageMounted() {
      // Only MEDIA_MOUNTED counts; a read-only mount returns false.
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         return true;
      }
      return false;
   }

   ///region Broadcast Receivers

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public SetRingtoneReceiver() {
         super();
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         // Ringtone results need no handling here
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public PlaylistManagerReceiver() {
         super();
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         // LOADED and EXPANDED both adopt the manager's playlist with the stored modes reapplied.
         // LOADED also saves it and resumes the blink. NOT_LOADED falls back to expanding. An
         // ERROR broadcast with status ERROR_EXPANDING ends the refresh progress. PLAYLIST_SAVED
         // is not acted on.
         String action = intent.getAction();

         if ("com.mivorio.dev717264.app887919.Audio460744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before the field is replaced, so it tests whether the service had no
            // playlist or the old one.
            boolean notifyIfService = audioService != null && (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlayOrder();


            Playlist newList = Audio460744_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               playlist = newList;
               // The stored modes override whatever the loaded file carried.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);

               updateList();
               updatePlayOrderIcon(getPlayOrder());
               updateRepeatIcon(getRepeatMode());
               savePlaylist();
               if (notifyIfService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               refreshPlayerUi();
               if (audioService != null && isPlaylistActive()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused
                        && blinker != null) {
                     blinker.start();
                  }
               }
            }

         } else if ("com.mivorio.dev717264.app887919.Audio460744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Expand it from resources instead
            expandPlaylist();
         } else if ("com.mivorio.dev717264.app887919.Audio460744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean notifyIfService = audioService != null && (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlayOrder();
            Playlist newList = Audio460744_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);

               updateList();
               updatePlayOrderIcon(getPlayOrder());
               updateRepeatIcon(getRepeatMode());
               if (notifyIfService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            stopRefreshing();
         } else if (!"com.mivorio.dev717264.app887919.Audio460744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev717264.app887919.Audio460744.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusStr = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
               // A status name that matches no PlaylistStatus constant makes valueOf throw.
               PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshing();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public AudioCacheServiceReceiver() {
         super();
      }

      @Override
      public void onReceive(Context context, Intent intent) {
      }

   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      public AudioServiceReceiver() {
         super();
      }

      /**
       * Updates the player controls; broadcasts are ignored unless this
       * activity's playlist is the one being played.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlaylistActive()) {
            return;
         }

         if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
            String stateStr = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
            intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            // A missing STATE extra would make valueOf throw, since Enum.valueOf rejects null.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
            switch (playbackState) {
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  // Preparing already shows the pause button and resets the position to 0:00.
                  updatePlayPauseButtons(true);

                  startTimeBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
               }
               break;
               case Playing:
                  refreshPlayerUi();
                  updatePlayPauseButtons(true);

                  startTimeBlink();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");

                  updatePlayPauseButtons(false);
                  startTimeBlink();
                  // The placeholder stays; any other title is blanked when playback stops.
                  if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }
            // The list is redrawn after every state change so the rows show the new playback
            // state.
            RecyclerView.Adapter adp = trackList.getAdapter();
            if (adp != null) {
               adp.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position comes from the broadcast, defaulting to 0, instead of being read
               // from the service.
               int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else {
               // A non-empty text that arrives while stopped blanks the title instead of showing
               // it, unless the placeholder is already showing.
               if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                  text = "";

               }
            }
            setTrackTitle(text);
         } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
            String msg = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
            if (msg != null) {
               setTrackTitle(msg);
            }
         }
      }
   }
   //endregion

   final class CacheSyncTask extends AsyncTask {

      /**
       * Set by cacheConnection before execute. doInBackground reads the activity's playlist and
       * services through it on a worker thread.
       */
      Audio460744 activity;

      @Override
      protected final Object doInBackground(Object[] args) {
         // Only items that already have a cache entry are changed. Each change sets invalidate,
         // and onPostExecute redraws the list when any change was made.
         boolean invalidate = false;
         if (activity.playlist != null &&
               activity.cacheService != null) {
            boolean keepCache = CacheSettings.isCacheEnabled();
            boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
               boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // AudioItem.empty() stands in when this playlist is not active, so no item is taken
               // as current.
               AudioItem currentItem = playlistActive ?
                     activity.audioService.getCurrentItem() :
                     AudioItem.empty();
               int nItems = activity.playlist.size();
               for (int idx = 0; idx < nItems && !isCancelled(); idx++) {
                  AudioItem item = activity.playlist.getItem(idx);
                  if (item != null) {
                     /* STEP 1: Bring the cache state of each cached track in line
                     with the files that actually exist, retry queued downloads and
                     mark tracks that are no longer playing as stopped.
                     */
                     String trackId = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     if (activity.cacheService.hasCacheItem(trackId)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(trackId);
                        if (cacheItem.downloaded) {
                           boolean cacheEntryExists = false;
                           // With caching disabled the file check is skipped, so every downloaded
                           // entry is marked not downloaded.
                           if (keepCache) {
                              AudioCacheService audioCacheService = activity.cacheService;

                              if (audioCacheService != null) {
                                 if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                    if (file.exists()) {
                                       cacheEntryExists = true;
                                    }
                                 }
                              }

                           }
                           if (!cacheEntryExists) {
                              activity.cacheService.setItemDownloaded(trackId, false);
                              invalidate = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean cacheEntryExists = false;
                           if (keepCache) {
                              AudioCacheService audioCacheService = activity.cacheService;


                              if (audioCacheService != null) {
                                 if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                    if (file.exists()) {
                                       cacheEntryExists = true;
                                    }
                                 }
                              }

                           }
                           if (cacheEntryExists) {
                              activity.cacheService.setItemDownloaded(trackId, true);
                           } else {
                              activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.NONE);
                           }
                           invalidate = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Retry queued items
                        if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                           if (item.isRemote()) {
                              // Don't allow offline caching of live streams
                              if (!item.type.isLiveStream()) {
                                 activity.cacheService.queueDownload(item.uri);
                              }
                           }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                                 state == CacheItem.CacheState.STREAMING) {
                           // An entry still marked playing or streaming becomes STOPPED unless it
                           // is the current item of the active playlist.
                           if (!playlistActive || !isCurrentItem)
                           {
                              activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.STOPPED);
                              invalidate = true;
                           }
                        }
                     }



                     /* STEP 2: For the current playlist item,
                     set its cache state to the actual playback state.
                     */

                     if (playlistActive && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.PLAYING);
                           }
                        } else {

                           if (activity.audioService.isPaused()) {
                              activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.PAUSED);
                           } else {
                              // A current item that is neither playing nor paused keeps its cache
                              // state and does not set invalidate.
                              continue;
                           }
                        }
                        invalidate = true;
                     }
                  }
               }


            } else {
               // Without the audio service only the file checks run. An entry whose file exists is
               // skipped and does not set invalidate.
               int nItems = activity.playlist.size();
               for (int idx = 0; idx < nItems && !isCancelled(); idx++) {
                  AudioItem item = activity.playlist.getItem(idx);
                  if (item != null) {
                     String trackId = item.uri;
                     if (activity.cacheService.hasCacheItem(trackId)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(trackId);
                        if (cacheItem.downloaded) {
                           boolean cacheEntryExists = false;
                           if (keepCache) {
                              AudioCacheService audioCacheService = activity.cacheService;


                              if (audioCacheService != null) {
                                 if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                    if (file.exists()) {
                                       cacheEntryExists = true;
                                    }
                                 }
                              }
                           }
                           if (!cacheEntryExists) {
                              activity.cacheService.setItemDownloaded(trackId, false);
                           } else {
                              continue;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean cacheEntryExists = false;
                           if (keepCache) {
                              AudioCacheService audioCacheService = activity.cacheService;


                              if (audioCacheService != null) {
                                 if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                    if (file.exists()) {
                                       cacheEntryExists = true;
                                    }
                                 }
                              }
                           }
                           if (cacheEntryExists) {
                              activity.cacheService.setItemDownloaded(trackId, true);
                           } else {
                              activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.NONE);
                           }

                        } else {
                           continue;
                        }
                        invalidate = true;
                     }
                  }
               }
            }
         } else {
            if (activity.playlist != null) {
               AudioCacheService audioCacheService = activity.cacheService;
            }
         }
         // Boxed because AsyncTask is used without type parameters.
         return Boolean.valueOf(invalidate);

      }

      @Override
      protected final void onCancelled() {

      }


      /**
       * Runs on the UI thread. A cancelled task, as after onStop, leaves the list untouched.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean invalidate = (Boolean)result;
         if (!isCancelled()) {
            if (invalidate && activity.trackList != null) {
               RecyclerView.Adapter ca =
                     activity.trackList.getAdapter();
               if (ca != null) {
                  ca.notifyDataSetChanged();
               }

            }

         }
      }
   }

}
