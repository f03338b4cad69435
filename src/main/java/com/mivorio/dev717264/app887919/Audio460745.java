/*
 * Shows a fixed audio playlist in a RecyclerView under a strip of play, pause, previous, next,
 * seek, shuffle and repeat controls, and drives playback through a bound AudioService while a
 * bound AudioCacheService tracks downloaded copies of tracks. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds both services
 * and unregisters the receivers. The playlist is either built at once from resource arrays or
 * loaded, expanded and saved by Audio460745_PlaylistManager, which reports back by broadcast; the
 * receiver then hands the result to the service and the adapter. Shuffle and repeat modes are
 * stored in shared preferences and take precedence over the values a playlist carries. Ringtone,
 * notification and alarm actions from the row menu pass a settings permission step and a storage
 * permission step before SetRingtoneService is started.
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

/**
 * One activity instance owns the controls, the two service connections and the receivers. Each
 * handler checks the service and view references for null, because those references come and go
 * with binding and with onStop.
 */
public class Audio460745 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Set once by the static initializer when the class is loaded.
     */
    private static boolean initialized;
    /**
     * Shared by every instance of this activity; shouldShowAds asks it whether ads may be shown.
     */
    private static MivorioActivity.AdGate adController;
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and several paths
     * compare it with the no_track string to decide whether the service's now-playing text or an
     * empty title may replace it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and disconnecting.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created anew each time the cache service connects, and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and applied after the
     * dialog is laid out in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog for dialog 2, and
     * carried across recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null, onSaveInstanceState stores it, so a
     * recreated activity counts the fetch as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Background task fetching info for trackInfoItem. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back empty. isNewHtml compares against it so
     * that stream is not queried again. Being volatile, a write is seen by reads on any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by Audio460745_PlaylistManager instead of being built
     * directly from resource arrays; it decides whether the playlist is loaded, saved and
     * refreshed through that manager.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is waiting, the first track is played once both the service
     * and the playlist are available. It is cleared after that attempt.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when a configuration change retains an instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, present only while needRefreshAction holds and the options menu
     * exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made while the menu item did not exist yet.
     * onCreateOptionsMenu replays it, and it survives recreation in the saved state.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown or restored. It is cleared by the dialog's
     * OK button and by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown by the adapter. When the service already holds the same playlist, this
     * field is pointed at the service's instance so both share one current index.
     */
    private Playlist playlist;
    private PlaylistLoader cacheItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Theme id from AppTheme.getThemeId, used to pick the app name for share text. It stays -1
     * until onCreate fills it.
     */
    int lastIndex;
    /**
     * Pending ringtone action: 1 ringtone, 2 notification sound, 3 alarm, the same numbers as the
     * row menu group ids and the permission request codes. A value of -1 means nothing is pending.
     * pendingTrackIndex holds the row index it applies to.
     */
    private int pendingPermissionType;
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast statusToast;
    /**
     * Both colors start from the same constant and are replaced by applyThemeColors. Active tints
     * the play controls and texts, and inactive tints the shuffle and repeat indicators when those
     * modes are off.
     */
    private int activeIconColor;
    private int inactiveIconColor;
    /**
     * serviceBound follows the audio connection callbacks. bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time before the connection arrives.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These four flags gate the ringtone, notification, alarm and share rows of the item menu. The
     * constructor sets all four to true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    /**
     * Phase flag of the blinker: the visibility of the elapsed time applied on the next tick.
     */
    private boolean titleVisible;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that builds the
     * activity, which for an activity is the main thread.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra. onServiceConnected or
     * refreshPlaylistView, whichever first sees both a playlist and the service, consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    private Runnable progressUpdater;

    /**
     * Sets the defaults the rest of the class depends on: -1 for no index or no pending action,
     * the stream player type, all menu actions allowed, and the service connections, blinker and
     * progress updater as inner objects.
     */
    public Audio460745() {
        super();
        this.cacheSyncTask = null;
        this.lastIndex = -1;
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.statusToast = null;
        this.activeIconColor = -536870913;
        this.inactiveIconColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.titleVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                // The binder is expected to be a ServiceBinder carrying the service in serviceRef.
                // Every use below checks the result for null before calling it.
                Audio460745.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio460745.this.serviceBound = true;
                Audio460745.this.updateControls();
                // After rebinding to a service that is already paused on this playlist, the
                // elapsed time starts blinking at once instead of waiting for the next state
                // broadcast.
                if (Audio460745.this.audioService != null && Audio460745.this.isPlayingPlaylist() && Audio460745.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio460745.this.blinker != null) {
                        Audio460745.this.blinker.start();
                    }
                }
                // Reconciles the two playlists. A service with no playlist or an empty one
                // receives this one without autoplay. A service holding the same playlist has its
                // instance adopted here and in the adapter, so both follow one current index. A
                // service on a different playlist is left untouched.
                if (Audio460745.this.playlist != null && Audio460745.this.audioService != null) {
                    final Playlist v = Audio460745.this.audioService.getPlaylist();
                    if (v == null || v.size() == 0) {
                        Audio460745.this.audioService.setPlaylist(Audio460745.this.playlist);
                        Audio460745.this.audioService.startPosition = 0;
                        Audio460745.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio460745.this.playlist.isSamePlaylist(v)) {
                        Audio460745.this.playlist = v;
                        Audio460745.this.audioService.startPosition = 0;
                        Audio460745.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio460745.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(v);
                        }
                    }
                    // A track requested by the launch intent plays only if the service is stopped,
                    // or paused on another playlist, so playback of this playlist that is already
                    // running is not restarted. Both autoplay requests are cleared so they fire
                    // only once.
                    if (Audio460745.this.autoPlayTrack >= 0) {
                        if (Audio460745.this.audioService.isStopped() || (Audio460745.this.audioService.isPaused() && !Audio460745.this.playlist.isSamePlaylist(Audio460745.this.audioService.getPlaylist()))) {
                            Audio460745.this.playTrack(Audio460745.this.autoPlayTrack);
                        }
                        Audio460745.this.autoPlayTrack = -1;
                        Audio460745.this.pendingAutoPlay = false;
                    }
                    else if (Audio460745.this.pendingAutoPlay) {
                        Audio460745.this.playTrack(0);
                        Audio460745.this.pendingAutoPlay = false;
                    }
                }
                Audio460745.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio460745.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                // The cache is switched to the shared file before the activity's own file is
                // merged into it, and the sync task starts only after both calls, so the task
                // reads the combined records.
                Audio460745.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Audio460745.this.cacheBound = true;
                Audio460745.this.audioCacheService.switchCache("audio_cache.dat");
                Audio460745.this.audioCacheService.mergeAndDelete("Audio460745_cache.dat");
                Audio460745.this.cacheSyncTask = new CacheSyncTask();
                // owner must be set before execute, because doInBackground and onPostExecute read
                // every activity field through it.
                Audio460745.this.cacheSyncTask.owner = Audio460745.this;
                Audio460745.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio460745.this.cacheBound = false;
                // Disconnection clears only the flags and the cached item. audioCacheService keeps
                // its old reference, and later calls still check it for null.
                Audio460745.this.cacheItem = null;
            }
        };
        // Blinks the elapsed time while playback is paused.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio460745.this.currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    // titleVisible holds the visibility to apply on this tick, and it is flipped
                    // afterwards. Ticks therefore alternate between VISIBLE and INVISIBLE.
                    if (Audio460745.this.titleVisible) {
                        textView = Audio460745.this.currentTimeView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        textView = Audio460745.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    Audio460745.this.titleVisible = !Audio460745.this.titleVisible;
                }
            }
        });
        // Refreshes the seek bar and elapsed time once and posts itself again after 1000 ms only
        // while the service reports playing. The chain therefore ends on pause or stop, and
        // updateControls starts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio460745.this.audioService == null) {
                    return;
                }
                if (Audio460745.this.seekBar == null) {
                    return;
                }
                final int c = Audio460745.this.audioService.getCurrentPosition();
                // A position of -1 means the service has none to report, and the label shows 0:00
                // in that case.
                if (c != -1) {
                    Audio460745.this.seekBar.setProgress(c);
                    Audio460745.this.setCurrentTime(TimeFormatter.format(c));
                }
                else {
                    Audio460745.this.seekBar.setProgress(c);
                    Audio460745.this.setCurrentTime("0:00");
                }
                if (Audio460745.this.audioService.isPlaying()) {
                    Audio460745.this.seekBar.postDelayed(Audio460745.this.progressUpdater, 1000L);
                }
            }
        };
    }

    static {
        Audio460745.initialized = true;
        Audio460745.adController = new MivorioActivity.AdGate();
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet, the request is remembered in refreshInProgress for onCreateOptionsMenu to replay.
     */
    private void updateRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshInProgress = false;
        }
        else {
            this.refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh progress if the item exists and always drops any remembered request,
     * so a later menu creation does not show progress again.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Brings the control strip in line with the service. The seek bar is looked up on each call
     * because onStop clears the cached reference. There are two outcomes: an idle strip when the
     * service is absent or on another playlist, or a filled strip with live position, duration and
     * play or pause state.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            // The adapter is refreshed so rows that showed a playing or paused marker are redrawn
            // in their idle state.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        // Duration and position are read only once the service reports the track prepared; before
        // that the bar stays at 0 with its old maximum.
        if (this.audioService.isPrepared()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The service's now-playing text replaces the title only when no title view is cached,
            // no status has been set, or the title still reads no_track. playTrack and onStop
            // clear the cached view so this refresh happens. A status such as an error message
            // survives otherwise.
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            final int c = this.audioService.getCurrentPosition();
            String currentTime;
            if (c != -1) {
                this.seekBar.setProgress(c);
                currentTime = TimeFormatter.format(c);
            }
            else {
                this.seekBar.setProgress(0);
                currentTime = "0:00";
            }
            this.setCurrentTime(currentTime);
            final int i = this.audioService.getDuration();
            String text;
            if (i != -1) {
                text = TimeFormatter.format(i);
            }
            else {
                text = "0:00";
            }
            this.setTotalTime(text);
            // The one-second progress chain is started only while playing. On pause the last
            // position stays on screen.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else {
            this.seekBar.setProgress(0);
        }
        // The listener is installed on each call that reaches this point, each time replacing the
        // previous one.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                // b is the fromUser flag, so positions set by the updater or by broadcasts never
                // loop back into seekTo. A drag always updates the label, but it seeks only when
                // the service is on this playlist.
                if (b && Audio460745.this.audioService != null) {
                    if (Audio460745.this.isPlayingPlaylist()) {
                        Audio460745.this.audioService.seekTo(n);
                    }
                    Audio460745.this.setCurrentTime(TimeFormatter.format(n));
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        // The pause button appears only when the service is playing and, as updatePlayPauseButtons
        // checks again, is on this playlist.
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * The intent names only the file, so the playlist object is handed to
     * Audio460745_PlaylistManager through setCurrentPlaylist before the save service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.action.SAVE", null, this, Audio460745_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460745_playlist.json");
        Audio460745_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops blinking and leaves the elapsed time visible, whatever phase the last tick left it in.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the listening_to share text. The title is followed by a bracket joining whichever of
     * artist, album and year are non-empty, separated by commas. For example, title Song, artist
     * Ann, no album and year 1999 give "Song (Ann, 1999)". A remote item adds a space and its URI.
     * An untitled item shows only its URI. A null item formats an empty string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String j = "";
        if (audioItem == null) {
            return this.getString(R.string.listening_to, j);
        }
        final String c = audioItem.title;
        if (c != null && c.length() > 0) {
            final String f = audioItem.artist;
            final String g = audioItem.album;
            final String h = audioItem.year;
            final boolean b = f != null && f.length() > 0;
            final boolean b2 = g != null && g.length() > 0;
            final boolean b3 = h != null && h.length() > 0;
            j = c;
            if (b || b2 || b3) {
                j = j + " (";
                if (b) {
                    j += f;
                    if (b2) {
                        j = j + ", " + g;
                    }
                    if (b3) {
                        j = j + ", " + h;
                    }
                }
                else if (b2) {
                    j += g;
                    if (b3) {
                        j = j + ", " + h;
                    }
                }
                else if (b3) {
                    j += h;
                }
                j += ")";
            }
            // Only titled items reach this branch, so the URI is appended after the title text; an
            // untitled item already shows its URI as its whole text.
            if (audioItem.isRemote()) {
                if (j.length() > 0) {
                    j += " ";
                }
                j += audioItem.uri;
            }
        }
        else {
            if (audioItem.uri != null && audioItem.uri.length() > 0) {
                j = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, j);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. Age is in milliseconds:
     * onCreate passes 86400000, which is 24 hours, or 0 when track info state was restored.
     * onRestart passes 86400000 as well. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.action.LOAD", null, this, Audio460745_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460745_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Completes a track info fetch. Clearing the task and item first means a later save no longer
     * records a pending fetch. The dialog work is posted through handler, so it runs on the
     * activity's thread whatever thread calls this.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog entirely, so the next request for dialog 3 builds
                    // a fresh one, and then shows the info dialog in its place.
                    Audio460745.this.removeDialog(3);
                    // The comparison is by identity with the shared empty instance. With metadata,
                    // the title becomes the item title, two line breaks and the stream's song
                    // title if there is one, and the stream section lists status, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String property = System.getProperty("line.separator");
                        Audio460745.this.trackInfoTitle = ((metadata.getSongTitle().length() > 0) ? (audioItem.title + property + property + metadata.getSongTitle()) : audioItem.title);
                        Audio460745.this.trackInfoShoutcast = Audio460745.this.getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio460745.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + property + Audio460745.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + property + Audio460745.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + property + Audio460745.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }
                    else {
                        Audio460745.this.trackInfoTitle = audioItem.title;
                        Audio460745.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections. Only title, stream details and description can show.
                    Audio460745.this.trackInfoArtist = "";
                    Audio460745.this.trackInfoAlbum = "";
                    Audio460745.this.trackInfoYear = "";
                    Audio460745.this.trackInfoDescription = audioItem.description;
                    Audio460745.this.trackInfoScrollY = 0;
                    Audio460745.this.showingTrackInfo = true;
                    Audio460745.this.showDialog(2);
                    Audio460745.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sequential mode sets the plain shuffle icon with the inactive tint. Shuffle mode keeps the
     * current drawable with the active tint. Any other value falls back to the inactive look and
     * returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveIconColor;
                break;
            case SHUFFLE:
                color = this.activeIconColor;
                break;
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist. The service copy is
     * reshuffled only when its order differs from the local one. When both fields hold the same
     * object, the local shuffle already changed it, hasSameOrder holds, and it is not shuffled
     * twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The mode is stored under PLAYLIST_MODE with commit, which writes synchronously.
        // getShuffleMode reads this value before anything else.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Off uses the plain repeat icon with the inactive tint, one track uses the repeat-one icon,
     * and all tracks uses the plain icon. Both active modes end with the active tint. An unknown
     * mode returns early with the inactive look.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveIconColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeIconColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.activeIconColor;
                break;
            default:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is told first, then the local playlist. The mode is stored under REPEAT_MODE,
     * which getRepeatMode reads before the playlist or the service.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Redraws both indicators from the effective modes, which come from the preferences first.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    // Hands a reloaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing is replaced unless both the service and a new playlist exist.
        if (this.audioService == null || newPlaylist == null) {
            return;
        }
        final Playlist current = this.audioService.getPlaylist();
        if (current != null) {
            Playlist.prepare();
            // If the service already holds a playlist matching the old local one, only the player
            // state is copied below. Otherwise the service must hold the same playlist as the new
            // one, or it is left untouched and the method returns.
            if (!current.matches(this.playlist)) {
                if (!current.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service playlist's current index is trusted only if its item is the item the
                // service is actually on. Otherwise that item is looked up in the new playlist,
                // first as the same object and then by URI. For example, a track that moved from
                // index 4 to index 6 on reload resolves to 6.
                int index = current.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                    final AudioItem item = this.audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                // An index that is -1 or out of range leaves the new playlist's own current index
                // in place.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The player state is copied whenever the service had a playlist, so the new list
            // shows the same playing or paused state.
            newPlaylist.playerState = this.audioService.getState();
        }
        // With no playlist on the service the new one is installed directly. In every installing
        // case playback is set to start from position 0.
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.startPosition = 0;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the path
     * the service resolves for it exists.
     */
    private boolean isCachedFileOnDisk(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                // One Toast is created and reused, so each new message replaces the text on screen
                // instead of queuing behind earlier ones.
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument.
     * Cancelling the dialog with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(final boolean b) {
        // The pause button shows only while playing and the service is on this playlist. Exactly
        // one of the two buttons is visible.
        final boolean b2 = b && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI counts as not new. Any other URI counts as new unless it equals the last stream
     * that returned empty metadata.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Second step of setting a ringtone, reached once system settings may be written. The type
     * doubles as the permission request code, so onRequestPermissionsResult can resume the same
     * action in its case for that number.
     */
    private void requestRingtonePermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        // Without storage permission, the request is started and the method returns. The ringtone
        // is set later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Any outcome other than accepting clears the pending request, so it
                        // cannot fire later.
                        switch (n) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio460745.this.pendingPermissionType = -1;
                                Audio460745.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionType still holds the type stored on entry, so
                                // the request code matches the ringtone type.
                                ActivityCompat.requestPermissions(Audio460745.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio460745.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Audio460745.this.pendingPermissionType = -1;
                                Audio460745.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio460745.this.pendingPermissionType = -1;
                        Audio460745.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, this.pendingPermissionType);
            }
            return;
        }
        // With storage permission already granted the action runs at once: 1 maps to the ringtone,
        // 2 to the notification sound and 3 to the alarm. The pending state is then cleared.
        switch (this.pendingPermissionType) {
            case 1: {
                this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * First step when system settings may not be written. On OK, the system write-settings screen
     * for this package opens with request code 50, and onActivityResult checks again and continues
     * to the storage step.
     */
    private void requestSettingsPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio460745.this.pendingPermissionType = -1;
                        Audio460745.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        Audio460745.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio460745.this.pendingPermissionType = -1;
                        Audio460745.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio460745.this.pendingPermissionType = -1;
                Audio460745.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * A value of -1 takes the active color from the text color of the toolbar theme, leaving the
     * previous value if the theme attribute is missing. The inactive color is the theme's
     * secondary color derived from the active one, or equals the active color when there is no
     * toolbar theme.
     */
    private void applyThemeColors(final int n) {
        if (n == -1) {
            final int e = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (e != 0) {
                this.activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, e));
            }
        }
        else {
            this.activeIconColor = n;
        }
        this.inactiveIconColor = this.activeIconColor;
        final int e2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (e2 != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, e2), this.activeIconColor);
        }
        // Play, pause, previous, next and the time and title texts take the active color. The
        // shuffle and repeat indicators start with the inactive tint until updateModeIndicators
        // sets the real state.
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeIconColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeIconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for the ringtone type only, the device has phone service.
     * The work is then handed to SetRingtoneService with the item, playlist folder and type. Each
     * failed check shows a long toast instead.
     */
    private void setAsRingtone(final int n, final int n2) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(n)) {
                    item = this.playlist.getItem(n);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneService() && n2 == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", n2);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Reached only when external storage is not mounted; the message names the requested sound
        // type.
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor to the track, then plays it through the service. The item is looked
     * up through the adapter, so nothing is sent when the adapter, the item or the service is
     * missing, although the local index has already moved.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        AudioItem a = null;
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            a = (AudioItem) playlistAdapter.getItem(n);
        }
        if (a != null && this.audioService != null) {
            // The whole playlist goes to the service with the track index in the intent, starting
            // from 0 without autoplay.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Clearing the cached title view makes updateControls take the service's now-playing
            // text for the new track.
            this.trackTitleView = null;
            // If the connection was lost, the play intent is also used to bind again.
            // onServiceConnected then refreshes the controls.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateControls();
            }
        }
    }

    /**
     * Keeps the text in statusText even when the view is missing, so it can be saved and restored.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Only the three RingtoneManager types have names. Any other type throws
     * IllegalArgumentException, and the callers pass only those three.
     */
    private String getRingtoneTypeName(final int n) {
        int string;
        switch (n) {
            case RingtoneManager.TYPE_RINGTONE: {
                string = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                string = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                string = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
        }
        return this.getString(string);
    }

    /**
     * A first value of -1 keeps the current background of the control strip. The second value goes
     * to applyThemeColors, where -1 means the color comes from the theme.
     */
    @Override
    protected final void applyColors(final int n, final int n2) {
        if (n != -1) {
            this.controlsBackgroundColor = n;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyThemeColors(n2);
    }

    /**
     * Each entry uses its group id as the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and its item id as the row index, and onContextItemSelected reads both back.
     * Rows with an invalid index get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist == null || !this.playlist.isValidIndex(n)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(n);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs phone service, matching the check in setAsRingtone.
        if (this.ringtoneAllowed && this.hasPhoneService()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions, which a list can report for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(final int currentTrack) {
        if (currentTrack < 0) {
            return;
        }
        this.playTrack(currentTrack);
        getEventName();
        this.getString(R.string.Audio460745_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio460745_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared gate with the key "none".
        return Audio460745.adController.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes from requestSettingsPermission. The storage step continues only if
     * settings became writable and both pending values are still set; otherwise the pending action
     * is dropped.
     */
    @Override
    public void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control strip buttons. Play, pause and stop act only while the service is
     * bound. Previous and next move the service when it is on this playlist, and otherwise only
     * move the local cursor and redraw the rows. Shuffle toggles, and repeat cycles off, one
     * track, all tracks and back to off.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands this playlist to the service and starts at its current index, or
                // index 0 without a playlist. The on-screen state follows from the service's state
                // broadcasts.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int c;
                if (this.playlist != null) {
                    c = this.playlist.getCurrentIndex();
                }
                else {
                    c = 0;
                }
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", c);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getString(R.string.Audio460745_activity_title);
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the row index and the group id the action. Groups 1 to 3 go through the
     * settings and storage permission steps, 4 shares, and 6 opens track info. Groups 11 to 19
     * download, queue, cancel, play, pause, stop, restart or delete the cached copy. Every handled
     * group returns true, even when a check stops it.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Without permission to write system settings, the settings step runs first and later
            // leads into the storage step.
            case 1: {
                if (!this.ringtoneAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestRingtonePermission(1, itemId);
                    break;
                }
                this.requestSettingsPermission(1, itemId);
                break;
            }
            case 2: {
                if (!this.notificationAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestRingtonePermission(2, itemId);
                    break;
                }
                this.requestSettingsPermission(2, itemId);
                break;
            }
            case 3: {
                if (!this.alarmAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestRingtonePermission(3, itemId);
                    break;
                }
                this.requestSettingsPermission(3, itemId);
                break;
            }
            case 4: {
                if (!this.shareAllowed) {
                    break;
                }
                Intent shareIntent = null;
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // The share text is built the same way as for the options menu share, with
                        // the app name of the current theme as the fallback.
                        String text = this.buildNowPlayingText(item);
                        if (text.length() == 0) {
                            text = this.getString(R.string.listening_to, AppTheme.getAppName(this, this.lastIndex));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                break;
            }
            case 6: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.trackInfoItem = item;
                    // Only the item is stored here. onPrepareDialog for dialog 3 picks and starts
                    // the fetch task, so a recreated activity can restart it from the saved item.
                    this.showDialog(3);
                }
                break;
            }
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator.
                    // PendingIntents with equal intents and equal codes are the same object, and
                    // these intents differ only in extras.
                    final int requestCode = IdGenerator.next();
                    final Playlist playlist = this.playlist;
                    final String title = item.title;
                    final Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemId);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460745_PlaylistManager.getPrefsName());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                    }
                    // The download request carries a PendingIntent that plays this track in this
                    // playlist, and within it a PendingIntent that reloads the saved playlist
                    // file.
                    final Intent loadIntent = Audio460745_PlaylistManager.createLoadIntent(this, "Audio460745_playlist.json");
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                    if (service != null) {
                        // A bound cache service takes the request directly. Otherwise the same
                        // request is sent as a DOWNLOAD intent through the application context,
                        // with autoplay on and the play PendingIntent attached.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true, service);
                        }
                        else {
                            final Intent intent2 = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                            intent2.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                            intent2.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", service);
                            this.startService(intent2);
                        }
                        getEventName();
                        this.getString(R.string.Audio460745_activity_title);
                        break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Queues the download without autoplay. When the cache service is not bound,
                    // the same request goes out as an intent with autoplay off.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.queueDownload(item.uri);
                        break;
                    }
                    final Intent intent3 = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent3.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                    intent3.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                    this.startService(intent3);
                }
                break;
            }
            case 13: {
                if (this.playlist == null || this.audioCacheService == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.audioCacheService.cancelDownload(item.uri);
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getString(R.string.Audio460745_activity_title);
                break;
            }
            case 16: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track, so a row menu cannot pause a different track.
                if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                    break;
                }
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                    break;
                }
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                boolean changed = false;
                // Restarting the current track seeks to 0 and resets the cached size record for
                // its URI. Any other row resets the size record only, and only when the cache
                // service is bound. The rows are redrawn when either happened.
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                    }
                    changed = true;
                }
                else if (this.audioCacheService != null) {
                    this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCache(item.uri);
                        break;
                    }
                    final Intent intent4 = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent4.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                    this.startService(intent4);
                }
                break;
            }
        }
        return true;
    }

    /**
     * Builds the screen in order: control strip, button listeners, list, saved state, launch
     * extras, then the playlist. The playlist is loaded through the manager, built directly from
     * resource arrays, or awaited while the manager is busy.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio460745_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden and the lookups below
            // find no controls. Each of them checks for null.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Kept across recreation, so the theme id is read only once per instance.
        if (this.lastIndex == -1) {
            this.lastIndex = AppTheme.getThemeId(this);
        }
        boolean showingTrackInfo;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A saved pending fetch counts as showing track info. That makes the playlist load
            // below use a maximum age of 0.
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // The refresh progress request and the refresh action flag are restored so that
            // onCreateOptionsMenu can rebuild the menu in the same state.
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so rotating the screen does not replay the
        // autoplay request.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the manager is not already saving or expanding, a playlist with expandable entries
        // is loaded asynchronously and gets a refresh action, and any other playlist is built at
        // once from the track resource arrays with the stored modes.
        if (!Audio460745_PlaylistManager.isSavingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460745_track_types, R.array.Audio460745_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    n = 86400000L;
                }
                else {
                    n = 0L;
                }
                this.loadPlaylist(n);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio460745/playlist_176";
                final Playlist.PlaylistExpander withTracks = playlistExpander.addTracks(this, R.array.Audio460745_track_files, R.array.Audio460745_track_titles, R.array.Audio460745_track_descriptions, R.array.Audio460745_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, the activity waits for its broadcast. Expandability is
            // worked out again only on a fresh start, since a restored state carries it, and
            // progress is shown while loading or expanding.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460745_track_types, R.array.Audio460745_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio460745_PlaylistManager.isLoadingOrExpanding(this)) {
                this.updateRefreshProgress();
            }
        }
        // The volume keys change the music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded in displayRotation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the control colors come from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 the indeterminate progress while it is fetched.
     * Closing dialog 2 with OK or cancel clears showingTrackInfo, so it is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio460745.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio460745.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress stops the fetch and forgets the managed dialog,
                        // so a later request builds a fresh one, which again starts a fetch in
                        // onPrepareDialog.
                        if (Audio460745.this.trackInfoTask != null) {
                            Audio460745.this.trackInfoTask.cancel(true);
                            Audio460745.this.trackInfoTask = null;
                            Audio460745.this.trackInfoItem = null;
                            Audio460745.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed. The refresh item is
     * kept only when a refresh action is needed, and a remembered progress request is replayed
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.updateRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any running fetch and stops the blinker so neither touches the activity after
     * destruction.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Items handled here return true. The shuffle items return false after changing the mode, so
     * the superclass also sees them, as it does for unknown items.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean b = false;
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getString(R.string.Audio460745_activity_title);
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;
            }
            case R.id.share: {
                String string2 = "";
                // The service's now-playing text is used when a track is prepared and it is not
                // the no_track text, with the URI added for a remote item. Without a prepared
                // track, the local current item is described. If both give nothing, the app name
                // is used.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String z = this.audioService.getNowPlayingText();
                    if (z != null && z.length() > 0 && !z.equals(this.getString(R.string.no_track))) {
                        string2 = this.getString(R.string.listening_to, z);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (string2.length() > 0) {
                            string2 += " ";
                        }
                        string2 += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string2 = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String string3 = string2;
                if (string2.length() == 0) {
                    string3 = this.getString(R.string.listening_to, AppTheme.getAppName(this, this.lastIndex));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string3);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved on every pause, so returning to the list restores
        // the scroll position.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, the title is always shown. Artist, album, year, stream details and description
     * each show their heading, divider and text only when non-empty. For dialog 3, the fetch for
     * the stored item is started.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll lets it run after the dialog has laid out its
                            // content, when the offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio460745.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (n == 3) {
            // A live stream is queried only if its URI has not already returned empty metadata;
            // otherwise info shows at once with none. An asset is read through an
            // AssetFileDescriptor. Any other item is fetched remotely by URI.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (this.isNewHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final TrackMetadata trackMetadata) {
                                // An empty result is remembered by URI, so later requests for the
                                // same stream skip the fetch.
                                if (trackMetadata == TrackMetadata.empty()) {
                                    Audio460745.this.lastBadHtml = trackInfoItem.uri;
                                    Audio460745.this.showTrackInfo(trackInfoItem, null);
                                    return;
                                }
                                Audio460745.this.showTrackInfo(trackInfoItem, trackMetadata);
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { trackInfoItem.uri });
                        return;
                    }
                    this.showTrackInfo(trackInfoItem, TrackMetadata.empty());
                    return;
                }
                this.trackInfoItem = trackInfoItem;
                final TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(final TrackMetadata trackMetadata) {
                        Audio460745.this.showTrackInfo(trackInfoItem, trackMetadata);
                    }
                };
                if (trackInfoItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = trackInfoItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : "Audio460745/playlist_176";
                        // The asset path is folder, a slash and the URI. For example, folder
                        // Audio460745/playlist_176 and URI a.mp3 give
                        // Audio460745/playlist_176/a.mp3. A null or empty folder leaves the URI
                        // alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // A missing asset still produces the dialog, with basic info and no
                        // metadata.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio460745.this.showTrackInfo(trackInfoItem, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteInfoTask remoteTrackInfoTask = new RemoteInfoTask(trackInfoListener);
                this.trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[] { trackInfoItem.uri });
                return;
            }
            // With no item to fetch, the progress dialog is removed in a posted task, so removal
            // runs after this prepare call has returned.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio460745.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types set in requestRingtonePermission. An action runs
     * only if the first result is granted. Pending state is cleared for every code, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                // An empty result array counts as denied.
                if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only a manager-handled playlist is refreshed on return. A playlist the manager reports as
     * expanded is expanded again, and a saved one is reloaded with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.refresh();
        final PlaylistStatus playlistStatus = Audio460745_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        }
        else if (playlistStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view, so it is current only while the info
     * dialog is showing. The key LastBad7Html must match the one read in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services only when neither a binding nor a request exists, and registers each
     * receiver only if it is not registered yet. The final updateControls runs before the
     * connection arrives, so it shows the idle strip until onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.updateControls();
    }

    /**
     * Saves a manager-handled playlist unless the manager is already busy, cancels the sync task,
     * and unbinds both connections together, since onStart binds them together. The receivers are
     * unregistered, and the cached view references are cleared so the next update looks them up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio460745_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.unbindService(cacheConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with name, modes and owner, stores it through setCurrentPlaylist,
     * and passes the resource IDs of the four track arrays. SAVE_AFTER_EXPANDING is set, so the
     * result is also saved. Refresh progress stays visible until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio460745_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio460745/playlist_176";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio460745_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460745_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460745_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460745_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460745_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460745_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshProgress();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position. Autoplay follows the same rule as onServiceConnected: play only if the
     * service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio460745));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    final boolean a = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !a)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                }
                else {
                    // With no track requested and no pending autoplay, the method ends here and
                    // the autoplay flags are left as they are.
                    if (!this.pendingAutoPlay) {
                        return;
                    }
                    final boolean a2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !a2)) {
                        this.playTrack(0);
                    }
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Named preferences holding the shuffle and repeat modes. The list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. getString falls back to OFF when nothing is stored, so the playlist
     * and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: the stored value first, with SEQUENTIAL when nothing is
     * stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode value = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return value;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode value = null;
        if (prefs != null) {
            value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return value;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none is saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager == null) {
            return;
        }
        int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION means no row is fully visible, for example when one row is taller than the
        // list. The top row is stored instead.
        if (n == RecyclerView.NO_POSITION) {
            n = 0;
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit == null) {
            return;
        }
        edit.putInt("listIndex", n);
        // Player state and current index are stored next to the scroll index under playerState and
        // currentTrack.
        if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playerState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        edit.commit();
    }

    /**
     * The check behind most control updates: true only when the service is bound, a playlist
     * exists and the service holds the same playlist.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the settings permission was granted at install, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone capable.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored while the service is on another playlist, so a different screen's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio460745.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState.
                // Preparing shows the pause button and resets the time. Stopped resets everything
                // and blanks the title. Playing refreshes the strip. Paused starts blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio460745.this.audioService != null) {
                            Audio460745.this.setTrackTitle(Audio460745.this.audioService.getNowPlayingText());
                        }
                        Audio460745.this.updatePlayPauseButtons(true);
                        Audio460745.this.stopBlink();
                        if (Audio460745.this.seekBar != null) {
                            Audio460745.this.seekBar.setProgress(0);
                        }
                        Audio460745.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio460745.this.seekBar == null) {
                            Audio460745.this.seekBar = (SeekBar) Audio460745.this.findViewById(R.id.seekbar);
                        }
                        if (Audio460745.this.seekBar != null) {
                            Audio460745.this.seekBar.setProgress(0);
                        }
                        Audio460745.this.setCurrentTime("0:00");
                        Audio460745.this.updatePlayPauseButtons(false);
                        Audio460745.this.stopBlink();
                        // Stopping blanks the title unless it reads no_track, which stays.
                        if (Audio460745.this.statusText != null && !Audio460745.this.statusText.equals(Audio460745.this.getString(R.string.no_track))) {
                            Audio460745.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio460745.this.updateControls();
                        Audio460745.this.updatePlayPauseButtons(true);
                        Audio460745.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Audio460745.this.updatePlayPauseButtons(false);
                        if (Audio460745.this.blinker != null) {
                            Audio460745.this.blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any state change the rows are redrawn so their playing or paused markers
                // match.
                final RecyclerView.Adapter adapter = Audio460745.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio460745.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    Audio460745.this.seekBar.setProgress(intExtra);
                    Audio460745.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, a new text blanks a title that is
                // not no_track, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = Audio460745.this.getString(R.string.no_track);
                }
                else if (Audio460745.this.audioService != null && Audio460745.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio460745.this.statusText != null && !Audio460745.this.statusText.equals(Audio460745.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio460745.this.setTrackTitle(text);
            }
            else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio460745.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk in the background and returns whether anything
     * changed. A downloaded flag is cleared when caching is off or the file is gone. A record in
     * DOWNLOADED state without the flag is marked downloaded if its file exists, or reset to NONE.
     * The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio460745 owner;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                final boolean cacheAvailable = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    final boolean playingThis = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service is on another playlist, playingThis is false, which by
                    // itself keeps the current-item updates below from running.
                    final AudioItem currentItem = playingThis ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.owner.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrent = item.isSameAs(currentItem);
                        if (this.owner.audioCacheService.hasCacheItem(uri)) {
                            final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(cacheAvailable && this.owner.isCachedFileOnDisk(cacheItem.fileName))) {
                                    this.owner.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && this.owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                    this.owner.audioCacheService.setItemDownloaded(uri, true);
                                }
                                else {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, queued items are queued again. A record still
                            // PLAYING or STREAMING for any track but the service's current one is
                            // marked STOPPED.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.owner.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped current track keeps its
                        // record.
                        if (playingThis && isCurrent) {
                            CacheItem.CacheState newStatus;
                            if (this.owner.audioService.isPlaying()) {
                                if (this.owner.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newStatus = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!this.owner.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            this.owner.audioCacheService.setItemStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the disk reconciliation runs; playback
                    // states are left alone.
                    final int size = this.owner.playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); j++) {
                        final AudioItem item = this.owner.playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (this.owner.audioCacheService.hasCacheItem(uri)) {
                            final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheAvailable && this.owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                    continue;
                                }
                                this.owner.audioCacheService.setItemDownloaded(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAvailable && this.owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                    this.owner.audioCacheService.setItemDownloaded(uri, true);
                                }
                                else {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (this.owner.playlist != null) {
                final AudioCacheService service = this.owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The rows are redrawn only when a record changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlists produced by the manager service. A load or an expansion replaces the local
     * playlist, keeps the stored modes, syncs it to the service and redraws. A missing saved
     * playlist starts an expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean equals = "com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean b = true;
            if (equals) {
                // && binds tighter than ||, so the service is not given the playlist directly when
                // it is unbound, or when it holds a playlist that differs from the activity's
                // previous one. The check runs before this.playlist is replaced.
                if (Audio460745.this.audioService == null || Audio460745.this.audioService.getPlaylist() != null && !Audio460745.this.audioService.getPlaylist().isSamePlaylist(Audio460745.this.playlist)) {
                    b = false;
                }
                final Playlist.RepeatMode repeatMode = Audio460745.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio460745.this.getShuffleMode();
                final Playlist currentPlaylist = Audio460745_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio460745.this.playlist = currentPlaylist;
                    Audio460745.this.playlist.repeatMode = repeatMode;
                    Audio460745.this.playlist.shuffleMode = shuffleMode;
                    Audio460745.this.syncServicePlaylist(Audio460745.this.playlist);
                    Audio460745.this.refreshPlaylistView();
                    Audio460745.this.updateModeIndicators();
                    // A loaded playlist is saved back at once, after its stored modes have been
                    // applied.
                    Audio460745.this.savePlaylist();
                    if (b) {
                        Audio460745.this.audioService.setPlaylist(Audio460745.this.playlist);
                        Audio460745.this.audioService.startPosition = 0;
                    }
                    Audio460745.this.updateControls();
                    if (Audio460745.this.audioService != null && Audio460745.this.isPlayingPlaylist() && Audio460745.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio460745.this.blinker != null) {
                        Audio460745.this.blinker.start();
                    }
                }
                return;
            }
            if ("com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio460745.this.expandPlaylist();
                return;
            }
            // Unlike a load, an expansion is not saved here, because the expand intent already
            // asks for a save. Progress stops even when no playlist came back.
            if ("com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio460745.this.audioService == null || Audio460745.this.audioService.getPlaylist() != null && !Audio460745.this.audioService.getPlaylist().isSamePlaylist(Audio460745.this.playlist)) {
                    b = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio460745.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio460745.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio460745_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio460745.this.playlist = currentPlaylist2;
                    Audio460745.this.playlist.repeatMode = repeatMode2;
                    Audio460745.this.playlist.shuffleMode = shuffleMode2;
                    Audio460745.this.syncServicePlaylist(Audio460745.this.playlist);
                    Audio460745.this.refreshPlaylistView();
                    Audio460745.this.updateModeIndicators();
                    if (b) {
                        Audio460745.this.audioService.setPlaylist(Audio460745.this.playlist);
                        Audio460745.this.audioService.startPosition = 0;
                    }
                }
                Audio460745.this.stopRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev717264.app887919.Audio460745.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws if the status names no PlaylistStatus. Only ERROR_EXPANDING
                    // ends the refresh progress.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio460745.this.stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
