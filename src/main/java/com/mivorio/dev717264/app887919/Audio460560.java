/*
 * Runs an audio playlist screen: it shows a track list, relays playback, download, share and
 * ringtone actions to background services, and keeps the on-screen controls in step with playback.
 * onStart binds the playback service and the cache service and registers three local-broadcast
 * receivers; onStop saves the playlist, unbinds both services and unregisters the receivers, so
 * the service fields are only usable between those two callbacks. The playlist is either built at
 * once from resource arrays or, when expandable, loaded, expanded and saved by a playlist-manager
 * service that answers by broadcast and hands the playlist over through a static getter. Once the
 * cache service connects, a background task matches cache states with files on disk and with what
 * the playback service is doing. Ringtone, notification and alarm actions pass through
 * write-settings and storage permission steps, and a pending type and track index are carried
 * across those callbacks.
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

/**
 * The activity is its own click listener for the control buttons and its own context-menu and
 * item-click listener for PlaylistAdapter; refreshPlaylistView passes this for each of those roles
 * when it creates the adapter.
 */
public class Audio460560 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Set from Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * comes from the playlist-manager service (load, expand, save) instead of being built inline
     * in onCreate. It also gates saving in onStop and reloading in onRestart, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready. onCreate resets
     * it to false, and onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set to true when a configuration-change instance is retained and back to false in onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu then starts the animation once it has found the item. The value is saved
     * under "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists, and onCreate may set it before the menu is built.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is showing; the dialog's OK and cancel handlers set
     * it back to false. After recreation onCreate reads it to choose a zero maximum age when
     * loading the saved playlist.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader nowPlayingInfo;
    /**
     * -1 means not yet resolved; onCreate fills it from AppTheme. The share fallbacks use it to
     * look up the app name.
     */
    int themeId = -1;

    /**
     * Action type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
     * number is used as the permission request code, which is how onRequestPermissionsResult knows
     * which ringtone type to set.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index that goes with pendingPermissionType. Both are reset to -1 together whenever a
     * permission flow ends, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;

    private int controlsBackgroundColor;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for play, pause, previous and next and colour for the time and title text. The default
     * is replaced by applyThemeColors, which onCreate calls and applyColors calls again.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive look. applyThemeColors starts
     * it equal to iconColor and then swaps in the theme's secondary colour when the toolbar theme
     * resolves.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Becomes true only in onServiceConnected, whereas serviceBindRequested becomes true as soon
     * as bindService is called. onStart checks both so it never binds twice while a connection is
     * pending, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing.
     * updateMediaControls compares it with the no_track string to decide whether to fetch the
     * title again, and it is saved and restored so the title survives recreation.
     */
    private String currentStatusText;
    /**
     * These five flags gate the context-menu entries and the share action bar item; all start
     * true, and the handlers check them again before they act.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showContextShareOption = true;
    private boolean showShareMenuItem = true;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    private boolean titleBlinkVisible = false;
    /**
     * Created with the no-argument Handler constructor while the activity is being built, so it
     * posts to the main thread's looper. showTrackInfo and the error toasts rely on this, because
     * task listeners may call back from other threads.
     */
    private final Handler uiHandler = new Handler();

    private static boolean autoRefreshEnabled = true;

    private int rotation = -1;
    /**
     * The value comes from the "AutoPlayTrack" intent extra, and only when there is no saved
     * state, so recreating the activity does not restart a track. onServiceConnected or
     * refreshPlaylistView uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;                // Used to start playing the selected track after the service binds

    /**
     * Reconciles this activity's playlist with the playlist the playback service already holds,
     * then carries out any pending auto-play and syncs the shuffle and repeat icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceRef and can be null, which is
            // why each later step checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // This runs before the playlists are reconciled, so the controls first reflect
            // whatever playlist the service held before; later broadcasts and playTrack refresh
            // them.
            updateMediaControls();

            if (audioService != null) {
                // When the service is paused on this playlist, the current-time label blinks to
                // show the paused state.
                if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // If the service has no tracks, it is given this playlist without auto-play. If it
            // holds an equivalent playlist, the activity adopts the service's instance so both
            // share one current index and player state, and the adapter is pointed at it. If it
            // holds a different playlist, it is left alone.
            if (Audio460560.this.playlist != null && audioService != null) {
                Playlist current_playlist = audioService.getPlaylist();
                if (current_playlist == null || current_playlist.size() == 0) {
                    audioService.setPlaylist(Audio460560.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (Audio460560.this.playlist.isSamePlaylist(current_playlist)) {
                        Audio460560.this.playlist = current_playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio460560.this.trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(current_playlist);
                        }
                    }
                }

                // The track starts only if the service is stopped, or paused on a different
                // playlist, so playback already running on this playlist is not interrupted.
                // Example: "AutoPlayTrack" = 2 with the service stopped leads to playTrack(2). The
                // request is used up either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !Audio460560.this.playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        Audio460560.this.playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    Audio460560.this.playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // getShuffleMode and getRepeatMode read the saved preferences first, so the icons show
            // the stored modes even when the service's playlist holds other ones.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, its store is switched to "audio_cache.dat", the entries in
     * "Audio460560_cache.dat" are merged into it and that file is deleted, and only then does
     * CacheSyncTask start.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460560_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // host must be set before execute because doInBackground reads the playlist and both
            // services through it.
            cacheSyncTask.host = Audio460560.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            nowPlayingInfo = null;
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Static, so one gate instance is shared by every instance of this activity; shouldShowAds
     * queries it with the key "none".
     */
    private static MivorioActivity.AdGate adsController = new MivorioActivity.AdGate();

    /**
     * Although named for the title, this toggles the current-time label between visible and
     * invisible each time the BlinkTimer runs it. It is started while paused, and stopTitleBlink
     * stops it and makes the label visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio460560.this.currentTimeView != null) {
                // The view is set from the flag before the flag is flipped. Starting from false,
                // the first tick hides the label, the next shows it, and so on.
                Audio460560.this.currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time, then posts itself again after 1000 ms only while
     * the service reports playing. The loop ends on pause or stop, or once onStop clears seekBar,
     * because the null check then returns before anything is re-posted.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || Audio460560.this.seekBar == null) {
                return;
            }

            int seekPosition = audioService.getCurrentPosition();
            // A position of -1 means the service has no position yet; the label then shows "0:00"
            // instead of a formatted time.
            if (seekPosition != -1) {
                Audio460560.this.seekBar.setProgress(seekPosition);
                Audio460560.this.setCurrentTime(TimeFormatter.format(seekPosition));
            }
            else {
                Audio460560.this.seekBar.setProgress(seekPosition);
                Audio460560.this.setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                Audio460560.this.seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * The track-info AsyncTask that is running. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask infoLoadTask;

    /**
     * The item whose details are being fetched for the info dialog. It is saved as a parcelable so
     * that onCreate can tell a fetch was in progress.
     */
    AudioItem pendingItem;

    /**
     * URL that isDifferentHtml compares live-stream URLs with. It is restored from and written to
     * the saved state.
     */
    volatile String lastHtml;

    /**
     * A toolbar text colour of -1 leaves the controls background unchanged; any other value
     * becomes the background of the music_controls layout. The control colour always goes to
     * applyThemeColors, which resolves -1 from the toolbar theme.
     */
    @Override
    protected final void applyColors(int toolbarTextColor, int toolbarControlColor) {
        if (toolbarTextColor != -1) {
            controlsBackgroundColor = toolbarTextColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolbarControlColor);
    }

    /**
     * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the item id carries the track number; onContextItemSelected decodes both. An
     * invalid index leaves the menu empty, and the ringtone entry appears only on devices with
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track_num) {
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(track_num)) {
            AudioItem item = playlist.getItem(track_num);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track_num, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, track_num, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, track_num, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, track_num, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showContextShareOption) {
                menu.add(4, track_num, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out the parts that are missing along with
     * their commas, and appends the URI for remote items. Example: title "Song", artist "A", no
     * album, year "1999", local item gives "Song (A, 1999)". An item with no title falls back to
     * its URI. The result is always wrapped in the listening_to format string.
     */
    private String describeNowPlaying(AudioItem item) {
        String title = "";
        if (item != null) {
            String description = item.title;
            if (description != null && description.length() > 0) {
                String creator = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveCreator = creator != null && creator.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveCreator || haveAlbum || haveYear) {
                    description += " (";
                    if (haveCreator) {
                        description += creator;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
                title = description;
            }
            else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return Audio460560.this.getString(R.string.listening_to, title);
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
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int track_num) {
        if (track_num < 0) {
            return;
        }

        playTrack(track_num);

        analyticsEventName();
        Audio460560.this.getString(R.string.Audio460560_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460560_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The decision rests with the shared static AdGate.
        return adsController.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and an action is pending, the flow continues to the storage
     * permission check; otherwise the pending action is dropped. super is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes each control button by view id. Play, pause and stop are sent to the service as
     * intents with the service's own action strings; the shuffle and repeat indicators change
     * modes locally and in the service.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {
            // Play hands the service this playlist, resets the start position and sends its play
            // action with the playlist's current index (0 when there is no playlist). The intent
            // targets audioService.getClass(), so it reaches the same service class that was
            // bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio460560.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                Audio460560.this.getString(R.string.Audio460560_activity_title);
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio460560.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio460560.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service is on this playlist, previous is forwarded to it. Otherwise only
            // the playlist's current index moves back and the list is redrawn, so the highlight
            // changes without starting playback.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio460560.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            // Same split as previous: the service advances when it owns this playlist; otherwise
            // the local index advances with reason MANUAL and the list is redrawn.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio460560.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes and shows a toast describing the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track number written by onCreateItemContextMenu; -1 marks an entry
        // that is not about a track, and the base class handles it.
        int track_num = item.getItemId();
        if (track_num == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1:
                // Ringtone.
                if (showRingtoneOption) {
                    // Setting a ringtone needs write-settings access first and storage permission
                    // second. When write-settings is missing, the storage step is deferred to
                    // onActivityResult. The type number 1 is also the permission request code.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, track_num);
                    }
                    else {
                        requestWriteSettingsPermission(1, track_num);
                    }
                }
                break;

            case 2:
                // Notification.
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, track_num);
                    }
                    else {
                        requestWriteSettingsPermission(2, track_num);
                    }
                }
                break;

            case 3:
                // Alarm.
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, track_num);
                    }
                    else {
                        requestWriteSettingsPermission(3, track_num);
                    }
                }
                break;

            case 4:
                // Share.
                if (showContextShareOption) {
                    // The share text is the item's description in the listening_to format, with
                    // the app name used if it comes out empty. The chooser starts only when an
                    // item was found; otherwise a toast explains why.
                    Intent sendIntent = null;
                    Playlist playlist = Audio460560.this.playlist;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track_num);
                        if (audioItem != null) {
                            String nowPlaying = describeNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = Audio460560.this.getString(R.string.listening_to, AppTheme.getAppName(Audio460560.this, Audio460560.this.themeId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(Audio460560.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio460560.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6:
                // Track information.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(track_num);
                    if (audioItem != null) {
                        // The item is stored before dialog 3 is shown because onPrepareDialog
                        // reads pendingItem to start the matching info task.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: {
                // Download and play when ready.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(track_num);
                    // Live streams are excluded because they cannot be downloaded as a file.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Both PendingIntents use fresh request codes from IdGenerator. With flags
                        // 0, a PendingIntent with an equal intent and the same code would be
                        // reused with its old extras, so a new code keeps each track's index and
                        // title.
                        int notificationId = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", track_num);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460560_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }

                        // Nested inside the play request, this PendingIntent reloads
                        // "Audio460560_playlist.json" through the playlist manager, so the
                        // playlist can be restored when the download finishes.
                        Intent loadIntent = Audio460560_PlaylistManager.createLoadIntent(this, "Audio460560_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (pendingIntent != null) {
                            // If the cache service is not bound, the download goes out as a
                            // DOWNLOAD intent carrying AUTOPLAY and the play PendingIntent.
                            // Otherwise the bound service is called directly with the same URI and
                            // PendingIntent.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            else {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }

                            analyticsEventName();
                            Audio460560.this.getString(R.string.Audio460560_activity_title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Queue for download.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(track_num);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queuing follows the same bound or unbound split as download-and-play,
                        // but with AUTOPLAY false and no play PendingIntent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancel download.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(track_num);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Play.
                playTrack(track_num);
                analyticsEventName();
                Audio460560.this.getString(R.string.Audio460560_activity_title);
                break;
            }

            case 16: {
                // Pause.
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service owns this playlist and the row is
                    // its current track, so acting on another row does nothing.
                    final boolean isPlaylistPlaying = isPlaylistPlaying() && playlist.isCurrentIndex(track_num);
                    if (isPlaylistPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio460560.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                // Stop.
                if (audioService != null && playlist != null) {
                    final boolean isPlaylistPlaying = isPlaylistPlaying() && playlist.isCurrentIndex(track_num);
                    if (isPlaylistPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Audio460560.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18: {
                // Clear the stream position.
                if (audioService != null && playlist != null) {
                    // If this track is the current one, the service seeks to 0 and the stored size
                    // is reset. If not, only the size is reset, and only when the cache service is
                    // bound. The flag is reused to mean "something changed" and decides whether
                    // the list is redrawn.
                    boolean isPlaylistPlaying = isPlaylistPlaying() && playlist.isCurrentIndex(track_num);
                    if (isPlaylistPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(track_num), 0);
                        }
                        isPlaylistPlaying = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(track_num), 0);
                        isPlaylistPlaying = true;
                    }
                    else {
                        isPlaylistPlaying = false;
                    }
                    if (isPlaylistPlaying) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track_num);
                    if (audioItem != null) {
                        // Deletion goes through a DELETE intent when the cache service is unbound
                        // and through a direct call otherwise.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.uri);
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

    /**
     * Runs in a fixed order: inflate the controls, wire the buttons, set up the list, resolve the
     * theme, restore the saved state, read the auto-play extra, then build or load the playlist.
     * Building the playlist last lets it use the restored track-info flags and the modes read from
     * preferences.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460560_activity_title);

        // The stub with id music_controls is replaced by the music_controls layout. With the
        // inflated id set to NO_ID, the inflated root keeps the id it has in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The buttons and the list are looked up after the stub is inflated, since they live in
        // the inflated layout or in the main content view.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (themeId == -1) {
            themeId = AppTheme.getThemeId(Audio460560.this);
        }

        // The local flag also becomes true when a fetch was in progress (pendingItem restored),
        // while the field mirrors only the saved dialog flag. Both feed the maximum-age choice
        // below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            currentStatusText = savedInstanceState.getString("StatusText");
            if (currentStatusText != null) {
                setTrackTitle(currentStatusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on first creation, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Don't expand or load if PlaylistManager is already processing.
        if (!Audio460560_PlaylistManager.isLoadingOrExpanding(Audio460560.this)) {
            final int track_types = R.array.Audio460560_track_types;
            final int track_files = R.array.Audio460560_track_files;
            final int track_titles = R.array.Audio460560_track_titles;
            final int track_descriptions = R.array.Audio460560_track_descriptions;

            playlistExpandable = Playlist.isExpandable(this, track_types, track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Avoid immediately re-expanding if we're coming back from the track info dialog.
                long timeLimit = 24 * 60 * 60 * 1000;
                if (this.showingTrackInfo || showingTrackInfo) {
                    timeLimit = 0;
                }

                loadPlaylistFile(timeLimit);
            }
            else {
                // For non-expandable playlists the list is built at once from the four resource
                // arrays, under the name "Audio460560/playlist_4", with the current shuffle and
                // repeat modes. refreshPlaylistView cannot auto-play yet because the service is
                // still unbound; onServiceConnected does it later.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460560/playlist_4";
                expander = expander.addTracks(this, track_files, track_titles, track_descriptions, track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // First creation of an activity that needs to expand.
                final int track_types = R.array.Audio460560_track_types;
                final int track_files = R.array.Audio460560_track_files;

                // The expandable flag is computed even while the manager is busy, so the refresh
                // menu item appears on first creation.
                playlistExpandable = Playlist.isExpandable(this, track_types, track_files);
                needRefreshAction = playlistExpandable;
            }

            // Already expanding if flag is set in PlaylistManager.
            if (Audio460560_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Keyboard Volume buttons only control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded in rotation.
        WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info dialog keeps its inflated view in trackInfoView so that onPrepareDialog can
            // refill the same views each time the dialog is shown. OK and cancel both clear
            // showingTrackInfo so a recreated activity does not treat the dialog as open.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                Audio460560.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio460560.this.showingTrackInfo = false;
                            }
                        });
                return dialogBuilder.create();
            }

            case 3: {
                // Indeterminate progress dialog shown while details load. Cancelling it cancels
                // the running task and clears pendingItem, and removeDialog(3) discards the dialog
                // so the next request builds a new one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            Audio460560.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share item stays as an action when enabled and is removed otherwise. The refresh item is
     * kept only when needRefreshAction is set, and a refresh that was deferred is started here now
     * that the item exists. Inflation is handed to the base createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean showShareOption = showShareMenuItem;
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The info task is cancelled and the blinker stopped so neither runs after the activity is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;

        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the refresh replaces the list;
                // refreshPlaylistView restores it afterwards.
                saveListScroll();
                expandPlaylist();
                handled = true;
                analyticsEventName();
                Audio460560.this.getString(R.string.Audio460560_activity_title);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                // The share text comes from the first source available: the service's now-playing
                // text once it is prepared (ignoring the no_track placeholder, with the URI added
                // for remote tracks), then the playlist's current item, then the app name.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null) {
                        if (trackInfo.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += trackInfo.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop counts as handled even when the service is unbound and nothing is sent.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio460560.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved whenever the activity leaves the foreground, so
        // resetListScroll can restore it after a reload.
        saveListScroll();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each field of the info dialog (artist, album, year, stream status, description) follows
        // one rule: non-empty text shows its heading, divider line and value; null or empty text
        // hides all three. A missing title shows the track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String description = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        description = trackInfoTitle;
                    }
                    titleView.setText(description);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out; scrolling straight away could stop short before the text's
                            // height is known.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch here, so the fetch runs each time the progress dialog is
            // prepared. Live streams use StreamInfoTask, assets use AssetInfoTask on a file
            // descriptor, and any other URI uses RemoteInfoTask. All three report to showTrackInfo
            // through the listener.
            final AudioItem urlItem = pendingItem;
            if (urlItem != null) {
                if (urlItem.type.isLiveStream()) {
                    // A live-stream URL equal to lastHtml skips the network fetch and opens the
                    // dialog with empty metadata.
                    if (isDifferentHtml(urlItem.uri)) {
                        pendingItem = urlItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata icyMetadata) {
                                showTrackInfo(urlItem, icyMetadata);
                            }
                        };

                        StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
                        infoLoadTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{urlItem.uri});
                    }
                    else {
                        showTrackInfo(urlItem, TrackMetadata.empty());
                    }
                }
                else {
                    pendingItem = urlItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata icyMetadata) {
                            showTrackInfo(urlItem, icyMetadata);
                        }
                    };

                    if (urlItem.isAsset()) {
                        AssetInfoTask aiTask = new AssetInfoTask(listener);
                        infoLoadTask = aiTask;
                        try {
                            // Asset tracks are looked up inside the playlist's folder.
                            String folder = playlist != null ? playlist.folder : "Audio460560/playlist_4";
                            String trackTitle = urlItem.uri;
                            if (folder != null && !"".equals(folder)) {
                                // The asset path is "<folder>/<uri>" when the folder is non-empty.
                                // Example: folder "Audio460560/playlist_4" and uri "a.mp3" give
                                // "Audio460560/playlist_4/a.mp3".
                                trackTitle = folder + "/" + trackTitle;
                            }
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed; the catch clears the fetch state and reports the failure
                            // in a toast on the main thread.
                            aiTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackTitle)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast("Unable to get asset info for " + urlItem.uri);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoLoadTask = remoteTask;
                        remoteTask.execute(new String[]{urlItem.uri});
                    }
                }
            }
            else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Unable to get track information");
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle and repeat submenu entries are checked to match the modes from
        // getShuffleMode and getRepeatMode, which prefer saved preferences.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        // The request codes are the action types passed to requestPermissions. A grant applies the
        // matching RingtoneManager type to the pending track. Pending state is cleared afterwards
        // whatever the outcome, including for codes handled by super.
        switch (requestCode) {
            case 1:
                handled = true;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                handled = true;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                handled = true;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to the activity re-syncs an expandable playlist from the manager's recorded
        // status: EXPANDED triggers another expansion, and SAVED reloads the file with a one-day
        // (86,400,000 ms) maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio460560_PlaylistManager.readStatus(Audio460560.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long timeout = 24 * 60 * 60 * 1000;

                loadPlaylistFile(timeout);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved so that onCreate can see a fetch was in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", currentStatusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a preference change takes effect without
        // recreating the activity.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together with BIND_AUTO_CREATE, so they start if not running;
        // onStop unbinds both together. The START action and PLAYER_TYPE 0 travel in the binding
        // intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field back to null, so repeated start and stop cycles do not stack
        // registrations.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460560.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service is usually not connected yet at this point, so this shows the idle state
        // until onServiceConnected refreshes it.
        updateMediaControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, to avoid
        // starting a second job over one in progress.
        if (playlistExpandable) {
            // If we haven't already got a PlaylistManager save or load pending
            if (!Audio460560_PlaylistManager.isSavingOrExpanding(Audio460560.this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens when a bind was requested even if it has not completed yet, so a
        // connection still pending is also released.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The cached views are dropped so they are looked up again on the next start. Clearing
        // seekBar also ends the progressUpdater loop at its next check.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Compares playlists, not playback state, so it is also true while the service is paused or
     * stopped on this playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateMediaControls() {
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // When the service is not on this playlist, every control shows the idle state (0:00
        // times, play button, no_track title) and the list is redrawn so no row stays marked as
        // playing.
        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        boolean isPrepared = audioService.isPrepared();
        // Duration and position are read only once the service is prepared; before that the bar
        // stays at 0 with its previous maximum.
        if (isPrepared) {
            seekBar.setMax(audioService.getDuration());
            // The title is fetched again when the view reference was cleared (playTrack and onStop
            // do this) or when the stored text is missing or the no_track placeholder.
            boolean fetchTitle = (trackTitleView == null) || currentStatusText == null;
            if (!fetchTitle) {
                if (currentStatusText.equals(getString(R.string.no_track))) {
                    fetchTitle = true;
                }
            }
            if (fetchTitle) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            }
            else {
                setTotalTime("0:00");
            }

            // The periodic progress updates start only while playing; a paused track shows a fixed
            // position.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are handled, so setProgress calls made by the code itself
                // do not seek. The service seeks only when it is on this playlist, but the label
                // follows the drag in every case.
                if (fromUser && audioService != null) {
                    if (isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {}
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The intent carries only the filename. The playlist itself goes to the manager through the
     * static setPlaylist, which is called before the service is started.
     */
    private void savePlaylistToFile() {
        String filename = "Audio460560_playlist.json";
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460560.PlaylistManager.action.SAVE", null, this, Audio460560_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        Audio460560_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds and goes to the manager. Its answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED on playlistReceiver, and NOT_LOADED leads to a full expansion.
     */
    private void loadPlaylistFile(long maxAge) {
        String filename = "Audio460560_playlist.json";
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460560.PlaylistManager.action.LOAD", null, this, Audio460560_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Runs off the main thread, reading the playlist and both services through host. It walks
     * every track that has a cache entry, corrects the downloaded flag and state against the files
     * on disk and against the service, and returns whether anything changed so that onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460560 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean track_cache_changed = false;
            if (host.playlist != null && host.audioCacheService != null) {
                // When caching is disabled, checkDownloads is false, so fileExists stays false and
                // every downloaded entry is marked not downloaded. Example: cache off and an entry
                // with downloaded = true becomes false, and the list is redrawn.
                boolean checkDownloads = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    boolean isPlaylistPlaying = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service is on another playlist, tracks are compared with
                    // AudioItem.empty() instead of the service's current item, and the
                    // isPlaylistPlaying checks below keep any track from being treated as current.
                    AudioItem currentAudio = isPlaylistPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = host.playlist.size();

                    // First, make sure that the statuses in the service are what they say.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audio = host.playlist.getItem(i);
                        if (audio != null) {
                            String source = audio.uri;
                            boolean isPlaylistPlayingIndex = audio.isSameAs(currentAudio);
                            if (host.audioCacheService.hasCacheItem(source)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(source);
                                if (cacheItem.downloaded) {
                                    // It's cached locally. Either audio files should stay or go.
                                    boolean fileExists = false;
                                    if (checkDownloads && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filepath = host.audioCacheService.getItemPath(cacheItem.fileName);
                                        File audioFile = new File(filepath);
                                        if (audioFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        host.audioCacheService.setItemDownloaded(source, false);
                                        track_cache_changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // It's marked as downloaded. Either audio files should stay, or go.
                                    boolean fileExists = false;
                                    if (checkDownloads && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filepath = host.audioCacheService.getItemPath(cacheItem.fileName);
                                        File audioFile = new File(filepath);
                                        if (audioFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    // An entry in the DOWNLOADED state whose file exists has its
                                    // downloaded flag set; one whose file is gone goes back to
                                    // NONE. The change flag is set in both cases.
                                    if (fileExists) {
                                        host.audioCacheService.setItemDownloaded(source, true);
                                    }
                                    else {
                                        host.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }

                                    track_cache_changed = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued entries are queued again only when auto-download is
                                // enabled and the item is a downloadable non-live track.
                                if (autoQueue && currentState == CacheItem.CacheState.QUEUED) {
                                    // Add to the download queue if the setting is enabled.
                                    if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                        host.audioCacheService.queueDownload(audio.uri);
                                    }
                                }
                                else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    // Marked as playing, but this track isn't the one being played.
                                    boolean clearTrackStatus = true;
                                    if (isPlaylistPlaying && isPlaylistPlayingIndex) {
                                        clearTrackStatus = false;
                                    }

                                    if (clearTrackStatus) {
                                        host.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                        track_cache_changed = true;
                                    }
                                }
                            }

                            // Now set the playing, streaming or paused status in the service, if needed.
                            if (isPlaylistPlaying && isPlaylistPlayingIndex) {
                                CacheItem.CacheState updatedState;
                                // The current track is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; a stopped service leaves the state as
                                // it is.
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        updatedState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        updatedState = CacheItem.CacheState.PLAYING;
                                    }
                                    host.audioCacheService.setItemStatus(source, updatedState);
                                    track_cache_changed = true;
                                }
                                else if (host.audioService.isPaused()) {
                                    updatedState = CacheItem.CacheState.PAUSED;
                                    host.audioCacheService.setItemStatus(source, updatedState);
                                    track_cache_changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no playback service, only the file checks run; playing states are not
                    // touched because there is nothing to compare them with.
                    final int trackCount = host.playlist.size();
                    // We don't have an audioService, so just check the downloads and mark them.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audio = host.playlist.getItem(i);
                        if (audio != null) {
                            String source = audio.uri;
                            if (host.audioCacheService.hasCacheItem(source)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(source);
                                if (cacheItem.downloaded) {
                                    // It's cached locally. Either audio files should stay or go.
                                    boolean fileExists = false;
                                    if (checkDownloads && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filepath = host.audioCacheService.getItemPath(cacheItem.fileName);
                                        File audioFile = new File(filepath);
                                        if (audioFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        host.audioCacheService.setItemDownloaded(source, false);
                                        track_cache_changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // It's marked as downloaded. Either audio files should stay, or go.
                                    boolean fileExists = false;
                                    if (checkDownloads && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filepath = host.audioCacheService.getItemPath(cacheItem.fileName);
                                        File audioFile = new File(filepath);
                                        if (audioFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        host.audioCacheService.setItemDownloaded(source, true);
                                    }
                                    else {
                                        host.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }

                                    track_cache_changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (host.playlist != null) {
                AudioCacheService audioCacheService = host.audioCacheService;
            }
            return track_cache_changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boxed track_cache_changed flag. Nothing is redrawn after
            // cancellation because onStop may already have cleared the task.
            Boolean result_boolean = (Boolean) result;
            if (isCancelled()) {
                return;
            }
            if (result_boolean && host.trackList != null) {
                RecyclerView.Adapter adapter = host.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Creates the adapter on the first call, with this activity as context and both listeners, and
     * later only swaps its playlist. It then restores the saved scroll position and applies the
     * same auto-play rule as onServiceConnected, but only when the service is already bound.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }

        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460560);
            trackList.setAdapter(adapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        resetListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playlistChanged = !playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    this.playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playlistChanged = !playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    this.playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The playlist's current index is set first so the list highlights the row even if nothing
     * starts. The item is then taken from the adapter, and an unknown row ends the call. With the
     * service bound, it is given the playlist, the start position is reset, auto-play is turned
     * off and the play action is sent with the track number.
     */
    private void playTrack(int track_num) {
        if (playlist != null) {
            playlist.setCurrentIndex(track_num);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(track_num) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            boolean autoAdvance = false;
            audioService.setAutoPlay(autoAdvance);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", track_num);
            startService(intent);

            // Clearing the title view makes updateMediaControls fetch the new track's title.
            trackTitleView = null;

            // If no connection exists yet, the same play intent is used to bind, so the controls
            // refresh once onServiceConnected runs.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateMediaControls();
            }
        }
    }

    /**
     * Reads back the "listIndex" written by saveListScroll, defaulting to the top row 0.
     */
    private void resetListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listPosition = preferences.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Saves the first fully visible row, with NO_POSITION (no row fully visible) stored as 0, plus
     * the playlist's player state and current index, in the activity's private preferences.
     * commit() writes synchronously.
     */
    private void saveListScroll() {
        // Called from onPause and before a refresh; resetListScroll reads "listIndex" back after
        // the list is rebuilt.
        if (listLayoutManager != null) {
            int listPosition = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
     * The time views are looked up lazily and kept, so the one-second progress updates do not
     * search the view tree each time.
     */
    private void setCurrentTime(String text) {
        TextView currentTimeView = this.currentTimeView;
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
            this.currentTimeView = currentTimeView;
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        TextView totalTimeView = this.totalTimeView;
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
            this.totalTimeView = totalTimeView;
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * True only for a non-null URL that differs from lastHtml. A null URL yields false, so a live
     * item without a URL goes straight to empty metadata.
     */
    private boolean isDifferentHtml(String trackURL) {
        return trackURL != null && !trackURL.equals(lastHtml);
    }

    /**
     * Listeners may call this from a worker thread, so the task state is cleared right away and
     * all UI work is posted to uiHandler on the main thread. There the progress dialog is removed,
     * the fields are filled and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata icyMetadata) {
        infoLoadTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio460560.this.removeDialog(3);

                    String pendingTitle;
                    String albumPlaceholder = "";
                    String shoutcastMetadata;

                    // Metadata counts as present only if it is not the TrackMetadata.empty()
                    // object, compared by reference. The title then becomes "item title, blank
                    // line, song title" when a song title exists, and the stream block lists
                    // online status, current and unique listeners, peak, maximum and bitrate, one
                    // per line.
                    if (icyMetadata != null && icyMetadata != TrackMetadata.empty()) {
                        albumPlaceholder = System.getProperty("line.separator");
                        pendingTitle = icyMetadata.getSongTitle().length() > 0 ? item.title + albumPlaceholder + albumPlaceholder + icyMetadata.getSongTitle() : item.title;
                        shoutcastMetadata = Audio460560.this.getString(icyMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + albumPlaceholder +
                                Audio460560.this.getString(R.string.metadata_current_listeners, icyMetadata.currentListeners, icyMetadata.uniqueListeners) + albumPlaceholder +
                                Audio460560.this.getString(R.string.metadata_peak_listeners, icyMetadata.peakListeners) + albumPlaceholder +
                                Audio460560.this.getString(R.string.metadata_max_listeners, icyMetadata.maxListeners) + albumPlaceholder +
                                Audio460560.this.getString(R.string.metadata_bitrate, icyMetadata.bitrate);
                    }
                    else {
                        pendingTitle = item.title;
                        shoutcastMetadata = "";
                    }

                    Audio460560.this.trackInfoTitle = pendingTitle;
                    Audio460560.this.trackInfoShoutcast = shoutcastMetadata;
                    // Artist, album and year are set to empty, so onPrepareDialog hides those
                    // sections for every result.
                    Audio460560.this.trackInfoArtist = "";
                    Audio460560.this.trackInfoAlbum = "";
                    Audio460560.this.trackInfoYear = "";
                    Audio460560.this.trackInfoDescription = item.description;
                    // The scroll is reset to 0 so a new description opens at its top rather than
                    // at the previous offset.
                    Audio460560.this.trackInfoScrollY = 0;

                    Audio460560.this.showingTrackInfo = true;
                    Audio460560.this.showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * The pause button appears only when the caller reports playing and the service is on this
     * playlist; in every other case the play button shows. The buttons are looked up lazily if not
     * yet cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying&&isPlaylistPlaying()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded before the view lookup, so it is saved and compared even while the
        // view is missing.
        currentStatusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * One Toast instance is reused and its text replaced, so a quick series of messages updates
     * the shown toast instead of queuing more. Null or empty text is ignored.
     */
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
     * Sets the mode on this playlist and on the service's playlist, shuffling each when the mode
     * is SHUFFLE. The service's list is not shuffled again when hasSameOrder reports it already
     * matches this one. The mode name is saved under "PLAYLIST_MODE" with a synchronous commit,
     * and a toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !audioServicePlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and tints it with iconColor; SEQUENTIAL and any
            // other mode reset the shuffle drawable and tint it with accentColor.
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Saved preferences come first. loadShuffleMode returns null only when there are no
     * preferences, so the playlist's, then the service's, mode and finally SEQUENTIAL are
     * fallbacks that are rarely reached.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if  (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The service's repeat mode is set directly while the local playlist's field is assigned. The
     * icon is updated, the mode name is committed under "REPEAT_MODE" and a non-empty message is
     * shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF uses the plain repeat drawable tinted with accentColor, ONE_TRACK the repeat-one
            // drawable tinted with iconColor, and ALL_TRACKS the plain drawable, which ends up
            // tinted with iconColor by the last filter set.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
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

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameStringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameStringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameStringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameStringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameStringId);
    }

    /**
     * Checks in order, each ending with a toast and a return on failure: storage mounted, playlist
     * present, valid index, not a live stream, and telephony when the type is a ringtone. The work
     * is then passed to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        boolean storageMounted = isStorageMounted();
        if (!storageMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = this.playlist;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Records the pending action before checking anything so the permission callbacks can find it.
     * If storage permission is already held, the action runs at once and the pending state is
     * cleared.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;

        boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without a rationale to show, the system prompt appears directly, with the action
            // type as the request code. Otherwise a confirmation dialog comes first, and its OK
            // button makes the same request using pendingPermissionType.
            if (!showRationale) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            else {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio460560.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
        }
        else {
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Before API 23 (M), write-settings access counts as granted, so only the storage permission
     * is checked there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * OK opens the system manage-write-settings screen for this package with request code 50,
     * which onActivityResult uses to resume the pending action. Cancel and dismiss drop the
     * pending action.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String MANAGE_WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";
                                Intent intent = new Intent(MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED passes, so storage that is mounted read-only counts as unavailable.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * -1 means take the text colour of the toolbar theme. If that theme does not resolve,
     * iconColor keeps its previous value (0xDFFFFFFF at first).
     */
    private void applyThemeColors(int desiredColor) {
        if (desiredColor == -1) {
            int attributeResId = R.attr.toolbar_theme;
            final int themeId = ThemeUtils.getAttrResourceId(this, attributeResId);
            if (themeId != 0) {
                desiredColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.iconColor = desiredColor;
            }
        }
        else {
            this.iconColor = desiredColor;
        }

        // The accent starts as the icon colour and becomes the theme's secondary colour, derived
        // from iconColor, when the toolbar theme resolves. The shuffle and repeat indicators use
        // it; everything else uses iconColor.
        accentColor = this.iconColor;

        final int attrId = R.attr.toolbar_theme;
        final int themeId = ThemeUtils.getAttrResourceId(this, attrId);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.iconColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.iconColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.iconColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.iconColor);
        }
    }

    /**
     * Every broadcast is ignored unless the service is on this playlist, so events for another
     * playlist do not disturb these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    // Playing runs a full control refresh, which restarts the progress loop.
                    // Paused shows the play button and starts the blink. Preparing shows the new
                    // title and resets the time. Stopped resets the bar and time and blanks the
                    // title unless it is the no_track placeholder. The list is redrawn afterwards
                    // in every case.
                    case Playing:
                        updateMediaControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (currentStatusText != null) {
                            if (!currentStatusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar reference is cached, that
                // is, between updateMediaControls and onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty text is replaced by the no_track placeholder. A text that arrives while
                // the service is stopped becomes blank unless the title already shows the
                // placeholder, matching what the Stopped state does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (currentStatusText != null && !currentStatusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String error_message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setTrackTitle(error_message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED install the manager's playlist,
     * keeping the current shuffle and repeat modes, reconcile it with the service and redraw.
     * NOT_LOADED starts an expansion. An ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is playing this activity's playlist (or has none).
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio460560_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carry the service's current track and state over to the new playlist.
                    if (audioService != null && newPlaylist != null) {
                        boolean adoptPlaylist = true;
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (audioServicePlaylist != null) {
                            Playlist.prepare();

                            // If the service's playlist neither matches this playlist nor is the
                            // same playlist as the new one, the service keeps its own. If it is
                            // the same playlist, the current track is carried over: the service's
                            // index when it still points at the service's current item, otherwise
                            // a search of the new list by item and then by URI, applied only if
                            // the result is a valid index.
                            if (!audioServicePlaylist.matches(playlist)) {
                                if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                                    adoptPlaylist = false;
                                }
                                else {
                                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                                    if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                                    {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            trackIndex = newPlaylist.indexOf(currentItem);
                                            if (trackIndex == -1) {
                                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        }
                                        else {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(trackIndex)) {
                                        newPlaylist.setCurrentIndex(trackIndex);
                                    }
                                }
                            }

                            // An adopted playlist takes the service's player state before it is
                            // given to the service, so the list shows the right playing row.
                            if (adoptPlaylist) {
                                newPlaylist.playerState = audioService.getState();
                            }
                        }

                        if (adoptPlaylist) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.startPosition = 0;
                        }
                    }

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only the LOADED path writes the file back; expansion asks the manager to
                    // save through SAVE_AFTER_EXPANDING.
                    savePlaylistToFile();

                    // A service that was on the old playlist (or had none) is given the new one,
                    // even where the reconciliation above chose not to adopt it.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateMediaControls();

                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that fails falls back to a full expansion, which saves its result
                // afterwards.
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Remember whether the service is on this playlist, and the current repeat & shuffle mode.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio460560_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carry the service's current track and state over to the new playlist.
                    if (audioService != null && newPlaylist != null) {
                        boolean adoptPlaylist = true;
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (audioServicePlaylist != null) {
                            Playlist.prepare();

                            if (!audioServicePlaylist.matches(playlist)) {
                                if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                                    adoptPlaylist = false;
                                }
                                else {
                                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                                    if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                                    {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            trackIndex = newPlaylist.indexOf(currentItem);
                                            if (trackIndex == -1) {
                                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        }
                                        else {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(trackIndex)) {
                                        newPlaylist.setCurrentIndex(trackIndex);
                                    }
                                }
                            }

                            if (adoptPlaylist) {
                                newPlaylist.playerState = audioService.getState();
                            }
                        }

                        if (adoptPlaylist) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.startPosition = 0;
                        }
                    }

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops even when the manager returns no playlist, so the
                // indicator does not keep spinning.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460560.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the STATUS value is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Named preferences shared by every activity that uses this name; they hold the shuffle and
     * repeat modes.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name goes through valueOf, which throws on a name that is not a ShuffleMode;
     * SEQUENTIAL is the default when nothing is stored.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            String modeName = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            String modeName = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist given to the manager carries only the name, source, modes and owner. The tracks
     * come from the four resource array ids in the intent, and the result is saved to the file
     * because SAVE_AFTER_EXPANDING is true. The answer arrives as PLAYLIST_EXPANDED or ERROR,
     * which stop the animation started here.
     */
    private void expandPlaylist() {
        String filename = "Audio460560_playlist.json";
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460560.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460560_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460560/playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Playlist newPlaylist = expander.build();
        Audio460560_PlaylistManager.setPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460560_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460560_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460560_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460560_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * When the menu item exists, its action view is expanded at once and the deferred flag stays
     * false. Otherwise refreshInProgress is set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean needsToStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needsToStart = false;
        }
        refreshInProgress = needsToStart;
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred flag, so a later
     * menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Acts only when the time view is cached. The label is made visible again because the blinker
     * may have stopped while it was hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same click listener serves OK and Cancel, and callers tell them apart by the button
     * value. The cancel listener covers dismissal by the back button or by touching outside the
     * dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        dlg.create().show();
    }
}
