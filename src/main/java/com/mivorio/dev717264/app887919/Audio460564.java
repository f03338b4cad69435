/*
 * Runs an Android screen that lists a playlist of audio tracks in a RecyclerView above a bar of
 * playback controls, and drives playback through a bound AudioService and download caching through
 * a bound AudioCacheService. onCreate wires the controls and either builds the playlist at once
 * from bundled resource arrays or asks the Audio460564_PlaylistManager service to load or expand
 * it; the result comes back as local broadcasts that PlaylistManagerReceiver applies. onStart
 * binds both services and registers the three receivers, and onStop undoes all of it and saves the
 * playlist file, so the two must stay paired. Row context menus and the options menu send intents
 * to the services, start permission flows for setting sounds, or open a track-info dialog fed by
 * background tasks. CacheSyncTask runs once the cache service connects and brings each item's
 * cache state in line with the files on disk and the player.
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
import android.graphics.Color;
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
 * Acts as the click listener for every control button and as both row listener of PlaylistAdapter,
 * so taps on controls and rows all arrive in this class.
 */
public class Audio460564 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean debugEnabled = true;

    /**
     * Serves as the name of every playlist this screen builds, and in onPrepareDialog as the asset
     * folder when no playlist has loaded yet.
     */
    private static final String DEFAULT_KEY = "Audio460564/playlist_8"; //$NON-NLS-1$

    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null check
     * in onStart keeps it from being registered twice.
     */
    private Audio460564.AudioServiceReceiver audioServiceReceiver;

    /**
     * Obtained in onCreate; the three receivers are registered and unregistered with it, so they
     * hear only broadcasts sent inside this app.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means not resolved yet; onCreate fills it from AppTheme, and the share actions use it to
     * look up the app name.
     */
    int themeId = -1;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; saved and restored with the instance
     * state.
     */
    private boolean needRefresh;
    /**
     * Set from Playlist.isExpandable; it gates the reload in onRestart and the playlist save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true and the service is bound, track 0 is started; it is cleared after use so the start
     * happens once.
     */
    private boolean startFromBeginning;

    /**
     * Records that a refresh began before the menu item existed; onCreateOptionsMenu sees it and
     * calls startRefreshing again.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Looked up lazily; updatePlayPause shows only one of these two buttons at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; most methods check it
     * for null before use.
     */
    private AudioService audioService;
    /**
     * The last text put in the track title view; it is saved in the instance state and compared
     * with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    private boolean cacheBound;
    /**
     * Taken from the cache service binder on connect; when it is null, cache actions fall back to
     * starting the service with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * The playlist shown in the list; replaced when the manager reports a loaded or expanded
     * playlist, or by the service's own instance when both hold the same playlist.
     */
    private Playlist currentPlaylist;
    /**
     * Sound type awaiting permission (1 ringtone, 2 notification, 3 alarm) and its track index; -1
     * means nothing pending. Both survive the trip to the settings screen and the permission
     * prompt and are reset once the flow ends.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Static, so one ad gate is shared by every instance of this activity.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * The track-info dialog's contents and scroll offset, kept in fields and saved to the Bundle
     * so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    /**
     * The mask keeps the red, green and blue bytes and lowers the alpha byte from 0xFF to 0xDF, so
     * white becomes 0xDFFFFFFF, white slightly transparent; applyTheme replaces both colours with
     * theme values when the theme supplies them.
     */
    private int controlsBackgroundColor;
    private int textColor = Color.WHITE & 0xDFFFFFFF;
    private int indicatorColor = Color.WHITE & 0xDFFFFFFF;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen rather than
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * bindRequested turns true when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag gates a row context-menu entry (ringtone, notification, alarm, share) or the share
     * menu item; here they all start true.
     */
    private boolean ringtoneOption = true;
    private boolean notificationOption = true;
    private boolean alarmOption = true;
    private boolean shareOption = true;
    private boolean shareMenuOption = true;

    /**
     * Toggled on every blink tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is created, so runnables posted to it run on that thread; task
     * listeners use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once handled.
     */
    private int autoPlayTrack = -1;

    /**
     * pendingItem is the track whose info is being fetched, and pendingTask is the fetch in
     * progress; lastBadHtml is a stream URL for which no fetch starts, so its info is shown
     * without metadata.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastBadHtml;

    private PlaylistLoader playlistLoader;

    /**
     * On connect, adopts the service and reconciles its playlist with this screen's before
     * handling any requested autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read from the binder's serviceRef; the null checks that follow allow
            // this to yield null.
            Audio460564.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio460564.this.serviceBound = true;

            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service is already doing.
            updateControls();
            // A paused service on this playlist makes the current time blink, the same cue the
            // Paused broadcast gives.
            if (Audio460564.this.audioService != null && Audio460564.this.isPlayingThisPlaylist() && Audio460564.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio460564.this.blinkTimer != null) {
                    Audio460564.this.blinkTimer.start();
                }
            }

            if (Audio460564.this.currentPlaylist != null) {
                // update service with our playlist
                if (Audio460564.this.audioService != null) {
                    Playlist serviceList = Audio460564.this.audioService.getPlaylist();
                    // A service with no playlist gets ours, with autoplay off and start position
                    // 0, so binding alone starts nothing.
                    if (serviceList == null || serviceList.size() == 0) {
                        Audio460564.this.audioService.setPlaylist(Audio460564.this.currentPlaylist);
                        Audio460564.this.audioService.startPosition = 0;
                        Audio460564.this.audioService.setAutoPlay(false);
                    } else {
                        // make sure they are the same playlist
                        if (Audio460564.this.currentPlaylist.isSamePlaylist(serviceList)) {
                            // When both hold the same playlist, the service's instance is adopted,
                            // so the current index and player state are shared, and the adapter is
                            // switched to it as well.
                            Audio460564.this.currentPlaylist = serviceList;
                            Audio460564.this.audioService.startPosition = 0;
                            Audio460564.this.audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) Audio460564.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }

                    // A requested track plays only if the service is stopped, or paused on a
                    // different playlist; a playing service or a pause on this playlist is left
                    // alone. The request is consumed either way.
                    if (Audio460564.this.autoPlayTrack >= 0) {
                        if (Audio460564.this.audioService.isStopped() || (Audio460564.this.audioService.isPaused()
                                && !Audio460564.this.currentPlaylist.isSamePlaylist(Audio460564.this.audioService.getPlaylist()))) {
                            Audio460564.this.playTrack(Audio460564.this.autoPlayTrack);
                        }
                        Audio460564.this.autoPlayTrack = -1;
                        Audio460564.this.startFromBeginning = false;
                    } else if (Audio460564.this.startFromBeginning) {
                        Audio460564.this.playTrack(0);
                        Audio460564.this.startFromBeginning = false;
                    }
                }
            }

            // Refreshes both indicators once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Audio460564.this.serviceBound = false;
        }
    };

    /**
     * On connect, switches the cache to audio_cache.dat and merges in entries from the older
     * Audio460564_cache.dat before starting CacheSyncTask, so the sync reads the merged cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio460564.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio460564.this.cacheBound = true;

            Audio460564.this.audioCacheService.switchCache("audio_cache.dat");
            Audio460564.this.audioCacheService.mergeAndDelete("Audio460564_cache.dat");
            Audio460564.this.cacheSyncTask = new CacheSyncTask(Audio460564.this);
            Audio460564.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and the loader reference; audioCacheService itself keeps its
            // value.
            Audio460564.this.cacheBound = false;
            Audio460564.this.playlistLoader = null;
        }
    };

    /**
     * Each tick applies blinkVisible to the current-time view and then flips it, so the view
     * alternates states; start and stop are driven by the pause state, showStatusText and
     * onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio460564.this.currentTimeView != null) {
                Audio460564.this.currentTimeView.setVisibility(Audio460564.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio460564.this.blinkVisible = !Audio460564.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time, then re-posts itself after 1000 ms while the service
     * plays; the loop ends when playback stops or onStop sets seekBar to null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio460564.this.audioService != null) {
                if (Audio460564.this.seekBar != null) {
                    int position = Audio460564.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio460564.this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is passed to the seek bar as is, while the text shows
                        // 0:00.
                        Audio460564.this.seekBar.setProgress(position);
                        setCurrentTime("0:00"); //$NON-NLS-1$
                    }

                    // Keep updating the position while audio is playing
                    if (Audio460564.this.audioService.isPlaying()) {
                        Audio460564.this.seekBar.postDelayed(Audio460564.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * A colour of -1 keeps the current controls background; the text colour goes to applyTheme,
     * where -1 means take it from the theme.
     */
    @Override
    protected final void applyColors(int color, int textColor) {
        if (color != -1) {
            this.controlsBackgroundColor = color;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * Lowercases the type and appends a suffix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Group ids pick the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row's track index; onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(id)) {
            AudioItem audioItem = this.currentPlaylist.getItem(id);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                // With no item at the index, a generic title replaces the track title and the info
                // entry is left out.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony.
            if (this.ringtoneOption && this.hasPhone()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationOption) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmOption) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareOption) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio"; //$NON-NLS-1$
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indexes, as for rows with no position, are ignored.
        if (itemIndex < 0) {
            return;
        }

        this.playTrack(itemIndex);
        getEventName();
        this.getString(R.string.Audio460564_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio460564_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Decided by the shared gate for the placement named none.
        return Audio460564.adGate.isAllowed(this, "none"); //$NON-NLS-1$
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * With the menu item present, its action view is expanded and the flag cleared; otherwise the
     * flag is set so onCreateOptionsMenu can repeat the call once the item exists.
     */
    private void startRefreshing() {
        boolean startWhenReady = false;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            startWhenReady = true;
        }
        this.refreshInProgress = startWhenReady;
    }

    /**
     * Collapses the action view if the item exists and clears the flag either way.
     */
    private void stopRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    @Override
    public final void reloadAds() {
        // Loads a banner into the content ad container after the base class reloads its own ads.
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If settings became writable and a request is pending, the flow goes on to the storage
        // permission; otherwise the request is dropped.
        if (requestCode == 50) {
            // Result from writing to settings
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    // We could write settings, check external storage permission
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                // We could not write to settings, so this is the end of the line
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // Every result, including code 50, is passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Hands the current playlist to the service and asks it to play the playlist's
                    // current index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0); //$NON-NLS-1$
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
                    this.startService(intent);
                    getEventName();
                    this.getString(R.string.Audio460564_activity_title);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves to the previous track; otherwise
                // only the local current index moves and the rows are redrawn to mark it.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.currentPlaylist != null) {
                    // The same split as prev: service next when playing this playlist, else a
                    // manual local advance.
                    this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other value leaves
                // the mode unchanged.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                String stringValue;
                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    stringValue = this.getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    stringValue = this.getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    stringValue = this.getString(R.string.repeat_is_off);
                    break;

                default:
                    return;
                }

                this.setRepeatMode(repeatMode, stringValue);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            id = item.getGroupId();
            Intent intent;
            switch(id) {
            case 1:
                // ringtone
                if (this.ringtoneOption) {
                    // When settings are writable the flow skips to the storage permission;
                    // otherwise the user is first sent to grant write-settings access. Groups 2
                    // and 3 follow the same path.
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, item.getItemId());
                    } else {
                        this.requestWriteSettingsPermission(1, item.getItemId());
                    }
                }
                break;

            case 2:
                // notification
                if (this.notificationOption) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, item.getItemId());
                    } else {
                        this.requestWriteSettingsPermission(2, item.getItemId());
                    }
                }
                break;

            case 3:
                // alarm
                if (this.alarmOption) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, item.getItemId());
                    } else {
                        this.requestWriteSettingsPermission(3, item.getItemId());
                    }
                }
                break;

            case 4:
                // share
                if (this.shareOption) {
                    // The share text is built from the item's title, album, artist, year and, for
                    // remote items, its URI; a missing item or playlist shows a toast and nothing
                    // is sent.
                    intent = null;
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(item.getItemId());
                        if (audioItem != null) {
                            String nowPlayingInfo = this.buildNowPlayingText(audioItem);
                            if (nowPlayingInfo.length() == 0) {
                                nowPlayingInfo = this.getString(R.string.listening_to, AppTheme.getAppName(this, this.themeId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain"); //$NON-NLS-1$
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }

                break;

            case 6:
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(item.getItemId());
                    if (audioItem != null) {
                        // Stores the item and shows progress dialog 3; onPrepareDialog for that
                        // dialog starts the fetch.
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;

            case 11:
                // cache
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(item.getItemId());
                    // Caches the track with autoplay: only downloadable items that are not live
                    // streams qualify.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int notificationId = IdGenerator.next();
                        Playlist playlist = this.currentPlaylist;
                        String extra;

                        PendingIntent autoplayIntent;
                        int trackIndex;
                        extra = audioItem.title;
                        // This intent, fired when the download completes, plays the row's track
                        // index on AudioService and carries the playlist id, the manager's action
                        // prefix and the title when one exists.
                        intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class); //$NON-NLS-1$
                        trackIndex = item.getItemId();
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex); //$NON-NLS-1$
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0); //$NON-NLS-1$

                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id); //$NON-NLS-1$
                        }
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460564_PlaylistManager.getActionPrefix()); //$NON-NLS-1$

                        if (extra != null && !extra.isEmpty()) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", extra); //$NON-NLS-1$
                        }

                        // A separate PendingIntent, built from the manager's load intent for the
                        // playlist file, rides along so the playlist can be loaded when the play
                        // intent is handled.
                        Intent pendingIntent = Audio460564_PlaylistManager.createLoadIntent(this, "Audio460564_playlist.json"); //$NON-NLS-1$
                        PendingIntent notificationIntent = PendingIntent.getService(this, IdGenerator.next(), pendingIntent , 0 );
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", notificationIntent); //$NON-NLS-1$
                        // Each PendingIntent takes a request code from IdGenerator.next(), which
                        // keeps it apart from PendingIntents built for other tracks with the same
                        // action.
                        autoplayIntent = PendingIntent.getService(this, notificationId, intent, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service takes the download call directly; otherwise
                            // the service is started with a DOWNLOAD intent carrying the same
                            // autoplay PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class); //$NON-NLS-1$
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri); //$NON-NLS-1$
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true); //$NON-NLS-1$
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoplayIntent); //$NON-NLS-1$
                                this.startService(intent);
                            }

                            getEventName();
                            this.getString(R.string.Audio460564_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // queue
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(item.getItemId());
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // queue if the cache service is running
                        if (this.audioCacheService != null) {
                            // Queues without autoplay; the unbound path starts the service with
                            // AUTOPLAY set to false.
                            this.audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            // otherwise start the download through the cache service
                            intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class); //$NON-NLS-1$
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri); //$NON-NLS-1$
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false); //$NON-NLS-1$
                            this.startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; with none, nothing happens.
                if (this.currentPlaylist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(item.getItemId());
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15:
                // play local, play stream
                this.playTrack(item.getItemId());
                getEventName();
                this.getString(R.string.Audio460564_activity_title);
                break;

            // Pauses only when the row is the current track of the playlist the service holds, so
            // a pause on another row does nothing.
            case 16:
                // pause
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.currentPlaylist.isCurrentIndex(item.getItemId())) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;

            case 17:
                // stop
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.currentPlaylist.isCurrentIndex(item.getItemId())) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;

            case 18:
                // delete
                if (this.audioService != null && this.currentPlaylist != null) {
                    boolean deleted = false;
                    if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(item.getItemId())) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.currentPlaylist.getUri(item.getItemId()), 0);
                        }
                        deleted = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.currentPlaylist.getUri(item.getItemId()), 0);
                        deleted = true;
                    }

                    if (deleted) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(item.getItemId());
                    if (audioItem != null) {
                        // Deletes through the bound cache service, or by starting it with a DELETE
                        // intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class); //$NON-NLS-1$
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri); //$NON-NLS-1$
                            this.startService(intent);
                        }
                    }
                }
                break;

            // Groups not listed here are left to the base class.
            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhone() {
        boolean retVal = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            retVal = false;
        }

        return retVal;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Audio460564_activity_title);

        // The controls come from a ViewStub; with the inflated id set to NO_ID the inflated root
        // keeps the id from its own layout instead of taking the stub's.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is wired only if the layout contains it, so layouts without some controls
        // still work.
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

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean haveSavedData = false;
        if (this.themeId == -1) {
            this.themeId = AppTheme.getThemeId(this);
        }

        // If we saved the state check to see if we need to override the request to fetch the track info
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
            if (this.pendingItem != null) {
                haveSavedData = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
            this.statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$

            // The saved status text is put back in the title at once, before the service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
        }

        Intent intent = this.getIntent();
        // Read only on a fresh start, so recreation does not autoplay the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); //$NON-NLS-1$
            intent.getBooleanExtra("fromNotification", false); //$NON-NLS-1$
        }

        this.startFromBeginning = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will bring the playlist, and an expansion shows the refresh spinner.
        if (Audio460564_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = this.needRefresh = Playlist.isExpandable(this, R.array.Audio460564_track_types, R.array.Audio460564_track_files);
            }

            if (Audio460564_PlaylistManager.isExpanding(this)) {
                this.startRefreshing();
            }
        } else {
            // Not busy: an expandable playlist is loaded from its saved file if no older than a
            // limit, otherwise built directly from the bundled arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460564_track_types, R.array.Audio460564_track_files);
            // If we are expandable then try to load the playlist
            if (this.playlistExpandable) {
                this.needRefresh = true;

                long timeLimit;
                // The limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, a day; it drops to 0 when
                // track info is on screen or a fetch was saved.
                if (this.showingTrackInfo || haveSavedData) {
                    timeLimit = 0;
                } else {
                    timeLimit = 24 * 60 * 60 * 1000;
                }

                this.loadPlaylist(timeLimit);
            } else {
                // Build the playlist from the bundled track arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = DEFAULT_KEY;
                expander = expander.addTracks(this, R.array.Audio460564_track_files, R.array.Audio460564_track_titles, R.array.Audio460564_track_descriptions, R.array.Audio460564_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.currentPlaylist = expander.build();
                this.refreshList();
            }
        }

        // Volume buttons control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme take the text colour from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * The stored preference wins; with preferences present it defaults to OFF, so the playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getStoredRepeatMode();
        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getStoredShuffleMode();
        if (shuffleMode == null) {
            if (this.currentPlaylist != null) {
                shuffleMode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return shuffleMode;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Both OK and cancel clear showingTrackInfo, so a later save does not restore a
            // dismissed dialog.
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    Audio460564.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio460564.this.showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // request builds a new one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (Audio460564.this.pendingTask != null) {
                        Audio460564.this.pendingTask.cancel(true);

                        Audio460564.this.pendingTask = null;
                        Audio460564.this.pendingItem = null;
                        Audio460564.this.removeDialog(3);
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
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String text;
                        // An empty or missing title shows track_has_no_title instead.
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            text = this.getString(R.string.track_has_no_title);
                        } else {
                            text = this.trackInfoTitle;
                        }

                        title.setText(text);
                    }

                    // Each section has a heading, a divider and a value; all three are hidden when
                    // the field is null or empty and shown with the text otherwise. Album, year,
                    // shoutcast and description repeat this pattern.
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView value = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(this.trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    value = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(this.trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    value = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (value != null) {
                            value.setText(this.trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    value = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(this.trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    }


                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    value = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(this.trackInfoDescription);
                            value.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; trackInfoScrollY is 0
                            // for a new dialog and the saved offset after recreation.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio460564.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams use StreamInfoTask unless the URL equals lastBadHtml, in which case
                // the dialog opens at once without metadata.
                if (audioItem.type.isLiveStream()) {
                    if (this.isDifferentFromLastBad(audioItem.uri)) {
                        // save to a field in case the instance needs to be saved
                        this.pendingItem = audioItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackMetadata metadata) {
                                // The task reports failure with the TrackMetadata.empty()
                                // instance, compared by identity; the progress dialog is removed
                                // and the toast shown through the handler.
                                if (metadata == TrackMetadata.empty()) {
                                    Audio460564.this.pendingTask = null;
                                    Audio460564.this.pendingItem = null;
                                    if (Audio460564.this.handler != null) {
                                        Audio460564.this.handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Audio460564.this.removeDialog(3);
                                                Toast.makeText(Audio460564.this, Audio460564.this.getString(R.string.error_unable_to_get_track_info), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                    return;
                                }
                                Audio460564.this.pendingTask = null;
                                Audio460564.this.pendingItem = null;
                                // A successful stream fetch clears lastBadHtml.
                                Audio460564.this.lastBadHtml = null;

                                Audio460564.this.showTrackInfoDialog(audioItem, metadata);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.pendingTask = task;

                        task.execute(audioItem.uri);
                        return;
                    }

                    // Shows the item's title and description without listener data.
                    this.showTrackInfoDialog(audioItem, TrackMetadata.empty());
                } else {
                    // save to a field in case the instance needs to be saved
                    this.pendingItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackMetadata metadata) {
                            if (metadata == TrackMetadata.empty()) {
                                Audio460564.this.pendingTask = null;
                                Audio460564.this.pendingItem = null;
                                if (Audio460564.this.handler != null) {
                                    Audio460564.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio460564.this.removeDialog(3);
                                            Toast.makeText(Audio460564.this, Audio460564.this.getString(R.string.error_unable_to_get_track_info), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                return;
                            }
                            Audio460564.this.pendingTask = null;
                            Audio460564.this.pendingItem = null;

                            Audio460564.this.showTrackInfoDialog(audioItem, metadata);
                        }
                    };

                    // Bundled assets are read through a file descriptor by AssetInfoTask; other
                    // items go to RemoteInfoTask with their URI.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.pendingTask = task;

                        String url = audioItem.uri;
                        // Local assets are opened relative to the playlist folder: folder "music"
                        // and url "a.mp3" open "music/a.mp3". Before the playlist has loaded, as
                        // after recreation, DEFAULT_KEY, the folder it uses, is taken.
                        String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : DEFAULT_KEY;
                        if (folder != null && !"".equals(folder)) { //$NON-NLS-1$
                            url = folder + "/" + url; //$NON-NLS-1$
                        }

                        // openFd throws IOException when the asset is missing or stored
                        // compressed; then the fetch is dropped and the progress dialog closed
                        // with an error toast.
                        try {
                            task.execute(this.getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio460564.this.removeDialog(3);
                                        Toast.makeText(Audio460564.this, Audio460564.this.getString(R.string.error_unable_to_get_track_info), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        this.pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed with a no-playlist toast.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio460564.this.removeDialog(3);
                            Toast.makeText(Audio460564.this, Audio460564.this.getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionPerformed = true;
        int id = item.getItemId();
        // This item only shows a toast saying there is no current track.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            // Saves the list position before expanding so the scroll can be restored when the new
            // list arrives.
            this.saveListPosition();
            this.expandPlaylist();
            getEventName();
            this.getString(R.string.Audio460564_activity_title);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            actionPerformed = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            actionPerformed = false;
        } else if (id == R.id.repeat_mode_off) {
            if (this.currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                actionPerformed = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                actionPerformed = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (this.currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                actionPerformed = false;
            }
        } else if (id == R.id.stop) {
            if ((this.audioService) != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.share)  {
            // Send a message describing the current track
            String nowPlayingInfo = ""; //$NON-NLS-1$
            // A prepared service supplies its now-playing text, plus the URI for remote items;
            // otherwise the playlist's current item is used, and with neither, the text names the
            // app.
            if (this.audioService != null && this.audioService.isPrepared()) {
                String trackTitle = this.audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                    nowPlayingInfo = this.getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (nowPlayingInfo.length() > 0) {
                            nowPlayingInfo += " "; //$NON-NLS-1$
                        }

                        nowPlayingInfo += audioItem.uri;
                    }
                }

            } else if (this.currentPlaylist != null) {
                if (this.currentPlaylist.getCurrentIndex() != -1) {
                    nowPlayingInfo = this.buildNowPlayingText(this.currentPlaylist.getCurrentItem());
                }
            }

            if (nowPlayingInfo.length() == 0) {
                nowPlayingInfo = this.getString(R.string.listening_to, AppTheme.getAppName(this, this.themeId));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain"); //$NON-NLS-1$
            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingInfo);

            this.startActivity(intent);
        } else {
            actionPerformed = false;
        }

        return actionPerformed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position on every pause, so leaving the screen keeps the scroll.
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                boolean enabled = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                item = subMenu.findItem(enabled ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                // OFF and any unknown mode both check the repeat-off entry.
                switch (mode) {
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;

                case OFF:
                default:
                    break;
                }

                item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            // ringtone set, check if we can
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted, set our ringtone
                this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            // notification sound set, make sure we have permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted, set our notification sound
                this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            // alarm sound, make sure we have permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted, set our alarm sound
                setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio460564_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(24 * 60 * 60 * 1000);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem); //$NON-NLS-1$
        }

        outState.putString("LastBad7Html", this.lastBadHtml); //$NON-NLS-1$
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo); //$NON-NLS-1$
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View view = this.trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    this.trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY); //$NON-NLS-1$
                }
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle); //$NON-NLS-1$
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum); //$NON-NLS-1$
        outState.putString("TrackInfoArtist", this.trackInfoArtist); //$NON-NLS-1$
        outState.putString("TrackInfoYear", this.trackInfoYear); //$NON-NLS-1$
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast); //$NON-NLS-1$
        outState.putString("TrackInfoDescription", this.trackInfoDescription); //$NON-NLS-1$

        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress); //$NON-NLS-1$
        outState.putBoolean("NeedRefreshAction", this.needRefresh); //$NON-NLS-1$
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable); //$NON-NLS-1$

        outState.putString("StatusText", this.statusText); //$NON-NLS-1$
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Both services bind under the same gate and are unbound together in onStop.
        if (!this.serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class); //$NON-NLS-1$
            // Binds with a START action; the connection callback, not this intent, delivers the
            // service.
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // Listens for the service's state, now-playing text, position, track change and error
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED"); //$NON-NLS-1$
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED"); //$NON-NLS-1$
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED"); //$NON-NLS-1$
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED"); //$NON-NLS-1$

            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR"); //$NON-NLS-1$

            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }


        if (this.setRingtoneReceiver == null) {
            // Listens for the ringtone service's success and error broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET"); //$NON-NLS-1$
            intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR"); //$NON-NLS-1$

            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }


        if (this.playlistManagerReceiver == null) {
            // Listens for the manager's loaded, not loaded, saved, expanded and error broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$

            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        this.updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio460564_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || bindRequested) {
            this.unbindService(this.serviceConnection);
            unbindService(cacheServiceConnection);
            this.serviceBound = false;
            bindRequested = false;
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

        // Clearing the views makes later calls look them up again; clearing seekBar also ends the
        // progress loop at its next tick.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * From API 23 the system decides whether settings are writable; on older versions it is taken
     * as allowed.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A text colour of -1 is resolved from the toolbar theme when the attribute exists;
     * indicatorColor becomes the theme's secondary colour, defaulting to the text colour. Playback
     * buttons and time labels take textColor, and the shuffle and repeat indicators take
     * indicatorColor.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int attrTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrTheme != 0) {
                Context textResId = ThemeUtils.getThemedContext(this, attrTheme);
                textColor = ThemeUtils.getTextColor(textResId);
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        this.indicatorColor = this.textColor;
        int attrTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrTheme != 0) {
            Context resId = ThemeUtils.getThemedContext(this, attrTheme);
            this.indicatorColor = ThemeUtils.getSecondaryColor(resId, this.textColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    /**
     * Looks the seek bar up again each call; with the service on this playlist it syncs the bar,
     * times and title, otherwise it resets everything to zero and shows no_track.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when its view is not cached, there is no status,
                    // or the status is no_track, so other text already shown is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00"; //$NON-NLS-1$
                    }
                    this.setCurrentTime(timeText);

                    position = this.audioService.getDuration();
                    this.setTotalTime(position != -1 ? TimeFormatter.format(position) : "0:00"); //$NON-NLS-1$
                    // Starts the once-a-second progress loop while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this playlist; the time
                // label follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser) {
                            if (Audio460564.this.audioService != null) {
                                if (Audio460564.this.isPlayingThisPlaylist()) {
                                    Audio460564.this.audioService.seekTo(position);
                                }
                                Audio460564.this.setCurrentTime(TimeFormatter.format(position));
                            }
                        }
                    }
                });

                this.updatePlayPause(this.audioService.isPlaying());
            } else {
                // Not on this playlist: the bar is disabled, times show 0:00, the blink stops and
                // the rows redraw to drop any playing marker.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPause(false);
                this.setCurrentTime("0:00"); //$NON-NLS-1$
                this.setTotalTime("0:00"); //$NON-NLS-1$
                this.setTrackTitle(this.getString(R.string.no_track));
                this.showStatusText();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True whenever the bound service holds the same playlist, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * A null URL counts as not different, so no stream fetch starts for it.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Maps the cache file name to a path through the cache service and checks that the file
     * exists; empty names and an unbound service count as not cached.
     */
    private boolean hasCachedFile(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    // Hands the given playlist to the audio service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(this.currentPlaylist)) {
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }

                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist copies the player state before the service receives it.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * The manager replies by broadcast: PLAYLIST_LOADED when a file no older than timeLimit ms was
     * read, PLAYLIST_NOT_LOADED otherwise, which starts an expansion.
     */
    private void loadPlaylist(long timeLimit) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.action.LOAD", null, this, Audio460564_PlaylistManager.class); //$NON-NLS-1$
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460564_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimit); //$NON-NLS-1$
        this.startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.action.SAVE", null, this, Audio460564_PlaylistManager.class); //$NON-NLS-1$
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460564_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
        // The playlist is handed over through the manager's static slot before the service starts,
        // since the intent carries only the file name.
        Audio460564_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * Stops blinking and leaves the current time visible.
     */
    private void showStatusText() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share line. Title "Song" with album "A" and artist "B" gives "Song (A, B)";
     * artist "B" alone gives "Song (B)"; remote items add a space and the URI. Without a title the
     * URI is used alone, and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String value = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " ("; //$NON-NLS-1$
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist; //$NON-NLS-1$
                        }
                        if (hasYear) {
                            title += ", " + year; //$NON-NLS-1$
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year; //$NON-NLS-1$
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")"; //$NON-NLS-1$
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " "; //$NON-NLS-1$
                    }
                    title += audioItem.uri;
                }

                value = title;
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    value = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, value);
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, while getPreferences holds the
     * list position; the two do not share keys.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode value = null;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            String valueName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()); //$NON-NLS-1$
            // A stored name outside the enum makes valueOf throw IllegalArgumentException.
            value = Playlist.RepeatMode.valueOf(valueName);
        }

        return value;
    }

    /**
     * Applies the mode to the service, the playlist and the icon, stores it, then shows the toast
     * only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name()); //$NON-NLS-1$
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in textColor, and
     * ALL_TRACKS the repeat icon; any other value is treated as OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int resId;
            switch (repeatMode) {
                default:
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    resId = this.indicatorColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    resId = this.textColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    resId = this.textColor;
                    break;
            }

            imageView.setColorFilter(resId, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode value = null;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            String valueName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()); //$NON-NLS-1$
            value = Playlist.ShuffleMode.valueOf(valueName);
        }

        return value;
    }

    /**
     * A shuffle on this playlist reshuffles it; the service's list is reshuffled only when its
     * order differs from ours, so when both are the same instance it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.currentPlaylist == null || !serviceList.hasSameOrder(this.currentPlaylist)) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name()); //$NON-NLS-1$
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * SEQUENTIAL resets the icon and tints it indicatorColor; SHUFFLE keeps the icon and tints it
     * textColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int resId;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SHUFFLE:
                    resId = this.textColor;
                    break;
            }

            button.setColorFilter(resId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Scrolls to the saved first row, 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0); //$NON-NLS-1$

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION, meaning no row is fully visible (as with an empty list), is stored as
            // 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex); //$NON-NLS-1$
                    if (this.currentPlaylist != null) {
                        // The player state and current track are stored with the list position
                        // whenever a playlist exists.
                        editor.putString("playerState", this.currentPlaylist.playerState.name()); //$NON-NLS-1$
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex()); //$NON-NLS-1$
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll. With
     * the service bound, it handles autoplay as onServiceConnected does: play when stopped, or
     * paused on another playlist.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            // Not there yet
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio460564));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }

        this.restoreListPosition();

        if (this.currentPlaylist != null) {
            if (this.audioService != null) {
                boolean isSame;
                if (this.autoPlayTrack >= 0) {
                    isSame = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean serviceIsStopped = this.audioService.isStopped();
                    boolean serviceIsPaused = this.audioService.isPaused();
                    if (serviceIsStopped || serviceIsPaused && !isSame) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if (this.startFromBeginning) {
                    isSame = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean serviceIsStopped = this.audioService.isStopped();
                    boolean serviceIsPaused = this.audioService.isPaused();
                    if (serviceIsStopped || serviceIsPaused && !isSame) {
                        this.playTrack(0);
                    }
                } else {
                    // With neither autoplay nor a start-from-beginning request, the flags are left
                    // as they are.
                    return;
                }

                this.startFromBeginning = false;
            }
        }
    }

    /**
     * Caches the view on first use; later calls reuse it until onStop does not clear it.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);

        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);

        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so it can be restored later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);

        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Sets the local index, then plays only when the adapter has an item there and the service is
     * bound; the track title reference is cleared so updateControls looks it up and writes the new
     * title.
     */
    private void playTrack(int trackIndex) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex); //$NON-NLS-1$

            this.startService(intent);

            // Clears the track name, so it'll be re-drawn
            this.trackTitleView = null;
            // If the connection is not up yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the controls.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * The pause button shows only while the service plays this playlist; in every other case the
     * play button shows.
     */
    private void updatePlayPause(boolean playing) {
        boolean show = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);

        }

        if (this.playButton != null ) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);

        }

        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the pending fetch, then on the handler's thread swaps the progress dialog for dialog
     * 2 with fresh fields and scroll offset 0.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio460564.this.removeDialog(3);
                    Audio460564.this.showTrackInfo(audioItem, metadata);
                    Audio460564.this.trackInfoScrollY = 0;
                    Audio460564.this.showingTrackInfo = true;
                    Audio460564.this.showDialog(2);

                    Audio460564.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Reuses one toast created with empty text; null or empty messages show nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showAlertDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Records the pending request. Without permission, it shows a rationale dialog or asks
     * directly, using the sound type as request code so onRequestPermissionsResult can finish;
     * with permission, it sets the sound now and clears the pending pair.
     */
    private void requestStoragePermission(final int permissionId, final int trackIndex) {
        this.pendingPermissionType = permissionId;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) { //$NON-NLS-1$
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) { //$NON-NLS-1$
                this.showAlertDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancelled
                                Audio460564.this.pendingPermissionType = -1;
                                Audio460564.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission again
                                ActivityCompat.requestPermissions(Audio460564.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, //$NON-NLS-1$
                                        Audio460564.this.pendingPermissionType);
                                break;
                            default:
                                Audio460564.this.pendingPermissionType = -1;
                                Audio460564.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio460564.this.pendingPermissionType = -1;
                        Audio460564.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request permission to save the file to external storage
                ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" } , permissionId); //$NON-NLS-1$
            }
        } else {
            // We have permission to save the file here
            int type;
            switch (permissionId) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    this.setAsSound(trackIndex, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    this.setAsSound(trackIndex, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    this.setAsSound(trackIndex, type);
                    break;
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;

        }
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, handled in
     * onActivityResult; negative and cancel drop the pending request.
     */
    private void requestWriteSettingsPermission(final int permissionId, final int itemId) {
        this.pendingPermissionType = permissionId;
        this.pendingTrackIndex = itemId;

        this.showAlertDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // Out of luck
                    Audio460564.this.pendingPermissionType = -1;
                    Audio460564.this.pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    // Open the system screen to grant the permission
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919")); //$NON-NLS-1$
                    Audio460564.this.startActivityForResult(intent, 50);
                    break;

                default:
                    Audio460564.this.pendingPermissionType = -1;
                    Audio460564.this.pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio460564.this.pendingPermissionType = -1;
                Audio460564.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(resId);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
     * phone for ringtones. Each failure shows its own toast; a pass hands the item, folder and
     * type to SetRingtoneService.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        // First make sure the external storage is setup
        if (isStorageMounted()) {
            if (this.currentPlaylist != null) {
                AudioItem audioItem = null;
                if (this.currentPlaylist.isValidIndex(itemIndex)) {
                    audioItem = this.currentPlaylist.getItem(itemIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Wi-Fi device, don't allow ring tone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem); //$NON-NLS-1$
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder); //$NON-NLS-1$
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType); //$NON-NLS-1$
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With metadata, the title gains two line breaks and the song title when one exists, and a
     * status block lists online or offline, listeners, peak, maximum and bitrate. Without it only
     * the item title is used. Artist, album and year are cleared, so those sections stay hidden.
     */
    private void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcastString;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$

            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;

            StringBuffer sb = new StringBuffer();
            // A non-zero status reads as online, zero as offline.
            int resId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            sb.append(this.getString(resId)).append(lineSeparator)
                     .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                     .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                     .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                     .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));

            shoutcastString = sb.toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastString = ""; //$NON-NLS-1$
        }

        this.trackInfoShoutcast = shoutcastString;
        this.trackInfoArtist = ""; //$NON-NLS-1$
        this.trackInfoAlbum = ""; //$NON-NLS-1$
        this.trackInfoYear = ""; //$NON-NLS-1$
        this.trackInfoDescription = audioItem.description;
    }

    // Handles broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio460564.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) { //$NON-NLS-1$
                String trackState = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE"); //$NON-NLS-1$
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name IllegalArgumentException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(trackState);

                switch (playbackState) {
                    // Preparing shows the pause button and resets progress before playback starts.
                    case Preparing:
                        if (Audio460564.this.audioService != null) {
                            Audio460564.this.setTrackTitle(Audio460564.this.audioService.getNowPlayingText());
                        }
                        Audio460564.this.updatePlayPause(true);
                        Audio460564.this.showStatusText();

                        if (Audio460564.this.seekBar != null) {
                            Audio460564.this.seekBar.setProgress(0);
                        }

                        Audio460564.this.setCurrentTime("0:00"); //$NON-NLS-1$
                        break;

                    // Stopped resets progress and clears the title, unless it already shows
                    // no_track.
                    case Stopped:
                        if (Audio460564.this.seekBar == null) {
                            Audio460564.this.seekBar = (SeekBar) Audio460564.this.findViewById(R.id.seekbar);
                        }

                        if (Audio460564.this.seekBar != null) {
                            Audio460564.this.seekBar.setProgress(0);

                        }

                        Audio460564.this.setCurrentTime("0:00"); //$NON-NLS-1$
                        Audio460564.this.updatePlayPause(false);
                        Audio460564.this.showStatusText();
                        if (Audio460564.this.statusText != null && !Audio460564.this.statusText.equals(Audio460564.this.getString(R.string.no_track))) {
                            Audio460564.this.setTrackTitle(""); //$NON-NLS-1$
                        }

                        break;

                    case Playing:
                        // A full refresh syncs the bar and restarts the progress loop.
                        Audio460564.this.updateControls();
                        Audio460564.this.updatePlayPause(true);
                        Audio460564.this.showStatusText();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the time blinking.
                        Audio460564.this.updatePlayPause(false);
                        if (Audio460564.this.blinkTimer != null) {
                            Audio460564.this.blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their state markers follow.
                RecyclerView.Adapter adapter = Audio460564.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) { //$NON-NLS-1$
                if (Audio460564.this.seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0); //$NON-NLS-1$
                    Audio460564.this.seekBar.setProgress(position);
                    Audio460564.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { //$NON-NLS-1$
                // Empty text becomes no_track; while the service is stopped, other text is
                // replaced by an empty title unless no_track is showing.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio460564.this.getString(R.string.no_track);
                } else if (Audio460564.this.audioService != null) {
                    if (Audio460564.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio460564.this.statusText != null && !Audio460564.this.statusText.equals(Audio460564.this.getString(R.string.no_track))) {
                            nowPlayingText = ""; //$NON-NLS-1$
                        }
                    }
                }
                Audio460564.this.setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) { //$NON-NLS-1$
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
                String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE"); //$NON-NLS-1$
                // A service error message replaces the track title.
                if (message != null) {
                    Audio460564.this.setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) { //$NON-NLS-1$
            } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) { //$NON-NLS-1$
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handles playlist loading and expanding results
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { //$NON-NLS-1$
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old playlist.
                boolean keepService = true;
                if (Audio460564.this.audioService != null) {
                    Playlist serviceList = Audio460564.this.audioService.getPlaylist();
                    if (serviceList != null && !serviceList.isSamePlaylist(Audio460564.this.currentPlaylist)) {
                        keepService = false;
                    }
                } else {
                    keepService = false;
                }

                Playlist.RepeatMode repeatMode = Audio460564.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio460564.this.getShuffleMode();

                // The new playlist comes from the manager's static slot and takes the stored
                // shuffle and repeat modes.
                Playlist playlist = Audio460564_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio460564.this.currentPlaylist = playlist;
                    Audio460564.this.currentPlaylist.repeatMode = repeatMode;
                    Audio460564.this.currentPlaylist.shuffleMode = shuffleMode;

                    Audio460564.this.syncServicePlaylist(Audio460564.this.currentPlaylist);
                    Audio460564.this.refreshList();
                    Audio460564.this.updateShuffleIcon(Audio460564.this.getShuffleMode());
                    Audio460564.this.updateRepeatIcon(Audio460564.this.getRepeatMode());
                    // Writes the loaded playlist back through the manager, then refreshes the
                    // controls and resumes the pause blink if needed.
                    Audio460564.this.savePlaylistFile();
                    if (keepService) {
                        Audio460564.this.audioService.setPlaylist(Audio460564.this.currentPlaylist);
                        Audio460564.this.audioService.startPosition = 0;
                    }

                    Audio460564.this.updateControls();
                    if (Audio460564.this.audioService != null && Audio460564.this.isPlayingThisPlaylist() && Audio460564.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio460564.this.blinkTimer != null) {
                            Audio460564.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { //$NON-NLS-1$
                Audio460564.this.expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { //$NON-NLS-1$
                boolean keepService = true;
                if (Audio460564.this.audioService != null) {
                    Playlist serviceList = Audio460564.this.audioService.getPlaylist();
                    if (serviceList != null && !serviceList.isSamePlaylist(Audio460564.this.currentPlaylist)) {
                        keepService = false;
                    }
                } else {
                    keepService = false;
                }

                Playlist.RepeatMode repeatMode = Audio460564.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio460564.this.getShuffleMode();

                Playlist playlist = Audio460564_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio460564.this.currentPlaylist = playlist;

                    Audio460564.this.currentPlaylist.repeatMode = repeatMode;
                    Audio460564.this.currentPlaylist.shuffleMode = shuffleMode;

                    // The same adoption steps as a load, without the save and control refresh; the
                    // spinner stops whether or not a playlist arrived.
                    Audio460564.this.syncServicePlaylist(Audio460564.this.currentPlaylist);
                    Audio460564.this.refreshList();
                    Audio460564.this.updateShuffleIcon(Audio460564.this.getShuffleMode());
                    Audio460564.this.updateRepeatIcon(Audio460564.this.getRepeatMode());
                    if (keepService) {
                        Audio460564.this.audioService.setPlaylist(Audio460564.this.currentPlaylist);
                        Audio460564.this.audioService.startPosition = 0;
                    }
                }

                Audio460564.this.stopRefreshing();
            } else if ("com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { //$NON-NLS-1$
            } else if ("com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
                String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS"); //$NON-NLS-1$
                if (statusName != null) {
                    // Only ERROR_EXPANDING has a handler; other statuses are ignored, and an
                    // unknown name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        Audio460564.this.stopRefreshing();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's name, source, modes and
     * owner, and passes the resource array ids so the manager fills the tracks and saves the file
     * after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio460564_PlaylistManager.class); //$NON-NLS-1$

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = DEFAULT_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio460564_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460564_track_files); //$NON-NLS-1$
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460564_track_titles); //$NON-NLS-1$
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460564_track_descriptions); //$NON-NLS-1$
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460564_track_types); //$NON-NLS-1$
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460564_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); //$NON-NLS-1$

        this.startService(intent);
        // The spinner runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error.
        this.startRefreshing();
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        Audio460564 activity;

        public CacheSyncTask(Audio460564 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (this.activity.currentPlaylist != null && this.activity.audioCacheService != null) {
                // Both settings are read once per run, so changes during a run take effect on the
                // next one.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isPlayingThisPlaylist = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item is compared instead,
                    // so no row counts as current.
                    AudioItem audioItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = this.activity.currentPlaylist.size();
                    // The loop checks isCancelled each pass, so a cancel in onStop ends it at the
                    // next item.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentItem = item.isSameAs(audioItem);
                            if (this.activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // An item marked downloaded loses the mark when caching is off
                                    // or its file is gone.
                                    if (!(cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that can be downloaded are
                                // queued again on the cache service.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !currentItem)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // PAUSED while paused, and is left as is otherwise.
                            if (isPlayingThisPlaylist && currentItem) {
                                CacheItem.CacheState state;
                                if (this.activity.audioService.isPlaying()) {
                                    state = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded marks are reconciled, by the
                    // same rules as above.
                    int size = this.activity.currentPlaylist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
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
            } else if (this.activity.currentPlaylist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
