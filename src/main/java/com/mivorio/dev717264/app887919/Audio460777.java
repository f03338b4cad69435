/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps per-track download state in step through a bound
 * AudioCacheService. Both services are bound in onStart and unbound in onStop. Three local
 * broadcast receivers registered in onStart carry results back into the shared playlist and
 * audioService fields: player state from the service, and loaded or expanded playlists from
 * Audio460777_PlaylistManager. Context menu actions set a track as a sound, share it, manage
 * downloads or show track info; the sound actions first go through permission prompts whose state
 * is kept in pendingPermissionType and pendingItemId. Track info is fetched by tasks started from
 * the managed progress dialog 3, whose results fill the managed info dialog 2.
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
 * The activity passes itself as the click listener for the player buttons and, in
 * refreshPlaylistView, as the context menu and item click listener of PlaylistAdapter, so row taps
 * and row menus come back to onItemClick, onCreateItemContextMenu and onContextItemSelected here.
 */
public class Audio460777 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
     * the key "none" each time.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    /**
     * -1 means the theme id has not been read yet; onCreate fills it from AppTheme.getThemeId, and
     * the share paths pass it to AppTheme.getAppName for the fallback share text.
     */
    int defaultTheme = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private final Handler handler = new Handler();
    /**
     * applyThemeColors overwrites this with the toolbar text color or with the foreground color
     * passed to applyColors; it tints play, pause, prev, next, the title and both time labels, and
     * the active states of the shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    /**
     * Starts equal to primaryColor after every applyThemeColors call and is replaced by the
     * theme's secondary color when a toolbar theme exists; it tints the inactive shuffle and
     * repeat indicators.
     */
    private int secondaryColor = -536870913;
    /**
     * Holds the last background color passed to applyColors other than -1, and paints the
     * music_controls bar.
     */
    private int musicControlsColor;
    private boolean showShareMenu = true;
    private boolean showShareOption = true;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh progress was requested while the refresh menu item did not exist yet;
     * onCreateOptionsMenu then replays it. It is saved as "StartProgressWhenActionReady" so a
     * recreated activity replays it as well.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it to true
     * whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. Only expandable playlists
     * go through the manager's load, save and expand paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only once onServiceConnected has run. serviceBindRequested covers the time between
     * bindService and that callback, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 starts as soon as both the playlist
     * and the service are available; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private PlaylistLoader cacheObserver;
    private View trackInfoView;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Restored from and saved to the bundle under "LastBad7Html". A live stream whose uri equals
     * this value skips the network fetch in onPrepareDialog and is shown with empty metadata.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitleView;
    private String currentTrackTitle;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both the playlist and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    /**
     * Flipped on each blink tick; a true value means the next tick makes the elapsed time visible.
     */
    private boolean titleVisible = false;
    private SeekBar seekBar;
    /**
     * True while the track info dialog (id 2) is open; the dialog's OK and cancel handlers clear
     * it, and onCreate uses it to load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * re-applied in onPrepareDialog; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the text shown by dialog 2. They are written by fillStreamInfo or
     * by the track info listener and saved in the bundle, so the dialog can be rebuilt after the
     * activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) starts the fetch,
     * cleared when a result or failure arrives, and saved as the parcel "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; onDestroy and the progress dialog's cancel handler cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Context menu type (1 ringtone, 2 notification, 3 alarm) kept across the permission and
     * settings prompts. It doubles as the permission request code; -1 means no request is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the row awaiting a permission result, -1 when none; every grant, denial
     * or cancel path resets it together with pendingPermissionType.
     */
    private int pendingItemId = -1;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Reassigned from PodcastPreferences on every onStart; the initial STREAM value only holds
     * until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Runs each time the audio service binding completes. It adopts the service, redraws the
     * controls, reconciles the playlists and then consumes any pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the binder's serviceRef, and the result may be null;
            // each later step checks audioService before using it.
            Audio460777.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio460777.this.serviceBound = true;
            Audio460777.this.updatePlayerControls();
            // A service that is already paused on this playlist gets the blinking time at once,
            // because no Paused broadcast will arrive for a state that already holds.
            if (Audio460777.this.audioService != null && Audio460777.this.isPlayingThisPlaylist()
                    && Audio460777.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio460777.this.startTitleBlink();
            }
            // Reconciliation: if the service already holds a non-empty playlist that
            // isSamePlaylist with ours, the activity adopts the service's instance so its current
            // index and state are shown; an empty or missing service playlist is replaced by ours.
            if (Audio460777.this.playlist != null && Audio460777.this.audioService != null) {
                Playlist servicePlaylist = Audio460777.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio460777.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio460777.this.playlist = servicePlaylist;
                        // Resetting startPosition and turning auto play off means that handing
                        // over the playlist does not by itself start or resume playback.
                        Audio460777.this.audioService.startPosition = 0;
                        Audio460777.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio460777.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio460777.this.audioService.setPlaylist(Audio460777.this.playlist);
                    Audio460777.this.audioService.startPosition = 0;
                    Audio460777.this.audioService.setAutoPlay(false);
                }
                // The requested track plays only when the service is stopped, or paused on a
                // different playlist, so playback already under way on this list is not restarted.
                // The request is cleared in every case, so it runs at most once.
                if (Audio460777.this.autoPlayTrack >= 0) {
                    if (Audio460777.this.audioService.isStopped() || (Audio460777.this.audioService.isPaused() && !Audio460777.this.playlist.isSamePlaylist(Audio460777.this.audioService.getPlaylist()))) {
                        Audio460777.this.playTrack(Audio460777.this.autoPlayTrack);
                    }
                    Audio460777.this.autoPlayTrack = -1;
                    Audio460777.this.autoPlayPending = false;
                } else if (Audio460777.this.autoPlayPending) {
                    Audio460777.this.playTrack(0);
                    Audio460777.this.autoPlayPending = false;
                }
            }
            // The mode readers may fall back to the playlist or the service, both of which can
            // change in this callback, so the indicators are redrawn last.
            Audio460777.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio460777.this.serviceBound = false;
        }
    };

    /**
     * When the cache service binds, switchCache("audio_cache.dat") and
     * mergeAndDelete("Audio460777_cache.dat") run before CacheSyncTask starts, so the sync sees
     * the cache as it stands after both calls.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio460777.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio460777.this.cacheServiceBound = true;
            Audio460777.this.audioCacheService.switchCache("audio_cache.dat");
            Audio460777.this.audioCacheService.mergeAndDelete("Audio460777_cache.dat");
            // The task reaches the activity through this field rather than a constructor argument,
            // so the field must be set before execute; doInBackground then reads the playlist and
            // both services on a worker thread.
            Audio460777.this.cacheSyncTask = new CacheSyncTask();
            Audio460777.this.cacheSyncTask.activity = Audio460777.this;
            Audio460777.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio460777.this.cacheServiceBound = false;
            // A lost cache connection also drops cacheObserver.
            Audio460777.this.cacheObserver = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio460777.this.currentTimeView != null) {
                TextView textView;
                int visibility;
                // Uses INVISIBLE rather than GONE, so the time keeps its space and the
                // controls don't shift while it blinks.
                if (Audio460777.this.titleVisible) {
                    textView = Audio460777.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    textView = Audio460777.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                // The flag is flipped after the visibility is applied, so successive ticks
                // alternate between VISIBLE and INVISIBLE, starting from whichever value
                // titleVisible holds.
                Audio460777.this.titleVisible = !Audio460777.this.titleVisible;
            }
        }
    });

    /**
     * Builds the share sentence through the listening_to string. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)"; a remote track then appends a space and
     * its uri. An item with no title uses its uri alone, and a null item passes "".
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only if at least one of artist, album and year is
                // non-empty; a lone title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    title = nowPlaying + ")";
                }
                nowPlaying = title;
                // Remote items carry their uri even when a title exists, so the shared text points
                // at the stream or file.
                if (track.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += track.uri;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }
        return getString(com.mivorio.dev717264.app887919.R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the pending type and row first, because the dialog and permission callbacks only
     * receive the request code. With storage permission already granted, the type is converted and
     * the sound set at once; otherwise the request is made, after a rationale dialog if the system
     * asks for one.
     */
    private void requestRingtonePermission(int ringtoneType, int selectedId) {
        this.pendingPermissionType = ringtoneType;
        this.pendingItemId = selectedId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.mivorio.dev717264.app887919.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int result) {
                        switch (result) {
                            // Any other button, or cancelling, drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the context menu type, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio460777.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio460777.this.pendingPermissionType);
                                return;
                            default:
                                Audio460777.this.pendingPermissionType = -1;
                                Audio460777.this.pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio460777.this.pendingPermissionType = -1;
                        Audio460777.this.pendingItemId = -1;
                    }
                });
                return;
            }
            // No rationale is needed here, so the system prompt is shown directly; the result
            // arrives in onRequestPermissionsResult with ringtoneType as its code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // Context menu type 3 (alarm) becomes TYPE_ALARM. setAsRingtone and getSetTypeLabel accept
        // only the three RingtoneManager types.
        switch (ringtoneType) {
            case 1:
                setAsRingtone(selectedId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(selectedId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(selectedId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the direct path, because no further callback will use the pending values.
        this.pendingPermissionType = -1;
        this.pendingItemId = -1;
    }

    /**
     * Used when canWriteSettings is false. OK opens the system screen where the user lets this app
     * change system settings; its result returns to onActivityResult with code 50, which resumes
     * through requestRingtonePermission.
     */
    private void requestSettingsPermission(int ringtoneType, int selectedId) {
        this.pendingPermissionType = ringtoneType;
        this.pendingItemId = selectedId;
        showConfirmDialog(getString(com.mivorio.dev717264.app887919.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int result) {
                switch (result) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri is built from this literal package name, so it must stay
                        // equal to the app's package for the settings screen to open on this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        Audio460777.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio460777.this.pendingPermissionType = -1;
                        Audio460777.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio460777.this.pendingPermissionType = -1;
                Audio460777.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Request codes 1 to 3 are the context menu types set in requestRingtonePermission. An empty
     * grantResults array, as after an interrupted request, sets nothing, and the pending values
     * are cleared on every code, including ones handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingItemId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 only comes from requestSettingsPermission. The system screen does not report the
        // user's choice in a result, so the code asks canWriteSettings again.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingItemId != -1) {
                    // Goes back through requestRingtonePermission rather than setting the sound
                    // directly, so the storage permission is still checked or requested.
                    requestRingtonePermission(this.pendingPermissionType, this.pendingItemId);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before API 23 (M) there is no runtime grant for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device with no TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, such as removed or
        // read-only, counts as unavailable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    protected final void setContentLayout() {
        setContentView(com.mivorio.dev717264.app887919.R.layout.audio_main);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position, player state and current track are stored on each pause, so
        // restoreScrollPosition and onRestart find them even if the activity is later destroyed.
        saveScrollPosition();
        this.retainingConfig = false;
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled before the activity goes away, so its listener does not post
        // dialog work to a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if (this.titleBlinker != null) {
            // Stops the blink timer, so no more ticks reach currentTimeView after destruction.
            this.titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-read: an EXPANDED status asks the manager to expand
        // again, and a SAVED status loads the saved file with a maximum age of 86400000 ms, which
        // is 24 hours.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460777_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The two flags keep a second onStart from binding again while the first bind is still
        // connecting.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            // Binding with BIND_AUTO_CREATE does not deliver this intent's action or extras to
            // onStartCommand; they only take part in matching the binding.
            bindIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            bindService(bindIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so the two services are bound and
            // unbound together in onStart and onStop.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent through the
        // same manager in this process reach them; each one is created only if onStop has cleared
        // the previous one.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460777.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460777.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Draws the controls from whatever service reference is held now; onServiceConnected
        // redraws them once the binding completes.
        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on every stop unless the manager is still saving or expanding, in
        // which case starting another save is left out.
        if (this.playlistExpandable && !Audio460777_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            // Cancels the cache sync, because its worker reads the activity's fields and the cache
            // service, which is unbound just below.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds once a bind was requested, also before onServiceConnected has run. The cached
        // audioService reference stays set until onDestroy.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            unbindService(cacheServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next lookups call findViewById again; a null
        // trackTitleView also makes updatePlayerControls refresh the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh action view and clears progressRunning, so a refresh running in
        // the background is not replayed by the next menu creation.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending; onCreate then treats the activity as
        // restoring track info and loads the playlist with a zero maximum age.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset can only be read while the dialog view exists and is showing,
        // otherwise the last stored trackInfoScrollY is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // The current title text is saved so onCreate can put it back into the title view before
        // the service reconnects.
        outState.putString("StatusText", this.currentTrackTitle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being replaced by a configuration change; onPause clears the
        // mark again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // -1 leaves the bar's color unchanged; the foreground color is passed on unchanged, so -1
        // there means applyThemeColors reads the toolbar theme instead.
        if (backgroundColor != -1) {
            this.musicControlsColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(com.mivorio.dev717264.app887919.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.musicControlsColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(com.mivorio.dev717264.app887919.R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(com.mivorio.dev717264.app887919.R.string.Audio460777_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads follow the shared static gate, asked with the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Besides the base class reload, a banner is loaded into contentAdLayout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev717264.app887919.R.id.contentAdLayout));
    }

    /**
     * Each entry's group id is the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and its item id is the row position; onContextItemSelected decodes both. An invalid position
     * leaves the menu empty, and a null item gets only the generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.mivorio.dev717264.app887919.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev717264.app887919.R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires phone service, because setAsRingtone refuses a
            // ringtone on a device with PHONE_TYPE_NONE.
            if (this.showRingtoneOption && hasPhoneService()) {
                menu.add(1, position, 0, com.mivorio.dev717264.app887919.R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                menu.add(2, position, 0, com.mivorio.dev717264.app887919.R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                menu.add(3, position, 0, com.mivorio.dev717264.app887919.R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                menu.add(4, position, 0, com.mivorio.dev717264.app887919.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(com.mivorio.dev717264.app887919.R.string.Audio460777_activity_title);
    }

    /**
     * The local index moves even when no adapter or service exists, so the row highlights the
     * choice. Playback needs both: the playlist is handed to the service with auto play off and
     * the play intent carries TRACK_INDEX. startService is used so playback keeps going after this
     * activity unbinds.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes updatePlayerControls take the new track's now
            // playing text from the service.
            this.trackTitleView = null;
            // With no completed binding the play intent is also used to bind; onServiceConnected
            // then redraws the controls, so the redraw here is skipped.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.mivorio.dev717264.app887919.R.id.play) {
                if (this.audioService != null) {
                    // Play resumes or starts at the playlist's current index, or at 0 with no
                    // playlist, after handing the activity's playlist to the service.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(com.mivorio.dev717264.app887919.R.string.Audio460777_activity_title);
                }
            } else if (id == com.mivorio.dev717264.app887919.R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == com.mivorio.dev717264.app887919.R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == com.mivorio.dev717264.app887919.R.id.prev) {
                // While the service holds this playlist, prev and next go to the service.
                // Otherwise only the local current index moves and the list is redrawn, with a
                // toast when no playlist exists.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev717264.app887919.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev717264.app887919.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev717264.app887919.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev717264.app887919.R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev717264.app887919.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev717264.app887919.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev717264.app887919.R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                // state.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev717264.app887919.R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev717264.app887919.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev717264.app887919.R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and shows the progress dialog 3; onPrepareDialog for id 3
        // then starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    this.pendingTrackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Each sound type first checks write settings: without it the user is sent to the
                // system settings screen, and with it the storage permission path runs. If the
                // type's option is disabled, nothing is done and the item still counts as handled.
                if (this.showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.showNotificationOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.showShareOption) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            // If the built text is empty, the fallback names the app through
                            // listening_to instead.
                            String shareText = text.length() == 0
                                    ? getString(com.mivorio.dev717264.app887919.R.string.listening_to, AppTheme.getAppName(this, this.defaultTheme))
                                    : text;
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, com.mivorio.dev717264.app887919.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev717264.app887919.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Download and then play: only for downloadable, non live items. The play
            // PendingIntent carries the track index, the playlist id, the manager's action prefix,
            // the title and a second PendingIntent that reloads "Audio460777_playlist.json", so
            // the service can start playback even if this activity is gone.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // With flags 0, PendingIntent.getService returns an existing matching
                        // PendingIntent unchanged, so each call gets a fresh request code from
                        // IdGenerator to keep this track's extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460777_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio460777_PlaylistManager.buildLoadIntent(this, "Audio460777_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // While bound, the download goes straight to the service; otherwise a
                            // DOWNLOAD intent carrying the uri and the auto play PendingIntent
                            // starts the cache service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(com.mivorio.dev717264.app887919.R.string.Audio460777_activity_title);
                        } else {
                            Toast.makeText(this, com.mivorio.dev717264.app887919.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a plain download without auto play, through the bound service or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.queueDownload(track.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row through playTrack.
                playTrack(itemId);
                getEventName();
                getString(com.mivorio.dev717264.app887919.R.string.Audio460777_activity_title);
                break;
            case 16:
                // Pause (16) and stop (17) act only when the row is the current index of the
                // playlist the service holds, so another playlist's playback is not disturbed.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the row now playing, playback seeks to 0 and the cached size is reset;
                    // for any other row, only the cached size is reset, which needs the bound
                    // cache service. The list is redrawn only when something changed.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        // Deleting a cached file goes through the bound service, or through a
                        // DELETE intent when the cache service is not bound.
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCache(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when a guard skipped the action.
        return true;
    }

    /**
     * True when the service holds a playlist that isSamePlaylist with ours, whether or not audio
     * is currently playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The seek bar is looked up again on each call. With no service or another playlist playing,
     * the controls are reset to "no track" at 0:00. Otherwise the seek bar's maximum becomes the
     * duration and the position, time labels and buttons follow the service.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar) findViewById(com.mivorio.dev717264.app887919.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.mivorio.dev717264.app887919.R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int trackDuration;
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed from the service only when no title view is cached,
                    // no title was set or it shows no_track; otherwise the displayed text is kept.
                    if (this.trackTitleView == null || this.currentTrackTitle == null || this.currentTrackTitle.equals(getString(com.mivorio.dev717264.app887919.R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int trackPos = this.audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position yet; it is shown as 0 and
                    // "0:00". The duration uses the same rule.
                    if (trackPos != -1) {
                        this.seekBar.setProgress(trackPos);
                        setCurrentTime(TimeFormatter.format(trackPos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    trackDuration = this.audioService.getDuration();
                    if (trackDuration != -1) {
                        setTotalTime(TimeFormatter.format(trackDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the once a second progress loop while audio plays;
                        // progressUpdater re-posts itself while playing continues.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is attached again on every call, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the time label follows the thumb either way.
                        if (fromUser && Audio460777.this.audioService != null) {
                            if (Audio460777.this.isPlayingThisPlaylist()) {
                                Audio460777.this.audioService.seekTo(progress);
                            }
                            Audio460777.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Runs every 1000 ms while the service reports playing and stops re-posting otherwise. onStop
     * nulls seekBar, which also ends the loop at its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio460777.this.audioService != null && Audio460777.this.seekBar != null) {
                int currentPosition = Audio460777.this.audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    Audio460777.this.seekBar.setProgress(currentPosition);
                    Audio460777.this.setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    Audio460777.this.seekBar.setProgress(currentPosition);
                    Audio460777.this.setCurrentTime("0:00");
                }
                if (Audio460777.this.audioService.isPlaying()) {
                    Audio460777.this.seekBar.postDelayed(Audio460777.this.progressUpdater, 1000L);
                }
            }
        }
    };

    private void setTrackTitle(String title) {
        // The text is stored even when no view exists, because onSaveInstanceState saves it and
        // updatePlayerControls compares against it.
        this.currentTrackTitle = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(com.mivorio.dev717264.app887919.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        // The time views are looked up once and cached; a missing view makes the call a no-op.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.mivorio.dev717264.app887919.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(com.mivorio.dev717264.app887919.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Counts as playing only if the service's playlist is this one, so another playlist's
        // playback shows the play button here. Exactly one of play and pause is visible whenever
        // both buttons exist.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev717264.app887919.R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev717264.app887919.R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (isPlaying) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void resetTitleBlink() {
        // Stopping the timer can leave the time INVISIBLE mid-blink, so visibility is set back
        // explicitly.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    private void resetProgress() {
        // Clears the seek bar and elapsed time without touching the total time.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(com.mivorio.dev717264.app887919.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void applyThemeColors(int themeColor) {
        // -1 asks for the toolbar theme's text color. If no toolbar theme is set, primaryColor
        // keeps its earlier value.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev717264.app887919.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = themeColor;
            }
        } else {
            this.primaryColor = themeColor;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme2 = ThemeUtils.getAttrResourceId(this, com.mivorio.dev717264.app887919.R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            // The secondary color is derived from the toolbar theme and the primary color; without
            // a toolbar theme it stays equal to the primary color.
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme2), this.primaryColor);
        }
        ImageView playSymbol = (ImageView) findViewById(com.mivorio.dev717264.app887919.R.id.play);
        if (playSymbol != null) {
            // SRC_IN keeps each icon's shape and paints it entirely in the given color.
            playSymbol.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseSymbol = (ImageView) findViewById(com.mivorio.dev717264.app887919.R.id.pause);
        if (pauseSymbol != null) {
            pauseSymbol.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(com.mivorio.dev717264.app887919.R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(this.primaryColor);
        }
        TextView timeView = (TextView) findViewById(com.mivorio.dev717264.app887919.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        ImageView prevSymbol = (ImageView) findViewById(com.mivorio.dev717264.app887919.R.id.prev);
        if (prevSymbol != null) {
            prevSymbol.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextSymbol = (ImageView) findViewById(com.mivorio.dev717264.app887919.R.id.next);
        if (nextSymbol != null) {
            nextSymbol.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(com.mivorio.dev717264.app887919.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(com.mivorio.dev717264.app887919.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(com.mivorio.dev717264.app887919.R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color; SHUFFLE keeps the current icon and
     * tints it with the primary color, so the color alone marks the active state.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev717264.app887919.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887919.R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887919.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist takes the mode, and switching to SHUFFLE reorders it.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is reordered only if its order differs from the local
            // playlist's, or if there is no local playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored with commit, so the value is on disk before getShuffleMode reads it back.
                // Menu paths pass a null message, which skips the toast.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the repeat icon ending with a primary SRC_IN tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(com.mivorio.dev717264.app887919.R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887919.R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887919.R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887919.R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev717264.app887919.R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887919.R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service and the local playlist, then is stored under "REPEAT_MODE"
        // with commit, so getRepeatMode returns it at once.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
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

    private void showToast(String message) {
        // Empty or null messages show nothing; the single Toast is created lazily and its text
        // replaced.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Must be set before onStart, which registers the receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(com.mivorio.dev717264.app887919.R.string.Audio460777_activity_title);
        // With inflated id NO_ID, the inflated root keeps the id from its own layout
        // instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(com.mivorio.dev717264.app887919.R.id.music_controls);
        // The music_controls layout is inflated into the stub; if inflation returns null, the stub
        // is hidden.
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev717264.app887919.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev717264.app887919.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev717264.app887919.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev717264.app887919.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev717264.app887919.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev717264.app887919.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.mivorio.dev717264.app887919.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(com.mivorio.dev717264.app887919.R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when only the contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultTheme == -1) {
            this.defaultTheme = AppTheme.getThemeId(this);
        }
        boolean gettingTrackInfoItem = false;
        if (savedState != null) {
            // Restores the track info and status fields. A showing dialog or a pending fetch marks
            // gettingTrackInfoItem, which later sets the playlist load's maximum age to 0.
            this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            gettingTrackInfoItem = this.showingTrackInfo;
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfoItem = true;
            }
            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.currentTrackTitle = savedState.getString("StatusText");
            // Puts the saved title back into the view at once, before the service reconnects.
            if (this.currentTrackTitle != null) {
                setTrackTitle(this.currentTrackTitle);
            }
            this.progressRunning = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto play extra is read only on first creation, so recreation after rotation does
        // not replay it.
        if (intent != null && savedState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is not loading or expanding, an expandable playlist is requested from
        // it, and a fixed one is built here from the resource arrays and shown at once.
        if (!Audio460777_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev717264.app887919.R.array.Audio460777_track_types, com.mivorio.dev717264.app887919.R.array.Audio460777_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Normal starts accept a saved playlist up to 86400000 ms (24 hours) old; while
                // track info is being shown or fetched, the maximum age is 0.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfoItem ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This name is also the asset folder fallback used by the track info asset path in
                // onPrepareDialog.
                expander.name = "Audio460777/playlist_200";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, com.mivorio.dev717264.app887919.R.array.Audio460777_track_files,
                        com.mivorio.dev717264.app887919.R.array.Audio460777_track_titles,
                        com.mivorio.dev717264.app887919.R.array.Audio460777_track_descriptions,
                        com.mivorio.dev717264.app887919.R.array.Audio460777_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // The built playlist carries the saved shuffle and repeat modes and this class as
                // owner; refreshPlaylistView then attaches it to the adapter.
                this.playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // If the manager is still busy, only a fresh start recomputes the flags, since a
            // restore already read them from the bundle; a running expansion shows the refresh
            // progress.
            if (savedState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev717264.app887919.R.array.Audio460777_track_types, com.mivorio.dev717264.app887919.R.array.Audio460777_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio460777_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        // The volume keys adjust media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev717264.app887919.R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes the controls take the toolbar theme's text color.
        applyThemeColors(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void expandPlaylist() {
        // The base playlist is stored in the manager's static current playlist before the EXPAND
        // intent starts, so the service can read it; the intent carries the four resource array
        // ids, the file name and SAVE_AFTER_EXPANDING.
        Intent refreshIntent = new Intent("com.mivorio.dev717264.app887919.Audio460777.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460777_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460777/playlist_200";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460777_PlaylistManager.setCurrentPlaylist(expander.build());
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev717264.app887919.R.array.Audio460777_track_files);
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev717264.app887919.R.array.Audio460777_track_titles);
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev717264.app887919.R.array.Audio460777_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev717264.app887919.R.array.Audio460777_track_types);
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460777_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        // Starts the refresh progress; the PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
        // status ERROR_EXPANDING, stops it.
        updateRefreshProgress();
    }

    private void loadPlaylist(long cacheAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        Intent refreshIntent = new Intent("com.mivorio.dev717264.app887919.Audio460777.PlaylistManager.action.LOAD", null, this, Audio460777_PlaylistManager.class);
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460777_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
        startService(refreshIntent);
    }

    /**
     * Fills the dialog fields for a live stream. Example: item "Radio" with song "Tune" gives the
     * title "Radio", a blank line and "Tune". The stream section lists the online or offline
     * status, listeners, peak, maximum and bitrate. Artist, album and year are blank, so their
     * sections stay hidden.
     */
    private void fillStreamInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastSection;
        // Metadata counts as empty when it is null or is the same object TrackMetadata.empty()
        // returns; the comparison is by reference.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastSection = new StringBuilder()
                    .append(getString(metadata.status != 0 ? com.mivorio.dev717264.app887919.R.string.metadata_status_online
                            : com.mivorio.dev717264.app887919.R.string.metadata_status_offline)).append(separator)
                    .append(getString(com.mivorio.dev717264.app887919.R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(com.mivorio.dev717264.app887919.R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(com.mivorio.dev717264.app887919.R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(com.mivorio.dev717264.app887919.R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastSection = "";
        }
        this.trackInfoShoutcast = shoutcastSection;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the task and pending item at once, because this can be called from the task's
        // worker thread.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            // The dialog work is posted to the handler, which was created with the activity on the
            // main thread, because dialogs may only be touched there.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 also discards it, so the next showDialog(3) creates a
                    // fresh progress dialog and starts a new fetch.
                    Audio460777.this.removeDialog(3);
                    Audio460777.this.fillStreamInfo(item, metadata);
                    Audio460777.this.trackInfoScrollY = 0;
                    Audio460777.this.showingTrackInfo = true;
                    Audio460777.this.showDialog(2);
                    Audio460777.this.isNewHtmlOrNull(item.uri);
                }
            });
        }
    }

    private boolean isNewHtmlOrNull(String html) {
        // True only for a non-null value that differs from lastBadHtml; null gives false.
        return html != null && !html.equals(this.lastBadHtml);
    }

    private boolean isCachedFilePresent(String fileName) {
        // Needs the bound cache service; the file name is turned into a path by getItemPath and
        // checked on disk.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by BUTTON_POSITIVE; dismissing
        // by back or outside touch goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev717264.app887919.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev717264.app887919.R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio460777.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio460777.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Indeterminate progress while the fetch started by onPrepareDialog runs.
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(com.mivorio.dev717264.app887919.R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling removes dialog 3 only while a task is running, so a later
                        // showDialog(3) starts a new fetch.
                        if (Audio460777.this.trackInfoTask != null) {
                            Audio460777.this.trackInfoTask.cancel(true);
                            Audio460777.this.trackInfoTask = null;
                            Audio460777.this.pendingTrackInfoItem = null;
                            Audio460777.this.removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (heading, separator line, text) is shown only when its text is
            // non-empty, and is otherwise set to GONE so it takes no space.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(com.mivorio.dev717264.app887919.R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.artist_heading);
                View artistSeparator = this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.album_heading);
                View albumSeparator = this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.year_heading);
                View yearSeparator = this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.shoutcast_heading);
                View shoutcastSeparator = this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.description_heading);
                View descriptionSeparator = this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.mivorio.dev717264.app887919.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout pass;
                            // before layout the view has no content height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio460777.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            AudioItem track = this.pendingTrackInfoItem;
            if (track != null) {
                // Live streams go to StreamInfoTask unless their uri equals lastBadHtml, in which
                // case the dialog opens at once with empty metadata.
                if (track.type.isLiveStream()) {
                    if (isNewHtmlOrNull(track.uri)) {
                        this.pendingTrackInfoItem = track;
                        final AudioItem streamItem = track;
                        TrackInfoTask.Listener streamProcessor = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                Audio460777.this.showTrackInfo(streamItem, metadata);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamProcessor);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = track;
                final AudioItem infoItem = track;
                // Result handler for non live items: it clears the task state, then on the main
                // thread closes the progress dialog and shows the info dialog. The song title from
                // the metadata wins over the item title; null metadata leaves artist, album and
                // year blank.
                TrackInfoTask.Listener processor = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final TrackMetadata metadata) {
                        Audio460777.this.trackInfoTask = null;
                        Audio460777.this.pendingTrackInfoItem = null;
                        if (Audio460777.this.handler != null) {
                            Audio460777.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio460777.this.removeDialog(3);
                                    Audio460777.this.trackInfoTitle = metadata != null && metadata.getSongTitle() != null && metadata.getSongTitle().length() > 0
                                            ? metadata.getSongTitle() : infoItem.title;
                                    Audio460777.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                                    Audio460777.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                                    Audio460777.this.trackInfoYear = metadata != null ? metadata.year : "";
                                    Audio460777.this.trackInfoShoutcast = "";
                                    Audio460777.this.trackInfoDescription = infoItem.description;
                                    Audio460777.this.trackInfoScrollY = 0;
                                    Audio460777.this.showingTrackInfo = true;
                                    Audio460777.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset items are read through a file descriptor from the app's assets. Example:
                // folder "Audio460777/playlist_200" and uri "a.mp3" give
                // "Audio460777/playlist_200/a.mp3"; a null or empty folder gives "a.mp3".
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(processor);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String folder = this.playlist != null ? this.playlist.folder : "Audio460777/playlist_200";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio460777.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is fetched by RemoteInfoTask
                // from its uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(processor);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            // No pending item: dialog 3 is removed through a post, since this runs while the
            // dialog is still being shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio460777.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev717264.app887919.R.menu.audio_list_options_menu, menu);
        // With the share menu enabled, Share always sits on the toolbar with its share icon;
        // otherwise the item is removed.
        if (this.showShareMenu) {
            MenuItem share = menu.findItem(com.mivorio.dev717264.app887919.R.id.share);
            if (share != null) {
                // Keeps Share on the toolbar.
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(com.mivorio.dev717264.app887919.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev717264.app887919.R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set. A progress requested before
        // the menu existed is replayed now that the item is available.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.mivorio.dev717264.app887919.R.id.refresh);
            if (this.progressRunning) {
                updateRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev717264.app887919.R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(com.mivorio.dev717264.app887919.R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                // Checks "off" for SEQUENTIAL and "on" for any other mode.
                MenuItem itemOff = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.mivorio.dev717264.app887919.R.id.shuffle_mode_off : com.mivorio.dev717264.app887919.R.id.shuffle_mode_on);
                if (itemOff != null) {
                    itemOff.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.mivorio.dev717264.app887919.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu2 = repeatItem.getSubMenu();
            if (subMenu2 != null) {
                int checkId;
                // ONE_TRACK and ALL_TRACKS check their entries; any other mode checks "off".
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkId = com.mivorio.dev717264.app887919.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = com.mivorio.dev717264.app887919.R.id.repeat_mode_all;
                        break;
                    default:
                        checkId = com.mivorio.dev717264.app887919.R.id.repeat_mode_off;
                        break;
                }
                MenuItem itemSingle = subMenu2.findItem(checkId);
                if (itemSingle != null) {
                    itemSingle.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.mivorio.dev717264.app887919.R.id.refresh:
                // Saves the list position before expanding, so refreshPlaylistView can scroll back
                // once the new playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(com.mivorio.dev717264.app887919.R.string.Audio460777_activity_title);
                handled = true;
                break;
            case com.mivorio.dev717264.app887919.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev717264.app887919.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shuffle and repeat selections without a playlist leave handled false, so
            // super.onOptionsItemSelected also sees them.
            case com.mivorio.dev717264.app887919.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.mivorio.dev717264.app887919.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.mivorio.dev717264.app887919.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.mivorio.dev717264.app887919.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.mivorio.dev717264.app887919.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.mivorio.dev717264.app887919.R.id.share:
                String nowPlaying = "";
                // A prepared service supplies the text, whichever playlist it is playing, unless
                // the text is empty or no_track; a remote item appends its uri. Otherwise the
                // local current item is used, and empty text falls back to the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev717264.app887919.R.string.no_track))) {
                        nowPlaying = getString(com.mivorio.dev717264.app887919.R.string.listening_to, title);
                    }
                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(com.mivorio.dev717264.app887919.R.string.listening_to, AppTheme.getAppName(this, this.defaultTheme));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case com.mivorio.dev717264.app887919.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Returns true when this method handled the item or the base class did.
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.Audio460777.PlaylistManager.action.SAVE", null, this, Audio460777_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460777_playlist.json");
        // The playlist is handed to the manager through its static current playlist, which the
        // SAVE intent's service then writes to "Audio460777_playlist.json".
        Audio460777_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    private void updateRefreshProgress() {
        // With the refresh item present its action view is expanded and nothing stays pending;
        // without it progressRunning is set, so onCreateOptionsMenu expands it later.
        boolean z = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            z = false;
        }
        this.progressRunning = z;
    }

    private void stopRefreshProgress() {
        // Collapses the action view if the item exists and always clears the pending flag.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            // The first call creates the adapter with this activity as all three listeners; later
            // calls swap the playlist into the existing adapter.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.mivorio.dev717264.app887919.R.layout.audio_list_row_audio460777));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Scrolls to the row index saved by saveScrollPosition, or 0 if none was saved.
            restoreScrollPosition();
            // Auto play follows the same rule as onServiceConnected: only a stopped service, or
            // one paused on another playlist, is started, and the request is cleared either way.
            if (!(this.playlist == null || this.audioService == null)) {
                boolean doPlay = false;
                if (this.autoPlayTrack >= 0) {
                    boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                        doPlay = true;
                    }
                    if (doPlay) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    boolean isSame2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame2)) {
                        doPlay = true;
                    }
                    if (doPlay) {
                        playTrack(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    // Hands a reloaded playlist to the audio service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            // A service with no playlist simply takes the new one. If the service's playlist does
            // not match the activity's but is the same playlist, the playing track is located in
            // the new list.
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(this.playlist)) {
                    // The service holds a different playlist, so it is left untouched and nothing
                    // is handed over.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playPos = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item. Otherwise the item is searched by identity, then by uri. Example: the
                    // playing track sat at 4 and moved to 6 after reloading, so indexOf returns 6
                    // and the new list's current index becomes 6.
                    if (playPos == -1 || !AudioItem.areSame(oldPlaylist.getItem(playPos), this.audioService.getCurrentItem())) {
                        AudioItem playItem = this.audioService.getCurrentItem();
                        if (playItem != null) {
                            playPos = newPlaylist.indexOf(playItem);
                            if (playPos == -1) {
                                playPos = newPlaylist.indexOfUri(playItem.uri);
                            }
                        } else {
                            playPos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playPos)) {
                        newPlaylist.setCurrentIndex(playPos);
                    }
                }
                // The new list takes the service's playback state, which saveScrollPosition later
                // stores as "playerState".
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        Audio460777 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With a bound player, stale download flags are corrected, queued items re-queued, and
            // the current item's play state set; without a player only the download flags are
            // corrected. The returned Boolean tells onPostExecute whether to redraw.
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() and isCurrent is only used together with isSamePlaylist.
                    AudioItem current = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (this.activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A downloaded flag with the cache disabled or the file missing is
                                // cleared; a DOWNLOADED state without the flag becomes downloaded
                                // if the file exists, or NONE if not.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued items are queued again, but only
                                // downloadable non live ones.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while audio plays, or
                            // PAUSED; in any other player state it is skipped unchanged.
                            if (isSamePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int playlistSize = this.activity.playlist.size();
                    changed = false;
                    // The same download flag checks without a player: items already consistent are
                    // skipped, all others are corrected and mark the list changed.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // changed starts false, so without a playlist or bound cache service the task reports
            // no change.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only if the task was not cancelled and
            // something changed.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so another
            // playlist's playback never updates these controls.
            if (Audio460777.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for any
                    // other string.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets the elapsed time to 0:00.
                        case Preparing:
                            if (Audio460777.this.audioService != null) {
                                Audio460777.this.setTrackTitle(Audio460777.this.audioService.getNowPlayingText());
                            }
                            Audio460777.this.updatePlayPauseButtons(true);
                            Audio460777.this.resetTitleBlink();
                            if (Audio460777.this.seekBar != null) {
                                Audio460777.this.seekBar.setProgress(0);
                            }
                            Audio460777.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio460777.this.resetProgress();
                            Audio460777.this.updatePlayPauseButtons(false);
                            Audio460777.this.resetTitleBlink();
                            // On stop the title is blanked, unless it already shows no_track.
                            if (Audio460777.this.currentTrackTitle != null && !Audio460777.this.currentTrackTitle.equals(Audio460777.this.getString(com.mivorio.dev717264.app887919.R.string.no_track))) {
                                Audio460777.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing redraws everything, which also restarts the once a second
                            // progress loop.
                            Audio460777.this.updatePlayerControls();
                            Audio460777.this.updatePlayPauseButtons(true);
                            Audio460777.this.resetTitleBlink();
                            break;
                        case Paused:
                            Audio460777.this.updatePlayPauseButtons(false);
                            // Paused blinks the elapsed time until the next state change calls
                            // resetTitleBlink.
                            Audio460777.this.startTitleBlink();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, so each row can show the new player
                    // state.
                    RecyclerView.Adapter adapter = Audio460777.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio460777.this.seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                        Audio460777.this.seekBar.setProgress(position);
                        Audio460777.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, any other text
                    // blanks the title, unless it already shows no_track.
                    if (title == null || title.length() == 0) {
                        title = Audio460777.this.getString(com.mivorio.dev717264.app887919.R.string.no_track);
                    } else if (Audio460777.this.audioService != null && Audio460777.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio460777.this.currentTrackTitle != null
                            && !Audio460777.this.currentTrackTitle.equals(Audio460777.this.getString(com.mivorio.dev717264.app887919.R.string.no_track))) {
                        title = "";
                    }
                    Audio460777.this.setTrackTitle(title);
                } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                    // The error message takes the title's place; a null message leaves the title
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio460777.this.setTrackTitle(errorMessage);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For PLAYLIST_LOADED and PLAYLIST_EXPANDED, isSamePlaylist is decided before the
            // local playlist is replaced. It is false without a service, or when the service's
            // playlist differs from the old local one; a service without a playlist counts as the
            // same.
            boolean isSamePlaylist = true;
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio460777.this.audioService == null || (Audio460777.this.audioService.getPlaylist() != null && !Audio460777.this.audioService.getPlaylist().isSamePlaylist(Audio460777.this.playlist))) {
                    isSamePlaylist = false;
                }
                // The modes are read before replacing the playlist and copied onto the new one, so
                // a reload keeps the user's shuffle and repeat settings.
                Playlist.RepeatMode localRepeatMode = Audio460777.this.getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = Audio460777.this.getShuffleMode();
                Playlist newPlaylist = Audio460777_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio460777.this.playlist = newPlaylist;
                    Audio460777.this.playlist.repeatMode = localRepeatMode;
                    Audio460777.this.playlist.shuffleMode = localShuffleMode;
                    Audio460777.this.syncServicePlaylist(Audio460777.this.playlist);
                    Audio460777.this.refreshPlaylistView();
                    Audio460777.this.updateModeIndicators();
                    // The loaded playlist is saved again, which stores the modes just applied.
                    Audio460777.this.savePlaylist();
                    // isSamePlaylist can only be true with a service present, so the service
                    // reference is set when it is used here.
                    if (isSamePlaylist) {
                        Audio460777.this.audioService.setPlaylist(Audio460777.this.playlist);
                        Audio460777.this.audioService.startPosition = 0;
                    }
                    Audio460777.this.updatePlayerControls();
                    // A service paused on this playlist gets the blink, because no new Paused
                    // broadcast will arrive.
                    if (Audio460777.this.audioService != null && Audio460777.this.isPlayingThisPlaylist()
                            && Audio460777.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio460777.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev717264.app887919.Audio460777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable falls back to expanding the playlist from the
                // resource arrays.
                Audio460777.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev717264.app887919.Audio460777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio460777.this.audioService == null || (Audio460777.this.audioService.getPlaylist() != null && !Audio460777.this.audioService.getPlaylist().isSamePlaylist(Audio460777.this.playlist))) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode localRepeatMode2 = Audio460777.this.getRepeatMode();
                Playlist.ShuffleMode localShuffleMode2 = Audio460777.this.getShuffleMode();
                Playlist newPlaylist2 = Audio460777_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist2 != null) {
                    Audio460777.this.playlist = newPlaylist2;
                    Audio460777.this.playlist.repeatMode = localRepeatMode2;
                    Audio460777.this.playlist.shuffleMode = localShuffleMode2;
                    Audio460777.this.syncServicePlaylist(Audio460777.this.playlist);
                    Audio460777.this.refreshPlaylistView();
                    Audio460777.this.updateModeIndicators();
                    if (isSamePlaylist) {
                        Audio460777.this.audioService.setPlaylist(Audio460777.this.playlist);
                        Audio460777.this.audioService.startPosition = 0;
                    }
                }
                // Expansion ends the refresh progress, even if the manager returned no playlist;
                // no save is started here, since the expand request already asked the manager to
                // save.
                Audio460777.this.stopRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev717264.app887919.Audio460777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460777.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR status of ERROR_EXPANDING stops the progress; the STATUS extra
                // must name a PlaylistStatus constant for valueOf.
                String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio460777.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // getPreferences uses this activity's own file, separate from the named file returned by
        // getPrefs; a missing index scrolls to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no row is
     * fully visible, which is stored as 0. The player state and current track are written along
     * with the list index, using commit so the write finishes before returning.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int scrollPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == RecyclerView.NO_POSITION) {
                scrollPos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setAsRingtone(int position, int ringtoneType) {
        AudioItem item;
        // Checks in order: mounted external storage, a playlist, a valid item, not a live stream,
        // and for a ringtone a device with phone service. The first failing check shows its toast,
        // and passing all of them sends the item, folder and RingtoneManager type to
        // SetRingtoneService.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(com.mivorio.dev717264.app887919.R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, com.mivorio.dev717264.app887919.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            } else {
                item = null;
            }
            if (item == null) {
                Toast.makeText(this, com.mivorio.dev717264.app887919.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(com.mivorio.dev717264.app887919.R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, com.mivorio.dev717264.app887919.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent setToneIntent = new Intent(this, SetRingtoneService.class);
                setToneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                setToneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                setToneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setToneIntent);
            }
        }
    }

    /**
     * Throws for any value other than the three RingtoneManager types, so it must be given the
     * converted set type, never context menu type 3.
     */
    private String getSetTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.mivorio.dev717264.app887919.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.mivorio.dev717264.app887919.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.mivorio.dev717264.app887919.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored value wins. getSavedShuffleMode returns SEQUENTIAL when nothing was stored,
        // so the playlist and service fallbacks apply only when getPrefs returns null. A stored
        // name that is not a constant makes valueOf throw.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: the stored REPEAT_MODE, which defaults to OFF, then the
        // playlist, then the service, then OFF.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private SharedPreferences getPrefs() {
        // A named file that holds the shuffle and repeat modes, separate from the per-activity
        // file that saveScrollPosition uses.
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }
}
