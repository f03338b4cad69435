/*
 * Shows one audio playlist, sends playback commands to a bound AudioService and download work to a
 * bound AudioCacheService. onCreate either builds the playlist at once from resource arrays or
 * asks Audio460628_PlaylistManager to load or expand it; the manager replies through local
 * broadcasts that PlaylistManagerReceiver turns into the live playlist. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them in turn.
 * Commands leave as started service intents, and state comes back through AudioServiceReceiver to
 * drive the seek bar, time labels, title and play/pause buttons. Shuffle and repeat modes are
 * persisted in SharedPreferences and mirrored onto both the local and the service playlist.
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
 * Acts as the click listener for the control buttons and as both adapter callbacks;
 * refreshPlaylistView passes this activity to PlaylistAdapter for all three roles.
 */
public class Audio460628 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Obtained from the binder in onServiceConnected and cleared in onDestroy, so it is null
     * before binding completes and after teardown; nearly every use checks it first.
     */
    private AudioService audioService;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares the same gate; shouldShowAds asks it with
     * the key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    /**
     * Last non-default toolbar color given to applyColors, painted onto the music_controls
     * container.
     */
    private int controlsBackgroundColor;

    /**
     * Set when the cache connection is made and cleared on disconnect, independently of
     * serviceBound.
     */
    private boolean cacheBound;
    /**
     * Reference to the cache service; when it is null, the cache actions fall back to starting
     * AudioCacheService with an explicit action intent.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created afresh on every cache-service connection and cancelled in onStop so it does not
     * outlive the bound services.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the track-info dialog layout; inflated when dialog 2 is created and searched by
     * onPrepareDialog and onSaveInstanceState for its child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog; reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The track info fields hold the text shown in dialog 2; the metadata callbacks fill them, and
     * onSaveInstanceState and onCreate carry them across recreation under the TrackInfo keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Track whose info is being fetched: set by context group 6 before showDialog(3), read by
     * onPrepareDialog, and cleared when the fetch ends or is cancelled; it is saved as a
     * parcelable so a fetch survives recreation.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with a live stream's uri in isDifferentFromLastBad; an equal uri skips the network
     * fetch and shows empty metadata. It is volatile and round-trips through the LastBad7Html
     * state key.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the resource arrays need the manager service; it
     * decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set with no autoPlayTrack, onServiceConnected or refreshPlaylistView plays track 0 and
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, or null while no menu exists or when the menu removed it because
     * refreshNeeded was false.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner start that arrived before refreshItem existed; onCreateOptionsMenu honours
     * it, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh action; only expandable playlists need it.
     */
    private boolean refreshNeeded;

    /**
     * True while dialog 2 should be shown; it is cleared by the dialog's OK and cancel, and it is
     * saved so the dialog content is rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. onServiceConnected may swap it for the service's own
     * instance, and the manager broadcasts may swap it for a freshly loaded one.
     */
    private Playlist playlist;
    private PlaylistLoader infoCache;

    private SeekBar seekBar;
    /**
     * Theme id read once in onCreate (-1 means not read yet) and passed to AppTheme.getAppName to
     * build the fallback share text.
     */
    int fallbackIndex = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String currentTitle;
    /**
     * Context group (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, with
     * pendingTrackIndex as its track; -1 in either means nothing is pending, and both are reset
     * after every result or refusal.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a quick run of toggles replaces the message text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    // Theme-related color variables
    private int activeColor = 0xDFFFFFFF;
    /**
     * activeColor tints lit controls and inactiveColor tints indicators that are off; both keep
     * these defaults until applyThemeColors resolves theme colors.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * bindRequested becomes true as soon as bindService is called and serviceBound only once the
     * connection arrives; onStart checks both to avoid binding twice, and onStop unbinds if either
     * is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Context menu capability flags
    private boolean ringtoneEnabled = true;
    /**
     * The capability flags gate both which context menu entries are added and whether their
     * selection is acted on.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown on the toolbar or removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * Visibility to apply on the next blink tick; flipped after each one.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so metadata callbacks
     * that may run elsewhere post their dialog and field updates through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display at creation time, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; it is consumed once both the
     * service and the playlist exist, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding that onStart and playTrack request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder wraps a service reference whose get() may yield null, which is why
            // audioService is checked again below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls first so they reflect the service's state before any playlist
            // handover.
            updatePlaybackUi();

            // A service already paused on this playlist makes the current-time label blink as the
            // paused cue.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Hand our playlist to the service, or take over the service's one if it is the same playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // Update the adapter to use the new playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The requested track is played only if the service is stopped, or paused on
                // another playlist, so playback already running is not interrupted; the request is
                // cleared either way. For example, AutoPlayTrack=3 while the service plays another
                // list is dropped.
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

            // Indicators are refreshed last because the mode resolution can fall back to the
            // now-connected service.
            updateShuffleIndicator(resolvePlaylistOrder());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache binder uses the same wrapper type as the audio service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The service is switched to the shared cache file before the activity-named file is
            // merged in, so the sync task started next reads entries from the switched cache.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460628_cache.dat");
            // The activity field must be set before execute because doInBackground reads the
            // playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460628.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the cached playlist info together with the binding.
            infoCache = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; it is started when
     * playback pauses and stopped by showCurrentTimeView.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Set visibility to VISIBLE or INVISIBLE based on the current
                // value of blinkVisible
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label once and reposts itself every 1000 ms while the service
     * reports playing. The chain ends when playback stops, or when onStop nulls seekBar so the
     * next tick finds no seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position yet, so the label falls back
                // to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Keep going if we are playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * A toolbarColor of -1 leaves the controls background alone; the text color goes to
     * applyThemeColors, where -1 means read the color from the theme.
     */
    @Override
    protected void applyColors(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            controlsBackgroundColor = toolbarColor;

            LinearLayout controlsRoot = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsRoot != null) {
                controlsRoot.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    /**
     * Each entry's item id carries the track index and its group id chooses the action, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Invalid
     * indexes produce an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                // The track-info entry is offered only when the item exists; otherwise a generic
                // header is shown.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // A ringtone can be offered only on devices with telephony; see isPhoneCapable.
                if (ringtoneEnabled && isPhoneCapable()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions, such as a no-position value from the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        buildEventName();
        getString(R.string.Audio460628_activity_title);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio460628_activity_title);
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out; for example, title "Song",
     * no artist, album "A" and year "1999" give "Song (A, 1999)". Remote tracks get their uri
     * appended after a space, and a track without a title is described by its uri alone. The
     * result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String descriptor = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty; a bare title stays as is.
                if (hasArtist || hasAlbum || hasYear) {
                    descriptor = title + " (";
                    if (hasArtist) {
                        descriptor += artist;
                        if (hasAlbum) {
                            descriptor += ", " + album;
                        }
                        if (hasYear) {
                            descriptor += ", " + year;
                        }
                    } else if (hasAlbum) {
                        descriptor += album;
                        if (hasYear) {
                            descriptor += ", " + year;
                        }
                    } else if (hasYear) {
                        descriptor += year;
                    }
                    descriptor += ")";
                } else {
                    descriptor = title;
                }
                // Remote tracks expose their address so the shared text points to the stream.
                if (track.isRemote()) {
                    if (descriptor.length() > 0) {
                        descriptor += " ";
                    }
                    descriptor += track.uri;
                }
            } else {
                // With no title, the uri is the only usable description; an empty uri leaves the
                // descriptor empty.
                String fileName = track.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    descriptor = track.uri;
                } // end if
            }
        } // end if
        return getString(R.string.listening_to, descriptor);
    } // end describeTrack

    @Override
    protected boolean shouldShowAds() {
        // Ads are shown only when the shared static gate allows them.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void reloadAds() {
        // The base reload runs first, then the banner is loaded into this layout's own ad
        // container.
        super.reloadAds();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen started by requestSettingsPermission. If
        // writing is now allowed, the stored request moves on to the storage-permission step;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set, since a refused dialog has already reset
                // them to -1.
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    requestStorageThenSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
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
     * Dispatches the control buttons by view id; prev and next move only the local selection when
     * the service is not on this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the current playlist to the service and starts at the playlist's
                    // current index, or 0 when there is no playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);

                    buildEventName();
                    getString(R.string.Audio460628_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go through the service;
                // otherwise only the local selection moves and the list is redrawn so the
                // highlight follows.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffled order and shows a toast naming the new
                // state.
                Playlist.ShuffleMode order = resolvePlaylistOrder();
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = resolveRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    } // end onClick

    /**
     * The item id is the track index and the group id selects the action: 1 to 4 are the sound and
     * share entries, 11 to 13 cache downloads, 14 to 19 playback and cache resets, and 6 track
     * info. Any other group, or an id of -1, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1: // Ringtone
                        if (ringtoneEnabled) {
                            // Setting a system sound first needs write-settings access; without it
                            // the user is sent to the settings screen and the flow resumes in
                            // onActivityResult.
                            if (canWriteSettings()) {
                                requestStorageThenSet(1, id);
                            } else {
                                requestSettingsPermission(1, id);
                            }
                        }
                        break;
                    case 2: // Notification
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStorageThenSet(2, id);
                            } else {
                                requestSettingsPermission(2, id);
                            }
                        }
                        break;
                    case 3: // Alarm
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStorageThenSet(3, id);
                            } else {
                                requestSettingsPermission(3, id);
                            }
                        }
                        break;
                    case 4: // Share
                        // Shares the selected track's description as plain text, or the app name
                        // when the description is empty.
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(id);
                                if (track != null) {
                                    String descriptor = describeTrack(track);
                                    // The app name from the theme is used when the description is
                                    // empty.
                                    if (descriptor.length() == 0) {
                                        String activityTitle = AppTheme.getAppName(this, fallbackIndex);
                                        descriptor = getString(R.string.listening_to, activityTitle);
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, descriptor);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download then play: builds a PLAY intent for AudioService carrying
                            // the track index, playlist id, manager prefix, optional title and a
                            // nested PendingIntent that reloads the saved playlist JSON, then
                            // wraps it as a PendingIntent for the download. Live streams are
                            // skipped because they cannot be downloaded.
                            case 11: // Download and play
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(id);
                                    if ((track != null) && track.isDownloadable()) {
                                        if (!track.type.isLiveStream()) {
                                            // A fresh request code keeps this PendingIntent from
                                            // being matched to, and reusing, an earlier one with
                                            // an equal intent.
                                            int requestCode = IdGenerator.next();
                                            Playlist currentPlaylist = playlist;
                                            String trackTitle = track.title;
                                            Intent autoPlayIntent = new Intent(
                                                    "com.mivorio.dev717264.app887919.audio.action.PLAY", null, this,
                                                    AudioService.class);
                                            autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                                                    id);
                                            autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
                                                    0);
                                            if (currentPlaylist != null) {
                                                autoPlayIntent.putExtra(
                                                        "com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            autoPlayIntent.putExtra(
                                                    "com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio460628_PlaylistManager.getPackagePrefix());
                                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                                autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE",
                                                        trackTitle);
                                            }
                                            // Intent that reloads the saved playlist
                                            Intent loadIntent = Audio460628_PlaylistManager.createLoadIntent(
                                                this, "Audio460628_playlist.json");
                                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                                this, IdGenerator.next(), loadIntent, 0);
                                            autoPlayIntent.putExtra(
                                                    "com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                                    loadPendingIntent);
                                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                                    autoPlayIntent, 0);

                                            if (pendingIntent != null) {
                                                // With the cache bound the download is requested
                                                // directly; otherwise the same uri and autoplay
                                                // PendingIntent travel in a DOWNLOAD intent that
                                                // starts AudioCacheService.
                                                if (cacheService != null) {
                                                    cacheService.download(track.uri, false, true, pendingIntent);
                                                } else {
                                                    Intent downloadIntent = new Intent(
                                                        "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                    downloadIntent.putExtra(
                                                            "com.mivorio.dev717264.app887919.extra.FROM_URI",
                                                        track.uri);
                                                    downloadIntent.putExtra(
                                                            "com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                                    downloadIntent.putExtra(
                                                            "com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
                                                        pendingIntent);
                                                    startService(downloadIntent);
                                                } // end if

                                                buildEventName();
                                                getString(R.string.Audio460628_activity_title);
                                            } else {
                                                Toast.makeText(this,
                                                    R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            } // end if
                                        } // end if
                                    } // end if
                                } // end if
                                break;
                            // Queues a cache download without autoplay, through the bound service
                            // or a DOWNLOAD intent with AUTOPLAY false.
                            case 12: // Download to Cache
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(id);
                                    if ((track != null) && track.isDownloadable()) {
                                        if (!track.type.isLiveStream()) {
                                            if (cacheService != null) {
                                                cacheService.queueDownload(track.uri);
                                            } else {
                                                Intent downloadIntent = new Intent(
                                                    "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra(
                                                        "com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
                                                downloadIntent.putExtra(
                                                        "com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                                startService(downloadIntent);
                                            }
                                        } // end if
                                    } // end if
                                } // end if
                                break;
                            // Cancelling needs the bound cache service; without it the selection
                            // does nothing.
                            case 13:
                                if ((playlist != null) && (cacheService != null)) {
                                    AudioItem track = playlist.getItem(id);
                                    if (track != null) {
                                        cacheService.cancelDownload(track.uri);
                                    } // end if
                                } // end if
                                break;
                            default:
                                switch (groupId) {
                                    // Groups 14 and 15 both start playback of the chosen track.
                                    case 14:
                                    case 15: // Play
                                        playTrack(id);

                                        buildEventName();
                                        getString(R.string.Audio460628_activity_title);
                                        break;
                                    // Pause and stop act only when the service holds this playlist
                                    // and the chosen track is its current one, so they cannot
                                    // affect other playback.
                                    case 16: // Pause
                                        if ((audioService != null) && (playlist != null)
                                                && (playlist.isSamePlaylist(audioService.getPlaylist())
                                                && playlist.isCurrentIndex(id))) {
                                            audioService.startPosition = 0;
                                            audioService.setAutoPlay(false);

                                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                                    audioService.getClass());
                                            this.startService(pauseIntent);
                                        }
                                        break;
                                    case 17: // Stop
                                        if ((audioService != null) && (playlist != null)
                                                && (playlist.isSamePlaylist(audioService.getPlaylist())
                                                && playlist.isCurrentIndex(id))) {
                                            audioService.startPosition = 0;
                                            audioService.setAutoPlay(false);

                                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                    audioService.getClass());
                                            startService(stopIntent);
                                        }
                                        break;
                                    // Reset position: for the track the service is on, it seeks to
                                    // 0 and zeroes the cached size; for any other track it zeroes
                                    // the cached size only, which needs the bound cache. The list
                                    // is redrawn only if something was reset.
                                    case 18: { // Reset position
                                        boolean reset = false;
                                        if ((audioService != null) && (playlist != null)) {
                                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                                    && playlist.isCurrentIndex(id)) {
                                                audioService.startPosition = 0;
                                                audioService.setAutoPlay(false);

                                                audioService.seekTo(0);
                                                if (cacheService != null) {
                                                    cacheService.setItemSize(playlist.getUri(id), 0);
                                                }
                                                reset = true;
                                            } else if (cacheService != null) {
                                                cacheService.setItemSize(playlist.getUri(id), 0);
                                                reset = true;
                                            } // end if
                                            if (reset) {
                                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                                if (adapter != null) {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                        }
                                        break;
                                    // Deletes the track's cached file, through the bound cache
                                    // service or a DELETE intent when it is not bound.
                                    case 19: { // Delete
                                            if (playlist != null) {
                                                AudioItem track = playlist.getItem(id);
                                                if (track != null) {
                                                    if (cacheService == null) {
                                                        Intent deleteIntent = new Intent(
                                                            "com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                                            null, getApplicationContext(), AudioCacheService.class);
                                                        deleteIntent.putExtra(
                                                                "com.mivorio.dev717264.app887919.extra.FROM_URI",
                                                            track.uri);
                                                        startService(deleteIntent);
                                                    } else {
                                                        cacheService.deleteCache(track.uri);
                                                    } // end if
                                                } // end if
                                            } // end if
                                        }
                                        break;
                                    default:
                                        handled = super.onContextItemSelected(item);
                                }
                        }
                }
            } else {
                // Group 6: remembers the track and opens progress dialog 3; onPrepareDialog starts
                // the metadata fetch for pendingTrack.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    } // end onContextItemSelected

    /**
     * The order here matters: the controls stub is inflated before the buttons are looked up, and
     * the recycler is set up before any playlist is shown in it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460628_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            // If inflation returns no view, the stub is hidden so it takes no space.
            if (inflated == null) {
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code calls recyclerView.getAdapter without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackIndex == -1) {
            fallbackIndex = AppTheme.getThemeId(this);
        }

        boolean restorePlaylist = false;
        // After recreation the info dialog state, the title and the menu flags are restored; a
        // pending info fetch or an open info dialog also marks the playlist as restored.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restorePlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restorePlaylist = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTitle = savedInstanceState.getString("StatusText");
            // The title is reapplied at once so the label is not blank until the service reports
            // again.
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // end if

        Intent activityIntent = getIntent();
        // The AutoPlayTrack extra is read only on first creation, so a rotation does not replay
        // the track.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        } // end if

        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent; the pending
        // broadcast will deliver the playlist.
        boolean expanding = Audio460628_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio460628_track_types, R.array.Audio460628_track_files);

            // Tracks that need no expansion are built synchronously from the resource arrays and
            // shown at once.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460628/playlist_70";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio460628_track_files,
                    R.array.Audio460628_track_titles, R.array.Audio460628_track_descriptions,
                    R.array.Audio460628_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = resolvePlaylistOrder();
                resourceExpander.repeatMode = resolveRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            } else {
                // A fresh launch passes a maximum age of 86,400,000 ms (24 hours) for the saved
                // playlist file; a restore with an open info dialog or a pending fetch passes 0.
                boolean firstTime = !showingTrackInfo && !restorePlaylist;
                refreshNeeded = true;
                long maxAge = firstTime ? 86400000L : 0L;
                requestPlaylistLoad(maxAge);
            }
        } else {
            // On a fresh launch expandability is computed here; after a restore the saved flags
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460628_track_types, R.array.Audio460628_track_files);
                refreshNeeded = playlistExpandable;
            } // end if
            if (Audio460628_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        } // end if

        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    } // end onCreate

    /**
     * Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while it
     * loads; either way of closing dialog 2 clears showingTrackInfo so it is not rebuilt after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
                }
                break;
            case 3: {
                // Cancelling the progress dialog cancels any running task, forgets the pending
                // track, and removes the dialog so the next info request builds a new one.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    } // end onCreateDialog

    /**
     * The share action is pinned to the toolbar with an icon or removed, depending on
     * shareMenuVisible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem1 = menu.findItem(R.id.share);
            if (menuItem1 != null) {
                menuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem1 != null) {
                    menuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem1.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept so the spinner can expand it, and a spinner requested before the
        // menu existed is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    } // end onCreateOptionsMenu

    /**
     * Cancels the running metadata fetch and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        } // end if
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    } // end onDestroy

    /**
     * handled starts true; cases that set it false fall through to the base class. The shuffle
     * items change the order and still pass the item on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode order;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before the playlist is rebuilt by expansion.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                buildEventName();
                getString(R.string.Audio460628_activity_title);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Prefers the service's now-playing text while it is prepared, dropping the no_track
            // placeholder and appending a remote item's uri; otherwise it describes the playlist's
            // current item, and finally falls back to the app name.
            case R.id.share: {
                String trackDescriptor = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        trackDescriptor = getString(R.string.listening_to, title);
                    }
                    AudioItem currentPlaying = audioService.getCurrentItem();
                    if ((currentPlaying != null) && currentPlaying.isRemote()) {
                        if (trackDescriptor.length() > 0) {
                            trackDescriptor += " ";
                        }
                        trackDescriptor += currentPlaying.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackDescriptor = describeTrack(playlist.getCurrentItem());
                }
                if (trackDescriptor.length() == 0) {
                    String activityTitle = AppTheme.getAppName(this, fallbackIndex);
                    trackDescriptor = getString(R.string.listening_to, activityTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescriptor);
                startActivity(shareIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                order = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistOrder(order, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                order = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistOrder(order, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        } // end switch
        // Items not consumed here are passed to the base class.
        return handled ? handled : super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the list position and current track ready for the next
        // restoreScrollPosition.
        saveScrollPosition();
        retained = false;
    } // end onPause

    /**
     * For dialog 2 it fills each info section and hides the heading, divider and text of any empty
     * section; for dialog 3 it starts the fetch that matches the track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Content is filled only while showingTrackInfo is true and the dialog view exists; a
            // title is always shown, falling back to track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = getString(R.string.track_has_no_title);
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        title = trackTitle;
                    } // end if
                    textView.setText(title);
                } // end if

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist == null) || (trackArtist.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } // end if

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum == null) || (trackAlbum.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } // end if

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear == null) || (trackYear.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } // end if

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast == null) || (trackShoutcast.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } // end if

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription == null) || (trackDescription.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; an earlier scrollTo would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } // end if
                } // end if
            } // end if
        } else if (id == 3) {
            // The track is copied into a final local so the callbacks keep it after pendingTrack
            // is cleared.
            final AudioItem trackToShow = pendingTrack;
            if (trackToShow != null) {
                // Live streams fetch stream metadata unless their uri matches lastBadHtml, in
                // which case empty metadata is shown at once.
                if (trackToShow.type.isLiveStream()) {
                    if (isDifferentFromLastBad(trackToShow.uri)) {
                        pendingTrack = trackToShow;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata trackInfo) {
                                showTrackInfo(trackToShow, trackInfo);
                            }
                        };
                        StreamInfoTask tagTask = new StreamInfoTask(callback);
                        metadataTask = tagTask;
                        tagTask.execute(new String[]{trackToShow.uri});
                    } else {
                        showTrackInfo(trackToShow, TrackMetadata.empty());
                    } // end if
                } else {
                    // File and remote tracks use a callback that fills title, artist, album and
                    // year and blanks the stream and description sections.
                    pendingTrack = trackToShow;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackMetadata trackInfo) {
                            metadataTask = null;
                            pendingTrack = null;

                            // The callback may run off the main thread, so dialog and field work
                            // is posted to the handler.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String title = trackToShow.title;
                                        String artist = "";
                                        String album = "";
                                        String year = "";
                                        // TrackMetadata.empty() is compared by identity, so only
                                        // that exact instance counts as no data.
                                        if ((trackInfo != null) && (trackInfo != TrackMetadata.empty())) {
                                            String songTitle = trackInfo.getSongTitle();
                                            if ((songTitle != null) && (songTitle.length() > 0)) {
                                                title = songTitle;
                                            } // end if
                                            artist = trackInfo.artist;
                                            album = trackInfo.album;
                                            year = trackInfo.year;
                                        } // end if
                                        trackTitle = title;
                                        trackArtist = artist;
                                        trackAlbum = album;
                                        trackYear = year;
                                        trackShoutcast = "";
                                        trackDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            } // end if
                        } // end onComplete
                    };
                    // Asset tracks are opened relative to the playlist folder, or the fixed
                    // default folder when there is no playlist; for example, folder "f" and uri
                    // "a.mp3" open "f/a.mp3".
                    if (trackToShow.isAsset()) {
                        AssetInfoTask tagTask = new AssetInfoTask(callback);
                        metadataTask = tagTask;
                        try {
                            String fileName = trackToShow.uri;
                            String folder = playlist != null ? playlist.folder : "Audio460628/playlist_70";
                            if ((folder != null) && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            tagTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackTitle = trackToShow.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = trackToShow.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            } // end if
                        } // end try
                    } else {
                        // Any other track is read from its uri by a remote tag task.
                        RemoteInfoTask tagTask = new RemoteInfoTask(callback);
                        metadataTask = tagTask;
                        tagTask.execute(new String[]{trackToShow.uri});
                    } // end if
                } // end if
            } else {
                // With no pending track there is nothing to fetch, so the progress dialog is just
                // removed, posted rather than done inside prepare.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                } // end if
            } // end if
        } // end if
    } // end onPrepareDialog

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode order = resolvePlaylistOrder();
                int selectedId = (order == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = submenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                }
                item = submenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context group, so 1, 2 and 3 set ringtone, notification and alarm
     * (sound type 4) once storage access is granted. Pending values are cleared after any result,
     * including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        } // end switch
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    } // end onRequestPermissionsResult

    /**
     * Expandable playlists are refreshed on return: an EXPANDED manager status triggers a new
     * expansion, and SAVED reloads the file with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460628_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
                return;
            }
            return;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // end onRestoreInstanceState

    @Override
    public void onResume() {
        super.onResume();
    } // end onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the next teardown is a configuration change.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog's content and scroll, the menu flags and the status text that onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    } // end onSaveInstanceState

    /**
     * Binds both services together under one guard, and registers each receiver only if it is
     * null, since onStop unregisters and nulls them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this,
                        AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if needed; the result arrives later in
                // onServiceConnected.
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Resets the controls at once; they stay idle until the service connection calls this
        // again with a live service.
        updatePlaybackUi();
    } // end onStart

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds both services, unregisters the receivers and resets the views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean expanding = Audio460628_PlaylistManager.isSavingOrExpanding(this);
            if (!expanding) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound together because onStart binds them together.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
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

        // Nulling seekBar ends the progressUpdater chain on its next tick, and both views are
        // looked up again on the next start.
        titleView = null;
        seekBar = null;

        this.stopRefreshSpinner();
        showCurrentTimeView();
    } // end onStop

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expands the refresh action view when it exists; otherwise it records the request so
     * onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // No refresh item yet; start once the menu is created
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Collapses the refresh action view if present and drops any pending request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * With -1, the text color comes from the toolbar theme attribute; if that attribute is
     * missing, activeColor keeps its previous value. The inactive color is the theme's secondary
     * color, with activeColor as the fallback.
     */
    private void applyThemeColors(int textColor) {
        // Set active color first - needed for indicator colors
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        // Shuffle/repeat indicators use the theme's secondary text color when off
        inactiveColor = activeColor; // Default to active color
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Apply to play/pause buttons
        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply to text elements
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        // Apply to prev/next buttons
        ImageView prevImg = (ImageView) findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImg = (ImageView) findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply unlit color to shuffle/repeat indicators
        ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Before Android 6.0 (API 23) write-settings access is granted at install, so no runtime check
     * is needed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A named preferences file that holds the REPEAT_MODE and PLAYLIST_MODE keys, separate from
     * the getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because readSavedRepeatMode defaults to OFF, the playlist and
     * service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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
     * Same resolution as resolveRepeatMode: saved value first, defaulting to SEQUENTIAL, then the
     * playlist, then the service.
     */
    private Playlist.ShuffleMode resolvePlaylistOrder() {
        Playlist.ShuffleMode order = readSavedPlaylistOrder();
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode readSavedPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String orderName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            order = Playlist.ShuffleMode.valueOf(orderName);
        }
        return order;
    }

    /**
     * Scrolls to the listIndex saved by saveScrollPosition, or to the top when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is fully visible, with the
     * playlist's player state and current index; commit writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Hands the manager a playlist built without tracks as its current one, then passes the
     * resource array ids and file name so the manager builds and saves the tracks. The spinner
     * runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460628_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460628/playlist_70";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolvePlaylistOrder();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist preExpandedPlaylist = expander.build();
        Audio460628_PlaylistManager.setCurrentPlaylist(preExpandedPlaylist);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460628_track_files);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460628_track_titles);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460628_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460628_track_types);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460628_playlist.json");
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
     * expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.action.LOAD", null,
                this, Audio460628_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460628_playlist.json");
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates the adapter the first time and swaps the playlist in afterwards, restores the
     * scroll, then runs the same autoplay rules as onServiceConnected; with no autoplay request
     * pending it returns early.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio460628);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();

            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && differentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (!autoPlayPending) {
                        return;
                    }
                    boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && differentPlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Installs a new playlist in the service. A service playlist that is a different playlist is
     * left alone. If it is the same playlist but not matching, the current track carries over: the
     * service index is kept if it still points at the playing item, otherwise the item is found by
     * equality and then by uri.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the playlist field before calling, so this compares the service's
                // playlist with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service index is 5 but its item 5 is no longer the
                    // playing item, and the playing item sits at index 2 of the new list, index 2
                    // becomes current.
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * An identity check of the playlists only; it is true even while the service is stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if ((audioService != null) && (playlist != null)) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the preferences; a
     * toast is shown only for a non-empty description, so menu selections, which pass null, stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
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
        if ((description != null) && (description.length() > 0)) {
            showToast(description);
        }
    }

    /**
     * type is a sound type (1 ringtone, 2 notification, 4 alarm). External storage must be
     * mounted, live streams are refused, and a ringtone also needs telephony; the item and folder
     * go to SetRingtoneService.
     */
    private void setRingtoneFromTrack(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String format = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || (type != 1)) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String format = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * requestCode is the context group 1 to 3, where 3 maps to sound type 4. With storage already
     * granted it runs at once and clears the pending values; otherwise it shows a rationale or
     * asks directly, with the group as the request code for onRequestPermissionsResult.
     */
    private void requestStorageThenSet(int requestCode, int index) {
        this.pendingRequestType = requestCode;
        this.pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtoneFromTrack(index, 1);
                    break;
                case 2:
                    setRingtoneFromTrack(index, 2);
                    break;
                case 3:
                    setRingtoneFromTrack(index, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // YES
                                ActivityCompat.requestPermissions(Audio460628.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // NO
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    } // end requestStorageThenSet

    /**
     * Stores the pending request, then asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        this.pendingRequestType = requestCode;
        this.pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // YES
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // NO
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    } // end requestSettingsPermission

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The same click listener serves OK and Cancel, telling them apart by the button constant.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Ends any blinking and leaves the label visible; it does nothing until setCurrentTimeText has
     * found the label.
     */
    private void showCurrentTimeView() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null address gives false, so a stream without a uri shows empty metadata; a null
     * lastBadHtml makes any non-null address count as different.
     */
    private boolean isDifferentFromLastBad(String address) {
        boolean different = false;
        if (address != null) {
            different = !address.equals(lastBadHtml);
        }
        return different;
    }

    /**
     * Assumes telephony unless the manager reports PHONE_TYPE_NONE; a missing TelephonyManager
     * also counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean isCapable = true;
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                isCapable = false;
            } // end if
        } // end if
        return isCapable;
    } // end isPhoneCapable

    /**
     * The playlist's current index moves first, so the selection changes even if playback cannot
     * start. Playback needs both an adapter item at the index and a service. titleView is nulled
     * so updatePlaybackUi fetches the new title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            titleView = null;
            // If the service is not bound yet, it is bound with the same play intent so the
            // connection callback updates the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        } // end if
    } // end playTrack

    /**
     * Looks up the seek bar again on every call. The controls are live only when the service holds
     * this playlist; otherwise everything resets to 0:00, no_track and the play button, and the
     * list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    String title = null;
                    // The title is fetched from the service only when no label is cached, no title
                    // is known, or the label shows the no_track placeholder.
                    if ((titleView == null) || (currentTitle == null) || currentTitle.equals(
                            getString(R.string.no_track))) {
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int current = audioService.getCurrentPosition();
                    String currentString;
                    if (current != -1) {
                        seekBar.setProgress(current);
                        currentString = TimeFormatter.format(current);
                    } else {
                        seekBar.setProgress(0);
                        currentString = "0:00";
                    } // end if
                    setCurrentTimeText(currentString);

                    int total = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    currentString = (total != -1) ? TimeFormatter.format(total) : "0:00";
                    setTotalTimeText(currentString);

                    if (audioService.isPlaying()) {
                        // Update progress
                        seekBar.postDelayed(progressUpdater, 1000);
                    } // end if
                } else {
                    seekBar.setProgress(0);
                } // end if

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist's playback; the label
                        // follows the drag in either case.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            } // end if
                            String currentString = TimeFormatter.format(progress);
                            setCurrentTimeText(currentString);
                        } // end if
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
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
                showCurrentTimeView();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } // end if
    } // end updatePlaybackUi

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean disablePause = isPlaying && isPlayingThisPlaylist();

        // Find the main Play button if we do not have it yet
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        } // end if
        if (playButton != null) {
            // If we are currently playing, hide the
            // play button
            if (disablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            } // end if
        } // end if

        // Find the main Pause button if we do not have it yet
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        } // end if
        if (pauseButton != null) {
            // If we are currently playing, show the
            // pause button
            if (disablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            } // end if
        } // end if
    } // end updatePlayPauseButtons

    /**
     * The label is looked up lazily so calls made before the controls are inflated are ignored.
     */
    private void setCurrentTimeText(String text) {
        // Find the current time view if we do not have it yet
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        } // end if
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lazy lookup, as in setCurrentTimeText.
     */
    private void setTotalTimeText(String text) {
        // Find the total time view if we do not have it yet
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        } // end if
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the mode on the local playlist and shuffles it. The service's playlist gets the mode
     * too, but is shuffled only when there is no local playlist or hasSameOrder reports that its
     * order differs from the local one. The mode is then saved and optionally announced.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String description) {
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
            if ((order == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if ((description != null) && (description.length() > 0)) {
            showToast(description);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException, so callers must first map context group 3 to type 4.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * currentTitle is stored even when the label is missing, so the text is saved in the instance
     * state and reused later.
     */
    private void setTrackTitle(String text) {
        currentTitle = text;
        // Find the title view if we do not have it yet
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffle on tints the indicator with the active color; off resets the icon and uses the
     * inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode order) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (order) {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Brings cache item states in line with the files on disk and the
     * audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, read from the background thread for the playlist and both services.
         */
        Audio460628 activity;

        /**
         * With the audio service bound it reconciles download flags with the files on disk,
         * downgrades stale PLAYING or STREAMING entries, queues auto-downloads, and marks the
         * service's current track; without it, only the files are checked. It returns whether any
         * entry changed, and stops early if cancelled.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean activePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison uses
                    // AudioItem.empty(), so no item counts as the current track.
                    AudioItem serviceTrack = activePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isTrack = item.isSameAs(serviceTrack);
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry flagged downloaded is cleared when caching is off, its
                                // file name is empty, or the file is gone.
                                if (cacheItem.downloaded) {
                                    // Verify file still exists and settings still allow it
                                    boolean shouldBeDownloaded = useCache &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!shouldBeDownloaded) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = useCache && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState currentStatus = cacheItem.state;
                                // With auto-download on, a QUEUED entry is queued for real when
                                // downloadable and not live; in every other case a PLAYING or
                                // STREAMING status that no longer belongs to the service's current
                                // track becomes STOPPED.
                                if (!autoCache || (currentStatus != CacheItem.CacheState.QUEUED)) {
                                    if ((currentStatus == CacheItem.CacheState.PLAYING) ||
                                        (currentStatus == CacheItem.CacheState.STREAMING)) {
                                        if (!activePlaying || !isTrack) {
                                            activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused.
                            if (activePlaying && isTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState runningStatus =
                                        activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(uri, runningStatus);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    // Without the audio service, only the file checks run and no playback status
                    // is touched.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean inCache2 = useCache &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!inCache2) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists2 = useCache && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (fileExists2) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only for a finished, uncancelled run that changed something.
            boolean updated = (Boolean) result;
            if (!isCancelled() && updated && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The manager's static current playlist is set before SAVE starts so the service writes this
     * instance to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.action.SAVE", null,
            this, Audio460628_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460628_playlist.json");
        Audio460628_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds the stream info dialog: the title is the item title, then a blank line, then the song
     * title when one is present; the stream section lists online or offline status, current and
     * unique listeners, peak, maximum and bitrate on separate lines. The task and pending track
     * are cleared before the UI update is posted.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title;
                    String descriptor;
                    if ((trackInfo != null) && (trackInfo != TrackMetadata.empty())) {
                        String nl = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            title = item.title + nl + nl + trackInfo.getSongTitle();
                        } else {
                            title = item.title;
                        } // end if
                        // Any non-zero status counts as online.
                        String statusLabel = getString(trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(trackInfo.currentListeners),
                                Integer.valueOf(trackInfo.uniqueListeners));
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(trackInfo.peakListeners));
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                Integer.valueOf(trackInfo.maxListeners));
                        String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                        descriptor = statusLabel + nl + currentListeners + nl + peakListeners + nl
                                + maxListeners + nl + bitrate;
                    } else {
                        title = item.title;
                        descriptor = "";
                    } // end if
                    trackTitle = title;
                    trackShoutcast = descriptor;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                } // end run
            });
        } // end if
    } // end showTrackInfo

    /**
     * Turns the manager's broadcasts into the live playlist: loaded and expanded playlists replace
     * the local one, a failed load starts expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the swap: true when the service has no playlist or the same one,
                // false when there is no service.
                boolean serviceUsesPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceUsesPlaylist = false;
                }
                // The modes are captured before the swap so the saved preferences override
                // whatever the loaded file held.
                Playlist.RepeatMode preservedRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode preservedShuffleMode = resolvePlaylistOrder();
                Playlist loadedPlaylist = Audio460628_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = preservedRepeatMode;
                    playlist.shuffleMode = preservedShuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(resolvePlaylistOrder());
                    updateRepeatIndicator(resolveRepeatMode());
                    // A loaded playlist is saved again; an expanded one is not, because the
                    // expansion request already asked the manager to save.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the tracks are rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceUsesPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode preservedRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode preservedShuffleMode = resolvePlaylistOrder();
                Playlist loadedPlaylist = Audio460628_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = preservedRepeatMode;
                    playlist.shuffleMode = preservedShuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(resolvePlaylistOrder());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            } else if ("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                return;
            } else if ("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise; only ERROR_EXPANDING changes anything here, stopping the spinner.
                String codeString = intent.getStringExtra(
                        "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (codeString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(codeString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts, ignoring all of them unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio460628.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry a PlaybackState name; valueOf throws for a missing or
                // unknown one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // While preparing, the controls show the pause button, a steady 0:00 label and
                    // the new title before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // Switch to current time
                        showCurrentTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi reads the duration and position and restarts the
                        // progress updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        // Switch to current time
                        showCurrentTimeView();
                        break;
                    // A pause makes the current-time label blink until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may be null after onStop, so it is looked up again before
                        // it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Switch to current time
                        showCurrentTimeView();

                        // Clear the track title unless it already shows "no track"
                        if ((currentTitle != null) && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        } // end if
                        break;
                }
                // The list is redrawn after every state change so row highlights follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and label even between progressUpdater ticks.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; while the service is stopped, an
                // incoming text blanks a title that is not already the placeholder.
                if ((titleText == null) || (titleText.length() == 0)) {
                    titleText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((currentTitle != null) && !currentTitle.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                } // end if
                setTrackTitle(titleText);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        } // end onReceive
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
} // end Audio460628
