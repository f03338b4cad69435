/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService, mirroring the service's state in a seek bar, time
 * labels, play/pause buttons and shuffle/repeat icons. onStart binds the audio and cache services
 * and registers three local broadcast receivers; onStop saves an expandable playlist, then unbinds
 * and unregisters them, so live updates happen only between those two calls. Playlists arrive from
 * Audio460710_PlaylistManager through its static setLoadedPlaylist/getLoadedPlaylist slot,
 * announced by broadcasts, and syncServicePlaylist reconciles them with what the service already
 * holds. Context-menu actions set ringtones through a permission chain, share track text, manage
 * cached downloads, or fetch track metadata in a background task whose result fills a managed
 * dialog.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is the listener for the control buttons wired in onCreate and for the playlist
 * adapter's item clicks and context menus. All user input from the list and the controls therefore
 * arrives in onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected. Most
 * playback commands go to AudioService as started-service intents built from its action getters;
 * seeking and the autoplay/startPosition settings are direct calls on the bound instance.
 */
public class Audio460710 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Ringtone kinds 1 to 3 play three roles at once: the value kept in pendingPermissionType, the
     * request code passed to ActivityCompat.requestPermissions, and the case labels in
     * onRequestPermissionsResult that map back to a RingtoneManager type. They also equal the
     * literal context-menu group ids 1 to 3 that trigger them. Changing one value means changing
     * it in every one of these places, or permission results would be routed to the wrong type.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int WRITE_SETTINGS = 50;
    /**
     * Managed-dialog ids for showDialog and removeDialog. DIALOG_TRACK_INFO has the same value 2
     * as SET_NOTIFICATION_SOUND, but dialog ids and permission request codes are looked up in
     * separate callbacks, so the two never meet.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;

    private static boolean sFirstRun = true;
    /**
     * Static, so one AdGate is shared by every instance of this activity in the process;
     * shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.AdGate sThemeHelper = new MivorioActivity.AdGate();
    /**
     * Background color of the music_controls bar, taken from applyColors only when its dark color
     * is not -1.
     */
    private int musicControlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. refreshPlaybackUi
     * and the stopped-state handlers compare it with the no_track string to decide whether to
     * overwrite the title. It is saved as "StatusText", so a recreated activity shows the same
     * line before the service reconnects.
     */
    private String statusText;
    /**
     * Taken from the binder in audioServiceConnection. It stays null until the first connection
     * and is cleared in onDestroy, so callers either null-check it or go through
     * isServicePlaylist, which does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. When it is null, most cache actions in
     * onContextItemSelected start AudioCacheService with an action intent instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop. Its loops test
     * isCancelled between rows, so cancelling ends the scan early.
     */
    private SyncCacheTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset, so it must remain the view of the dialog
     * currently managed under DIALOG_TRACK_INFO.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's ScrollView. It is captured only while the dialog is
     * showing, restored by a post after layout, and reset to 0 for each new fetch.
     */
    int trackInfoScrollY;
    /**
     * Section texts of the track-info dialog. They are assigned just before
     * showDialog(DIALOG_TRACK_INFO), read by onPrepareDialog and round-tripped through the saved
     * instance state, so the dialog can be rebuilt with the same content after recreation. A null
     * or empty section is hidden, heading and divider included.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means a fetch is under way. It is saved as
     * the "GettingTrackInfo" parcelable, and onCreate treats its presence like an open dialog when
     * it picks the playlist max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task. onDestroy and the progress dialog's cancel listener cancel it, and
     * the completion callbacks set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so any thread reading it sees the latest write. isNewHtml treats a uri
     * equal to this value as not new; for such a live stream, onPrepareDialog skips the network
     * task and shows empty metadata. The value is saved as "LastBad7Html".
     */
    volatile String lastBad7Html;
    /**
     * True when the bundled track resources need expanding by Audio460710_PlaylistManager rather
     * than being built in memory. It gates the refresh action, saving in onStop and the reload
     * logic in onRestart, and is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service exist. onServiceConnected or
     * refreshPlaylistView, whichever first has both, consumes and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem did not exist yet.
     * onCreateOptionsMenu replays it, and it is saved so a recreated activity resumes the spinner.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved in
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from just before DIALOG_TRACK_INFO is shown until its OK button or a cancel.
     * onPrepareDialog fills the dialog only while it is set, and onCreate passes a max age of 0
     * instead of a day when it is restored as true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cachedHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not chosen yet; onCreate fills it from AppTheme.getThemeId, and the share fallbacks
     * pass it to AppTheme.getAppName.
     */
    int themeColor = -1;
    /**
     * Ringtone kind and playlist position carried across the asynchronous permission and
     * write-settings flows; -1 in either means nothing is pending. Granting, denying or cancelling
     * each end by resetting both to -1, so a late callback cannot act on an old request.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. applyThemeColors replaces both from the toolbar
     * theme, and the shuffle and repeat icons switch between them by mode.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set as soon as bindService is requested, serviceBound when the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true,
     * which keeps bind and unbind calls paired even if the activity stops before the connection
     * callback. serviceBinding is reset only in onStop, not on connect.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu entries and the share menu item; all start true and are read
     * when building and handling the menus.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink, flipped on each BlinkTimer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread; the metadata callbacks use it to update dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
     * -1 means none. onServiceConnected or refreshPlaylistView consumes it once both a playlist
     * and the service exist and resets it to -1, so a later reconnection does not restart
     * playback.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; its serviceRef yields the service instance, so
            // later code calls AudioService methods directly rather than only through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // If there is currently an item playing, initiate the progress timer.
            refreshPlaybackUi();

            // A service already paused on this playlist starts the time blink here, so a pause
            // that happened before binding is shown without waiting for a STATE_CHANGED broadcast.
            if (null != audioService && isServicePlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciliation needs a playlist; if the load is still running,
            // PlaylistManagerReceiver does the equivalent work when the playlist arrives.
            if ((null != playlist) && (null != audioService)) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist replaces ours, so both
                // sides share one object with the service's current index and order. A different
                // non-empty playlist is left untouched. A missing or empty one is replaced with
                // ours, with autoplay off and start position 0, so the service is primed for the
                // next play command.
                if ((null != newPlaylist) && (newPlaylist.size() != 0)) {
                    // Adopt the service's copy of this playlist.
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Example: launched with AutoPlayTrack 3 and the service stopped, track 3 plays;
                // if the service is paused on this same playlist it stays paused so the listener's
                // position survives. Either way the request is consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed last because getShuffleMode and getRepeatMode can fall back to
            // the service's modes when no preferences are available.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy or the
            // next connection replaces it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder convention as the audio service connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // switchCache runs before mergeAndDelete, and both before SyncCacheTask starts, so the
            // sync scans the cache state that results from both calls.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460710_cache.dat");
            // The task reaches the activity through a field, which has to be assigned before
            // execute because doInBackground dereferences it straight away.
            cacheSyncTask = new SyncCacheTask();
            cacheSyncTask.activity = Audio460710.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cachedHelper = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick applies the current phase, then flips it: starting from false, the first tick
        // hides the label and the second shows it again. stopBlink forces the label visible
        // without resetting the phase.
        @Override
        public final void run() {
            if (null != timeCurrentView) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It re-posts itself only while the service reports
     * playing, so the loop ends on pause or stop and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int current = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label falls back to 0:00.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setTimeCurrent(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * If the refresh item exists, its action view is expanded now and the pending flag cleared;
     * otherwise refreshSpinning records the request for onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and drops any pending request, so a finished
     * expansion cannot restart it when the menu is created later.
     */
    private void stopRefreshSpinner() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up on every call
     * because onStop nulls it. When the service plays this playlist, the bar gets the duration as
     * its max and the current position, and the progress loop restarts if playing; otherwise every
     * control resets to the no_track state, the blink stops and the list redraws.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null != audioService && isServicePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when nothing
                    // meaningful is shown: no cached view, no status, or the no_track placeholder.
                    // A title set by a broadcast therefore survives a refresh.
                    if ((null == trackTitleView) ||
                            (null == statusText) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeCurrent;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeCurrent = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeCurrent = "0:00";
                    }
                    setTimeCurrent(timeCurrent);

                    // Example: a stream whose duration is unknown reports -1 and shows 0:00 as the
                    // total.
                    int duration = audioService.getDuration();
                    setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags are handled; the seek is
                // sent to the service only while it still plays this playlist, but the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                                if (fromUser && (null != audioService)) {
                                    if (isServicePlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setTimeCurrent(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar) {
                            }
                        }
                );

                // Returning here leaves the reset branch below for the cases where the service is
                // absent or plays another playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the service is started, so the SAVE
     * action finds it; the file name matches the one used by loadPlaylist and expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.action.SAVE", null,
                this, Audio460710_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460710_playlist.json");
        Audio460710_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Forces the label visible so a blink stopped mid-cycle does not leave the current time
     * hidden.
     */
    private void stopBlink() {
        if ((null != blinkHelper) && (null != timeCurrentView)) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text: the title plus a bracketed list of artist, year and album in that order,
     * skipping empty ones, then the uri for remote items; with no title, the uri alone; with
     * neither, an empty label. Example: title Song, artist A, empty year and album B give "Song
     * (A, B)". The result is passed through the listening_to format string in every case.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if ((null != item) && (null != item.title) && (item.title.length() > 0)) {
            // hasComposer tests year and hasLyricist tests album; the order of the checks below
            // fixes the order of the text.
            boolean hasArtist = (null != item.artist) && (item.artist.length() > 0);
            boolean hasComposer = (null != item.year) && (item.year.length() > 0);
            boolean hasLyricist = (null != item.album) && (item.album.length() > 0);
            if (hasArtist || hasComposer || hasLyricist) {
                trackLabel = item.title + " (";
                if (hasArtist) {
                    trackLabel += item.artist;
                    if (hasComposer) {
                        trackLabel += ", " + item.year;
                    }
                    if (hasLyricist) {
                        trackLabel += ", " + item.album;
                    }
                } else if (hasComposer) {
                    trackLabel += item.year;
                    if (hasLyricist) {
                        trackLabel += ", " + item.album;
                    }
                } else if (hasLyricist) {
                    trackLabel += item.album;
                }
                trackLabel += ")";
            } else {
                trackLabel = item.title;
            }

            // Append the item's address when it is a remote item.
            if (item.isRemote()) {
                // A space separates the uri only when a label precedes it.
                trackLabel += (trackLabel.length() > 0) ? " " : "";
                trackLabel += item.uri;
            }
        } else if ((null != item) && (null != item.uri) && (item.uri.length() > 0)) {
            trackLabel = item.uri;
        } else {
            trackLabel = "";
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the oldest acceptable age in
     * milliseconds: callers use 86400000, which is 24 hours, or 0 while track info is restored.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.action.LOAD", null,
                this, Audio460710_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460710_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Metadata is treated as present when it is
     * non-null and not the reference returned by TrackMetadata.empty(). With data, the title
     * becomes the item title, a blank line and the song title if any, and the shoutcast section
     * lists online status, current and unique listeners, peak, max and bitrate on separate lines,
     * a non-zero status reading as online. Artist, album and year are cleared so those sections
     * are hidden.
     */
    private void setStreamTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcast;
        if ((null != metadata) && (metadata != TrackMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task fields at once and posts the dialog work to the main-thread handler, so it
     * runs on the UI thread whatever thread invokes it. The progress dialog is removed rather than
     * dismissed, so the next showDialog(DIALOG_TRACK_PROGRESS) builds it afresh and
     * onPrepareDialog starts a new fetch.
     */
    private void onStreamInfoTaskCompleted(final AudioItem audioItem, final TrackMetadata result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_PROGRESS);
                    setStreamTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;

                    // Keep a local flag because the UI won't be updated until after this method exits.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies only the active tint; SEQUENTIAL resets the
     * drawable with the inactive tint; any other mode resets it inactive and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleView) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, then updates the icon and
     * persists it under PLAYLIST_MODE. When the service holds this very object, adopted in
     * onServiceConnected, shuffling ours already shuffled it, and hasSameOrder then prevents a
     * second shuffle; a different object is shuffled on its own. commit writes synchronously, and
     * a null or empty toast, as the options menu passes, shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((null != playlist) ?
                        !(servicePlaylist.hasSameOrder(playlist)) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the toast.
        if ((null != toast) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Picks drawable and tint per repeat mode: OFF gets the plain icon inactive, ONE_TRACK the
     * repeat-one icon active, ALL_TRACKS the plain icon active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatView) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon and persists it under
     * REPEAT_MODE, which getRepeatMode prefers over both.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }

        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the toast.
        if ((null != toast) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal by back press, so every way out reaches caller code.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing and holds
     * this playlist. Each button is looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isServicePlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from SyncCacheTask's background thread. False without a cache service or a non-empty
     * file name; otherwise true only if the path the service gives for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null value that differs from lastBad7Html; null counts as not new.
     */
    private boolean isNewHtml(String html) {
        return ((null != html) && !html.equals(lastBad7Html));
    }

    /**
     * Records the request, then takes one of three routes. Storage permission missing with a
     * rationale due: a confirm dialog whose OK button requests it. Missing without rationale: a
     * direct request. Granted: the ringtone is set now and the pending state cleared. The kind
     * doubles as the request code, so onRequestPermissionsResult can map it back to a
     * RingtoneManager type with the pending position.
     */
    private void setRingtoneWithPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio460710.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining drops the pending request so a later result
                                        // cannot act on it.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Any other kind sets nothing but is still cleared below.
        switch (type) {
            case SET_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_SOUND:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_SOUND:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    // Makes the service use the loaded playlist, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field first, so playlist and newPlaylist are the same
        // object here. If the service's playlist matches it, the new one is handed over with its
        // own index; an unrelated service playlist makes the method return without touching the
        // service.
        if ((null != audioService) && (null != newPlaylist)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index is 5, but after a reorder the item there is not
                    // the service's current item. The current item is then searched in the new
                    // playlist, first as an item and then by uri, and becomes its index when
                    // valid; with no current item the loaded index stays.
                    int selectedTrack = servicePlaylist.getCurrentIndex();
                    if (selectedTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (null != selectedItem) {
                            selectedTrack = newPlaylist.indexOf(selectedItem);
                            if (selectedTrack == -1) {
                                selectedTrack = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            selectedTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedTrack)) {
                        newPlaylist.setCurrentIndex(selectedTrack);
                    }
                }
                // The new playlist takes the service's player state even when no index could be
                // matched, so saved state and rows reflect what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast and replaces its text for each message; null or empty text is ignored.
     */
    private void showToast(String text) {
        if ((null != text) && (text.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Records the request and asks for confirmation. OK opens the system screen that grants this
     * package write-settings access; onActivityResult then continues with the storage permission
     * step through setRingtoneWithPermission. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Looks the total-time view up once and caches it; onStop does not clear this cache.
     */
    private void setTimeTotal(String time) {
        if (null == timeTotalView) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (null != timeTotalView) {
            timeTotalView.setText(time);
        }
    }

    /**
     * A color of -1 means take the active tint from the toolbar theme's text color; without that
     * theme attribute the previous active tint stays. The inactive tint is the theme's secondary
     * color for that active tint, or the active tint itself without a theme. Shuffle and repeat
     * start inactive here and are recolored by mode later. The locals named trackTitleView,
     * timeCurrentView and timeTotalView shadow the fields, so the cached views are left as they
     * were.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Get the theme value.
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }
        inactiveIconColor = activeIconColor;
        // Get the theme value.
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeIconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone radio unless the kind is other than ringtone. Each failure shows a long toast with
     * the reason. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type. Example: on a device without telephony a notification sound is handed
     * over, but a ringtone gets the unable_to_set_ringtone_on_wifi toast.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast t = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG);
                        t.show();
                    } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast t = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        t.show();
                    }
                } else {
                    Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    t.show();
                }
            } else {
                Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                t.show();
            }
        } else {
            Toast t = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * Same lazy lookup as setTimeTotal; the blink runnable and stopBlink use the cached view this
     * fills.
     */
    private void setTimeCurrent(String time) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (null != timeCurrentView) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Marks the position current, fetches the row's item through the adapter and, only when both
     * item and service exist, hands this playlist to the service and sends its play action with
     * the index. The cached title view is dropped so the next setTrackTitle looks it up again. If
     * the service is not bound yet, binding starts and onServiceConnected refreshes the controls;
     * otherwise they refresh at once.
     */
    private void playTrack(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter) {
            item = (AudioItem) adapter.getItem(position);
        }
        if ((null != item) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is updated even without a title view, so later comparisons and the saved state
     * still see the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers pass only the three supported types.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeNameId);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild from the bundled resource arrays. A playlist carrying this screen's name,
     * the current modes and this class as owner goes into the manager's static slot, and the
     * intent passes the file, title, description and type array ids and asks for saving after
     * expansion. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460710_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460710/playlist_148";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460710_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460710_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460710_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460710_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460710_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460710_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist in, then restores
     * the saved scroll position. With a service present, a pending AutoPlayTrack or
     * autoPlayPending starts playback when the service is stopped, or paused on another playlist,
     * and the request is consumed. Example: AutoPlayTrack 2 while the service is paused on this
     * playlist leaves it paused and clears the request.
     */
    private void refreshPlaylistView() {
        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio460710));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if ((null != playlist) && (null != audioService)) {
            if (autoPlayTrack >= 0) {
                boolean usePlayingItem = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !usePlayingItem)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean usePlayingItem = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !usePlayingItem)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Resets the bar and the current-time label to zero without touching the total time.
     */
    private void resetSeekBar() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Preferences for the shuffle and repeat settings, separate from getPreferences, which holds
     * this activity's scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is saved value, then playlist, then service, then OFF. Because getSavedRepeatMode
     * already defaults to OFF when nothing is saved, the later fallbacks apply only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (null == result) {
            if (null != playlist) {
                result = playlist.repeatMode;
            } else if (null != audioService) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same precedence as getRepeatMode with SEQUENTIAL as the last default; in practice the saved
     * preference, defaulting to SEQUENTIAL, decides.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (null == result) {
            if (null != playlist) {
                result = playlist.shuffleMode;
            } else if (null != audioService) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void startBlink() {
        if (null != blinkHelper) {
            blinkHelper.start();
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return null != prefs
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return null != prefs
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListScroll, or to the top when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (null != preferences) {
            int index = preferences.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible and NO_POSITION comes
     * back, together with the playlist's player state and current index.
     */
    private void saveListScroll() {
        if (null != layoutManager) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Recolors both icons from the effective modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Central guard: true only when the service exists, a playlist exists and the service holds
     * the same playlist. Controls, seeking and AudioServiceReceiver act on the service only while
     * it is true.
     */
    private boolean isServicePlaylist() {
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings access counts as granted below API 23; from then on the system setting
     * decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a phone type of NONE hides
     * the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (null == telephony || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A dark color of -1 leaves the controls' background alone; the light color goes to
     * applyThemeColors in every case, which reads -1 as take it from the theme.
     */
    @Override
    protected final void applyColors(int darkColor, int atomLightColor) {
        if (darkColor != -1) {
            musicControlsColor = darkColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (null != container) {
                container.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(atomLightColor);
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id the row position; onContextItemSelected decodes both. An invalid position yields
     * an empty menu, and the ringtone entry also needs telephony. Example: long-pressing row 4 on
     * a phone with every switch on adds five items, each with id 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((null != playlist) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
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
     * Negative positions are ignored; any other click plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio460710_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460710_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sThemeHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base reload, the content ad is shown again in contentAdLayout.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Back from the write-settings screen: with access now granted and a request pending, continue
     * with the storage permission step; without access, drop the request. Every result is also
     * passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id; a null view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }

        int id = v.getId();
        // Play hands this playlist to the service and starts its current index, or 0 without a
        // playlist, so pressing play after another screen's playback switches the service to this
        // list.
        if (id == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                        null != playlist ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio460710_activity_title);
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist, previous and next go to it; otherwise only
            // the local index moves and the list redraws, without starting playback.
            if (isServicePlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (null != playlist) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                t.show();
            }
        } else if (id == R.id.next) {
            if (isServicePlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (null != playlist) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                t.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle with a confirming toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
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
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Row position travels as the item id and the action as the group id. An id of -1 or an
     * unknown group goes to the base class; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Track info: remember the item and show the progress dialog; onPrepareDialog starts
            // the fetch.
            case 6:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_PROGRESS);
                    }
                }
                break;
            // Ringtone kinds need write-settings access first, then storage permission; the
            // settings step returns through onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND, position);
                    }
                }
                break;
            // Shares the row's label as plain text, with listening_to and the app name when the
            // label is empty.
            case 4:
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            String text = buildTrackLabel(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppTheme.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            t.show();
                        }
                    } else {
                        Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play: a PLAY intent for this row and playlist, with a pending load
            // intent for the saved playlist file, is wrapped in a PendingIntent and given to the
            // cache service as its autoplay intent. Separate IdGenerator request codes keep the
            // two PendingIntents from matching each other. Without a bound cache service, the same
            // request goes out as a DOWNLOAD intent with autoplay on.
            case 11:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String alternativeTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (null != currentPlaylist) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460710_PlaylistManager.getPrefix());
                        if ((alternativeTitle != null) && !alternativeTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", alternativeTitle);
                        }
                        Intent loadIntent = Audio460710_PlaylistManager.createLoadIntent(this,
                                "Audio460710_playlist.json");
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (null != pendingIntent) {
                            if (null != audioCacheService) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio460710_activity_title);
                        } else {
                            Toast t = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            t.show();
                        }
                    }
                }
                break;
            // Download only: queued on the bound cache service, or sent as a DOWNLOAD intent with
            // autoplay off.
            case 12:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (null == audioCacheService) {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if ((null != playlist) && (null != audioCacheService)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getString(R.string.Audio460710_activity_title);
                break;
            // Pause and stop act only when the row is the service's current item in this playlist;
            // start position and autoplay are reset first.
            case 16:
                if ((null != audioService) && (null != playlist)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((null != audioService) && (null != playlist)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart: for the current row the service seeks to 0, and the cached size is zeroed
            // whenever a cache service is bound; the list redraws only if something changed.
            case 18:
                if ((null != audioService) && (null != playlist)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent.
            case 19:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        if (null == audioCacheService) {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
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
     * Sets up controls, list and theme, restores dialog and menu state, then decides how to obtain
     * the playlist. While the manager is loading or expanding, the result is awaited through
     * PlaylistManagerReceiver; otherwise an expandable playlist is loaded from file and a bundled
     * one is built in memory and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460710_activity_title);

        // The controls come from a ViewStub; NO_ID leaves the inflated root's own id in place
        // instead of overriding it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != controlsStub) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (null == controlsStub.inflate()) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppTheme.getThemeId(this);
        }

        boolean gettingTrackInfo;
        // Restores dialog, title and menu state under the keys written by onSaveInstanceState. A
        // saved pending item counts as fetching track info even when the dialog flag was false.
        if (null != savedInstanceState) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrackInfoItem) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent activityIntent = getIntent();
        // AutoPlayTrack is honoured only on a fresh launch, so recreation after rotation does not
        // restart a track.
        if (null != activityIntent && null == savedInstanceState) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the playlist is obtained here; otherwise a load or expansion
        // is already running.
        if (!Audio460710_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if the initial playlist is internal or needs to be loaded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460710_track_types,
                    R.array.Audio460710_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved file up to 86400000 ms, 24 hours, old is accepted; while track
                // info is shown or being fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Build the bundled playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460710/playlist_148";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio460710_track_files,
                        R.array.Audio460710_track_titles,
                        R.array.Audio460710_track_descriptions,
                        R.array.Audio460710_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // A bundled playlist is ready synchronously, so it is shown now without a manager
                // round trip.
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh launch recomputes expandability here; a recreated activity keeps its
            // saved flags.
            if (null == savedInstanceState) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460710_track_types, R.array.Audio460710_track_files);
            }

            // An expansion already in progress gets its spinner back.
            if (Audio460710_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The Activity keeps each until removeDialog, so their
     * contents are filled in onPrepareDialog. Cancelling the progress dialog cancels a running
     * task, clears the request and removes the dialog so the next fetch starts with a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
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
            case DIALOG_TRACK_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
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
     * The share item is pinned to the action bar with its icon, or removed. The refresh item is
     * kept only when needRefreshAction is set; it is captured here because startRefreshSpinner
     * needs it, and a spinner requested earlier starts now. The result comes from the base class's
     * createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                // The spinner has to be started after the menu has been created.
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops the metadata task and the blink timer and drops the service reference; unbinding is
     * left to onStop.
     */
    @Override
    public void onDestroy() {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (null != blinkHelper) {
            blinkHelper.stop();
        }

        super.onDestroy();
    }

    /**
     * Menu choices set modes without toasts. Refresh saves the scroll position first, so
     * restoreListScroll returns there when the expanded list is shown. Share prefers the service's
     * now-playing text plus a remote uri, then the playlist's current row, then the app name. The
     * shuffle entries leave handled false, so the base class sees them too.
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
                saveListScroll();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460710_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // Example: a prepared remote stream titled Radio gives listening_to with Radio,
                // then a space and the stream's uri.
                if ((null != audioService) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((null != trackTitle) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((null != audioItem) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause and clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For track info it shows each section only when its text is
     * non-empty and uses track_has_no_title for a missing title. For the progress dialog it starts
     * the metadata task that fits the item: stream, asset or remote.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set, which the completion code does before
            // showDialog.
            if (showingTrackInfo && (null != trackInfoView)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleView) {
                    if ((null != trackInfoTitle) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                    if (null != artistHeadingView) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLineView) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (null != artistView) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeadingView) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (null != artistLineView) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (null != artistView) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                    if (null != albumHeadingView) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLineView) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (null != albumView) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeadingView) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (null != albumLineView) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (null != albumView) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                    if (null != yearHeadingView) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLineView) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (null != yearView) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeadingView) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (null != yearLineView) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (null != yearView) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                    if (null != shoutcastHeadingView) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLineView) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastView) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeadingView) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLineView) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (null != shoutcastView) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                    if (null != descriptionHeadingView) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLineView) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionView) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the view is laid out.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollview) {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeadingView) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (null != descriptionLineView) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (null != descriptionView) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_PROGRESS) {
            // Without a pending item there is nothing to fetch, and the progress dialog is removed
            // through the handler after this callback returns.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (null != audioItem) {
                // Live streams use StreamInfoTask unless isNewHtml rejects the uri, in which case
                // empty metadata is shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                onStreamInfoTaskCompleted(audioItem, metadata);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    onStreamInfoTaskCompleted(audioItem, TrackMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = audioItem;
                // For files, the song title replaces the item title only when non-empty, while
                // album, artist and year are copied as they come, so null values hide their
                // sections.
                TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        final String title = metadata.getSongTitle();
                        final String album = metadata.album;
                        final String artist = metadata.artist;
                        final String year = metadata.year;
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_TRACK_PROGRESS);
                                    trackInfoTitle = ((null != title) && (title.length() > 0)) ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are opened under the playlist folder, or under the bundled folder name
                // without a playlist; a null or empty folder uses the uri alone as the path.
                // Example: folder Music and uri a.mp3 open Music/a.mp3.
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callbacks);
                    trackInfoTask = task;
                    try {
                        // Prepend the folder path to the filename.
                        String fileName = audioItem.uri;
                        String folderPath = playlist != null ? playlist.folder : "Audio460710/playlist_148";
                        String filePath = (null != folderPath) && !"".equals(folderPath)
                                ? folderPath + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still appears, showing only
                        // the item title and description because setStreamTrackInfo gets null
                        // metadata.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    onStreamInfoTaskCompleted(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is fetched remotely by uri.
                RemoteInfoTask task = new RemoteInfoTask(callbacks);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            if (null != handler) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes, with off as
     * the default selection.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (null != shuffleMenu) {
                MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (null != repeatMenu) {
                int selection = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        selection = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selection = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(selection);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone kind from setRingtoneWithPermission; a grant sets that kind
     * for the pending row. The pending state is cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
     * expansion, SAVED a load accepting a file up to 24 hours old, and other statuses leave the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio460710_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back, under the same keys. The dialog scroll offset is
     * sampled and saved only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (null != trackInfoView)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollview) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services once per start, with serviceBinding preventing a second
     * bind while the first is pending, then registers the three local receivers and syncs the
     * controls. LocalBroadcastManager delivers only broadcasts sent inside this process.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Counterpart of onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, drops
     * the cached title view and seek bar, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460710_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop; onReceive only inspects the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. Loaded and expanded playlists replace the current one, take
     * the saved repeat and shuffle modes, are synced to the service and shown. A failed load falls
     * back to expanding from resources, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares against the old playlist:
                // true when the service exists and holds no playlist or the same one. Example: a
                // service playing another screen's playlist gives false and keeps playing it.
                boolean autoPlay = true;
                if ((null == audioService) ||
                        (null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoPlay = false;
                }

                // The saved modes are read before the swap so they override whatever the file
                // contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio460710_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // Save the playlist.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Same paused-blink check as onServiceConnected.
                    if (null != audioService && isServicePlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the bundled resources.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean autoPlay = true;
                if ((null == audioService) ||
                        (null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // An expanded playlist is not saved here, because the expand intent asked the
                // manager to save it.
                Playlist newPlaylist = Audio460710_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist was delivered.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch; PLAYLIST_SAVED falls through untouched.
                // PlaylistStatus.valueOf throws if the extra is not a status name.
                String statusString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service holds this playlist;
     * broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // Preparing already shows the pause button and resets the position; Stopped resets
                // the bar and blanks a real title; Playing resyncs the controls and restarts the
                // progress loop; Paused starts the blink. The list redraws after each state
                // change.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are shown only while the seek bar is attached.
                if (null != seekBar) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. Non-empty text arriving while the
                // service is stopped blanks the title instead, unless the placeholder is already
                // shown, in which case the text is displayed.
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    if ((null != audioService) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; TRACK_CHANGED changes nothing here.
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (null != text) {
                    setTrackTitle(text);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the files and the service.
    final class SyncCacheTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the activity's playlist and services directly
         * from its background thread.
         */
        Audio460710 activity;

        /**
         * Walks the playlist off the UI thread, bringing each row's cache record in line with the
         * disk and the service, and returns whether anything changed. With a service it also marks
         * the playing row as PLAYING, STREAMING or PAUSED and moves leftover playing states to
         * STOPPED; without one it only repairs downloaded flags.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistOrCacheChanged = false;

            if ((null != activity.playlist) && (null != activity.audioCacheService)) {
                boolean cached = CacheSettings.isCacheEnabled();
                boolean precache = CacheSettings.isAutoDownloadEnabled();
                if (null != activity.audioService) {
                    boolean usePlayingItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, and the later checks also require usePlayingItem, so no row is
                    // marked as playing.
                    AudioItem playingItem = usePlayingItem ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            boolean playing = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem query = activity.audioCacheService.getCacheItem(uri);
                                // Example: a row flagged downloaded whose file is gone, or with
                                // caching off, loses the flag; a row in DOWNLOADED state gains the
                                // flag when its file exists and drops to NONE when it does not.
                                if (query.downloaded) {
                                    if (!(cached && activity.isCachedFileAvailable(query.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        playlistOrCacheChanged = true;
                                    }
                                } else if (query.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cached && activity.isCachedFileAvailable(query.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistOrCacheChanged = true;
                                }

                                CacheItem.CacheState state = query.state;
                                // With auto-download on, queued rows that are downloadable and not
                                // live streams are queued again; a row still marked PLAYING or
                                // STREAMING that is not the service's current item becomes
                                // STOPPED.
                                if (precache && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) && (!usePlayingItem || !playing)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    playlistOrCacheChanged = true;
                                }
                            }

                            // Mark the service's playing item as such.
                            if (usePlayingItem && playing) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, state);
                                    playlistOrCacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistOrCacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem query = activity.audioCacheService.getCacheItem(uri);
                                // Same downloaded-flag repair as above without touching playback
                                // states; continue skips rows that need no change, so they leave
                                // the changed flag alone.
                                if (query.downloaded) {
                                    if (cached && activity.isCachedFileAvailable(query.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (query.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cached && activity.isCachedFileAvailable(query.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistOrCacheChanged = true;
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.audioCacheService;
            }
            return playlistOrCacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only when the scan finished uncancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object param) {
            Boolean success = (Boolean) param;
            if (!isCancelled() && success && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
