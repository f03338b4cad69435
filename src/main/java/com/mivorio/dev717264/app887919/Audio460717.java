/*
 * Presents a list of audio tracks above a transport bar and drives playback by binding to an audio
 * service and sending it play, pause, stop, previous and next intents. The playlist is built
 * inline from resource arrays, or, when expandable, loaded, expanded and saved by a
 * playlist-manager service that reports back through local broadcasts. A bound cache service lets
 * a background task reconcile each item's download and play state. Services are bound and
 * receivers registered in onStart and released in onStop, so most service-dependent paths first
 * check audioService for null. Shuffle and repeat modes persist in shared preferences and are
 * mirrored onto the activity's and the service's playlists.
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

import com.mivorio.dev717264.app887919.Playlist.AdvanceReason;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so the adapter created in refreshPlaylistView reports taps and
 * long-presses back to onItemClick and onCreateItemContextMenu here.
 */
public class Audio460717 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Request code sent with the system write-settings screen; onActivityResult matches on it to
     * resume the ringtone request saved in pendingRequestType and pendingRequestArg once the user
     * comes back.
     */
    private static final int RESULT_SYSTEM_CHANGE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs: showDialog creates them through onCreateDialog and refills them
     * through onPrepareDialog; the getting-info spinner starts the metadata task and the
     * track-info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean sInitialized = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether
     * ads may be shown.
     */
    private static MivorioActivity.AdGate licenseChecker = new MivorioActivity.AdGate();
    /**
     * Kept from applyColors when a background colour other than -1 arrives, and painted onto the
     * music controls bar.
     */
    private int backgroundColor;
    /**
     * Last text handed to setTrackTitle; updateControls and the service receiver compare it with
     * the no-track string to decide whether to overwrite the title, and it is saved and restored
     * across recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most paths test it for
     * null because broadcasts and clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Reference to the bound cache service; when it is null, the download and delete menu actions
     * fall back to starting the cache service with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created anew on each cache-service connection and cancelled in onStop, so at most one sync
     * is tracked at a time through this field.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track-info fields hold the dialog's content, filled by setTrackInfo and written to and
     * read from the instance-state bundle so an open dialog can be rebuilt after recreation; the
     * scroll value is the description's vertical offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means the getting-info spinner is in
     * progress, and onCreate treats a restored value as a pending fetch when choosing the playlist
     * load age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task; cancelled with interruption when the spinner is cancelled and in
     * onDestroy, and cleared when showTrackInfo delivers a result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a value written from another thread is visible here; isDifferentFromLastBad
     * compares a stream URI against it, and a live stream whose URI matches skips a fresh fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist-manager service rather than being built
     * inline; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first moment both a playlist and the service are available plays track 0;
     * onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts the animation once it finds the refresh item, and the flag survives recreation
     * through the bundle.
     */
    private boolean progressStarted;
    /**
     * True when the refresh action belongs in the options menu; without it onCreateOptionsMenu
     * removes the refresh item and leaves refreshMenuItem null.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; cleared by its OK button or cancel, saved
     * across recreation, and it gates both the refill in onPrepareDialog and the scroll capture in
     * onSaveInstanceState.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; after onServiceConnected finds the service on the same
     * playlist, this field points at the service's instance, so index changes made here reach the
     * player.
     */
    private Playlist playlist;
    private PlaylistLoader cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppTheme, and the share actions pass it to
     * AppTheme.getAppName for fallback text.
     */
    int toolbarTheme = -1;
    /**
     * -1 means no request pending; the type is the context-menu group (1 ringtone, 2 notification,
     * 3 alarm) and the argument is the track position, carried across the rationale dialog, the
     * settings screen and the permission callback.
     */
    private int pendingRequestType = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackStreamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, created lazily on first use, so successive mode messages
     * update the same toast object.
     */
    private Toast statusToast = null;
    /**
     * Fallback colours until applyThemeColors resolves the theme; the accent tints the transport
     * buttons and time texts, the secondary colour tints the inactive shuffle and repeat
     * indicators.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives; onStart skips binding while either is set, and onStop unbinds both services when
     * either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context-menu entries and the share action; each is checked both when the menu
     * is built and again when an item is chosen.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Blink phase: each tick shows or hides the current time according to this flag and then flips
     * it.
     */
    private boolean titleVisibleToggle = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; showTrackInfo and the track-info error paths post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to start once, read from the launching intent's AutoPlayTrack extra on a fresh start;
     * -1 means none, and whichever of onServiceConnected or refreshPlaylistView first has both
     * playlist and service consumes it.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service; the null checks below allow for get()
            // yielding nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the playlist sync below, so this first pass compares
            // the service against the playlist the activity already had.
            updateControls();

            // Restarts the paused-time blink on reconnect, so a paused session looks paused
            // without waiting for the next state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist with autoplay off; a service already on
                // the same playlist keeps its own instance, which the activity and adapter adopt
                // so the shown current index and state are the player's; a service on a different
                // playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The requested track starts only when the service is stopped, or paused on
                // another playlist, so a track already running from this playlist is not
                // restarted; the request is then cleared so it fires once.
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

            // Refreshed after the sync because the fallbacks in getShuffleMode and getRepeatMode
            // can now read the adopted playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // From here on the cache calls and the sync task below rely on this reference being
            // set.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The cache is pointed at its shared file and the per-activity file is handed to
            // mergeAndDelete before the sync task starts, so the sync runs after both calls.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460717_cache.dat");
            // The activity field must be set before execute, because doInBackground dereferences
            // it straight away.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460717.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The views it touches can be gone after onStop, hence the null check; stopping the
            // blinker is left to showTimeView and onDestroy.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                titleVisibleToggle = !titleVisibleToggle;
            }
        }
    });
    /**
     * Progress loop: each run shows the service position on the seek bar and the current-time
     * text, then re-posts itself one second later while the service is still playing, so the loop
     * ends by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop nulls seekBar, so a tick that fires after the activity stops returns without
            // touching views.
            if (audioService == null || seekBar == null)
                return;

            int currentPosition = audioService.getCurrentPosition();
            // A position of -1 is shown as 0:00 in the time text.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * When the menu item does not exist yet, progressStarted becomes true so onCreateOptionsMenu
     * can start the animation later; when it exists, the action view is expanded at once and the
     * flag is false.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

        progressStarted = refreshMenuItem == null;
    }

    /**
     * Collapses the refresh action view if the menu exists and drops any pending start, so a menu
     * built later does not begin animating.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressStarted = false;
    }

    /**
     * Re-finds the seek bar on each call because onStop nulls it; when the service is playing this
     * activity's playlist, the bar, times and play/pause buttons mirror the player, otherwise
     * everything is reset to an idle state and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached, no status has been set,
                // or the status is the no-track placeholder, so text set by broadcasts such as an
                // error message is kept; playTrack nulls trackTitleView to force this replacement.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();
                String currentTime;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);

                // A duration of -1 is shown as 0:00, the same way as an unknown position.
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-per-second progress loop only while playing; a paused or
                    // stopped player leaves the bar where it is.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is reinstalled on every refresh; it reacts only to user drags, seeks
            // the player only when it plays this playlist, and updates the time text in either
            // case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public void onStopTrackingTouch(SeekBar bar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Idle state for a missing service or one playing another playlist: the bar is disabled
        // and zeroed, both times read 0:00, the placeholder title shows, blinking stops and the
        // rows are redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        showTimeView();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist travels to the manager through its static current-playlist holder rather than
     * in the intent, so it must be set before the SAVE intent is started; the file name says where
     * it is written.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460717.PlaylistManager.action.SAVE", null,
                this, Audio460717_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460717_playlist.json");
        Audio460717_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the time text visible, since the blink may have left it hidden.
     */
    private void showTimeView() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share line: the title gains a parenthesised list of the non-empty artist, album
     * and year, remote items append their URI, and an untitled item falls back to its URI; for
     * example title Song, artist A, no album, year 1999 gives Song (A, 1999), then wrapped in the
     * listening-to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                if (item.isRemote()) {
                    // The separating space is added only when there is a title, so an untitled
                    // remote item would not start with a space.
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the allowed age in
     * milliseconds; onCreate passes 0 while track info is showing or being fetched and 24 hours
     * otherwise, and the outcome comes back as a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460717.PlaylistManager.action.LOAD", null,
                this, Audio460717_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460717_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata; metadata is compared by
     * identity with the shared empty instance, and a non-empty song title goes under the item
     * title after a blank line. Artist, album and year are blanked, so onPrepareDialog hides those
     * sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // The stream block is one line each for online status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, joined with the platform line
            // separator.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Result callback for the metadata tasks: the task and pending item are cleared first so a
     * later save no longer records a fetch in progress, and the dialog work is posted to the
     * main-thread handler. Removing the spinner, filling the fields and then calling showDialog
     * lets onPrepareDialog read the fresh values.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    // Scroll resets to the top for a new result; a restored offset is used only
                    // when the dialog is rebuilt.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the secondary tint, SHUFFLE keeps the current icon and
     * uses the accent tint, and any other value resets to the plain secondary look and returns
     * early.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the local playlist, reshuffling it when turned on, then to the service's
     * playlist, updates the indicator, persists the mode and shows the optional toast. The service
     * copy is reshuffled only when hasSameOrder reports a different order from the local one or
     * there is no local playlist, so a list already reordered by the local shuffle is not
     * reordered a second time.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE for getSavedShuffleMode; commit writes synchronously, so the
        // next getShuffleMode call sees the new value.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon with the secondary tint, ONE_TRACK the repeat-one icon with
     * the accent tint, ALL_TRACKS the plain icon with the accent tint; any other value resets to
     * the plain secondary look and returns early.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;

        int color;
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the service and the local playlist, updates the indicator, stores it under
     * REPEAT_MODE for getSavedRepeatMode and shows the optional toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back-press or outside-tap dismissal, and every caller clears the
     * pending request in both of those negative paths.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when playing is true and the
     * service is on this playlist. The buttons are looked up lazily because this can run before
     * onCreate has cached them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null URI; when nothing has been recorded, any non-null URI counts as different.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void clearPendingRequest() {
        pendingRequestType = -1;
        pendingRequestArg = -1;
    }

    /**
     * Second step of the ringtone chain: the pending type and argument are stored first so the
     * permission callback can find them. Without the storage permission, a rationale dialog or a
     * direct request is shown, with the group number as request code; with it, the track is set at
     * once, where group 3 maps to ringtone type 4, for example an alarm request on row 5 calls
     * setSelectedTrackAs(5, 4).
     */
    private void requestStoragePermission(int requestType, int requestArg) {
        pendingRequestType = requestType;
        pendingRequestArg = requestArg;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Uses the stored pending type as request code, which equals
                            // requestType here, so onRequestPermissionsResult dispatches on the
                            // same group number.
                            ActivityCompat.requestPermissions(Audio460717.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                        } else {
                            clearPendingRequest();
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearPendingRequest();
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }

        switch (requestType) {
            case 1:
                setSelectedTrackAs(requestArg, 1);
                break;
            case 2:
                setSelectedTrackAs(requestArg, 2);
                break;
            case 3:
                setSelectedTrackAs(requestArg, 4);
                break;
            default:
                break;
        }
        // Cleared only after the work runs directly; the request paths above return early and
        // leave the pending values for the callback.
        clearPendingRequest();
    }

    /**
     * Static entry point that lets code holding an activity reference reach the private overload
     * below.
     */
    static void updatePlaylistFromService(Audio460717 activity, Playlist loadedPlaylist) {
        activity.updatePlaylistFromService(loadedPlaylist);
    }

    // Keeps the loaded playlist in step with the track the service is currently on.
    private void updatePlaylistFromService(Playlist loadedPlaylist) {
        if (audioService == null || loadedPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's playlist does not match ours, the loaded list is accepted only if
            // it is the same playlist; its current index is then recomputed from the player. If
            // the service index is -1 or points at a different item, the service's current item is
            // looked up in the loaded list, first by item and then by URI. An invalid result
            // leaves the loaded index unchanged.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                    return;
                }
                int position = servicePlaylist.getCurrentIndex();
                if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        position = loadedPlaylist.indexOf(currentItem);
                        if (position == -1) {
                            position = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        position = -1;
                    }
                }
                if (loadedPlaylist.isValidIndex(position)) {
                    loadedPlaylist.setCurrentIndex(position);
                }
            }
            // The service's playback state is copied onto the loaded list, so saveListScroll
            // records the real player state.
            loadedPlaylist.playerState = audioService.getState();
        }
        // Reached when the service has no playlist, or matches or shares the playlist; the early
        // return above skips it for an unrelated playlist.
        audioService.setPlaylist(loadedPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast gets the new text and is shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * First step when system settings are not writable: explains, then opens the system
     * write-settings screen for this package with RESULT_SYSTEM_CHANGE_SETTINGS, and
     * onActivityResult continues to the storage step; declining or cancelling drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestType, int requestArg) {
        pendingRequestType = requestType;
        pendingRequestArg = requestArg;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                    startActivityForResult(intent, RESULT_SYSTEM_CHANGE_SETTINGS);
                } else {
                    clearPendingRequest();
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearPendingRequest();
            }
        });
    }

    /**
     * Looks the view up lazily and caches it; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // A color of -1 means: take it from the toolbar theme.
    private void applyThemeColors(int color) {
        // If the toolbar theme attribute is absent (resource id 0), accentColor keeps its previous
        // value.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // The secondary colour starts equal to the accent and is derived from it through the
        // toolbar theme when one exists.
        secondaryColor = accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid row, not a live stream,
     * and for type 1 a telephony-capable device; each failure shows a long toast and stops.
     * Otherwise the item, playlist folder and type go to SetRingtoneService, which reports back
     * through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setSelectedTrackAs(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        } else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Looks the view up lazily and caches it; the blinker and the showTimeView and onStop paths
     * use the same cached view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes the row current on the local playlist, hands that playlist to the service and starts
     * the play action with the index. trackTitleView is nulled so updateControls treats the title
     * as unset and writes the new now-playing text. If not yet bound, the same intent is used to
     * bind and onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter only confirms the row exists; a missing adapter or item means nothing is
        // sent.
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * statusText is updated even when no title view exists yet, so onSaveInstanceState and later
     * comparisons see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the ringtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value throws, so callers must pass one of these three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelResId;
        switch (ringtoneType) {
            case 1:
                labelResId = R.string.ringtone;
                break;
            case 2:
                labelResId = R.string.notification_sound;
                break;
            case 4:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(labelResId);
    }

    /**
     * Gives audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell carrying the name, source, modes and owner class, stores it
     * in the manager's static holder, then passes the resource-array ids for files, titles,
     * descriptions and types. The manager saves after expanding; the refresh animation runs until
     * the expanded or expansion-error broadcast stops it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460717.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460717_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio460717/playlist_155";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio460717_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460717_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460717_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460717_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460717_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460717_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, passing this activity as context and listeners, or gives
     * the existing adapter the current playlist, then restores the saved scroll. The autoplay
     * rules match onServiceConnected: play only when the service is stopped, or paused on another
     * playlist, then clear the request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460717));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a track request or a pending autoplay, nothing else is needed.
                if (!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Looks the bar up if onStop dropped it, then zeroes the bar and the current time.
     */
    private void setInitialSeekBarProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * One shared preferences file for the modes, separate from the activity's own getPreferences
     * file that saveListScroll uses.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins; since getSavedRepeatMode defaults to OFF when nothing is stored, the
     * playlist, service and OFF fallbacks apply only when getModePreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: a stored mode, or SEQUENTIAL by default, wins, and the
     * playlist, service and SEQUENTIAL fallbacks run only without preferences.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()))
                : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by saveListScroll, or to row 0 when none has been stored.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and with a playlist also its player state name and
     * current index, in the activity's own preferences file; it runs from onPause and before a
     * refresh.
     */
    private void saveListScroll() {
        if (layoutManager == null)
            return;

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // If no row is fully visible, the top of the list is stored instead.
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Central gate for mirroring the player: true only when both objects exist and the service
     * holds the same playlist as this activity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 no runtime write-settings grant exists, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only a phone type of NONE counts
     * as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares against the mounted external-storage state.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves the current background untouched; the accent is passed to
     * applyThemeColors, where -1 means take it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * The group id carries the action and the item id the row position, which
     * onContextItemSelected reads back. Track info is offered only for a non-null item, the
     * ringtone entry also needs telephony, and an invalid row gets no menu at all.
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

            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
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
     * Negative positions are ignored; otherwise the tapped row starts playing.
     */
    @Override
    public final void onItemClick(int trackPosition) {
        if (trackPosition < 0)
            return;

        playTrack(trackPosition);

        getAnalyticsEventName();
        getString(R.string.Audio460717_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460717_activity_title);
    }

    /**
     * Asks the shared gate, with the argument none, whether ads may be shown.
     */
    @Override
    protected final boolean shouldShowAds() {
        return licenseChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * After the settings screen, a now-writable system continues to the storage-permission step
     * with the saved type and row; otherwise the pending request is dropped. The base class still
     * sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESULT_SYSTEM_CHANGE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestArg != -1)
                        requestStoragePermission(pendingRequestType, pendingRequestArg);
                } else {
                    pendingRequestType = -1;
                    pendingRequestArg = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first; the views found below belong to the layout it installs
        // through setContentLayout.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460717_activity_title);

        // The controls stub is inflated with the music_controls layout; setInflatedId(NO_ID) keeps
        // the inflated view out of the music_controls id lookup.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached for updatePlayPauseButtons; the other buttons are only wired
        // to onClick.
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

        // The layout must contain the recycler: later code dereferences recyclerView without
        // checking for null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Audio460717.this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarTheme == -1) {
            toolbarTheme = AppTheme.getThemeId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog content, status text and menu flags saved by onSaveInstanceState; a
        // restored pending item marks a fetch that was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation does not replay the
        // launch request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With the playlist manager idle, an expandable playlist is loaded from its saved file and
        // arrives later by broadcast, while a plain one is built inline from the resource arrays
        // and shown at once. If the manager is busy, only the flags are set and the animation
        // resumes; the result arrives through the receiver registered in onStart.
        if (!Audio460717_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460717_track_types, R.array.Audio460717_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = 86400000L;  // 24 hours
                // A fetch or open dialog from before recreation asks the loader for a maximum age
                // of 0 instead of a day.
                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0L;

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio460717/playlist_155";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio460717_track_files,
                        R.array.Audio460717_track_titles, R.array.Audio460717_track_descriptions,
                        R.array.Audio460717_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable
                        = needRefreshAction
                        = Playlist.isExpandable(this, R.array.Audio460717_track_types, R.array.Audio460717_track_files);
            }

            if (Audio460717_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Runs after the controls are inflated so every tinted view can be found.
        applyThemeColors(-1);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items with id -1 are not track rows and go straight to the base class.
        if (id == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                // The three set-as actions check the write-settings grant first and then storage,
                // using the group number as request type.
                if (showRingtoneOption) {
                    if (canWriteSettings())
                        requestStoragePermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings())
                        requestStoragePermission(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings())
                        requestStoragePermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                }
                break;

            case 4:
                // Share text comes from buildNowPlayingText, with the app-name line as fallback; a
                // missing item or playlist shows a toast instead of a share chooser.
                if (showShareOption) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(id);
                        if (shareItem != null) {
                            String shareText = buildNowPlayingText(shareItem);
                            if (shareText.length() == 0) {
                                String appTitle = AppTheme.getAppName(this, toolbarTheme);
                                shareText = getString(R.string.listening_to, appTitle);
                            }

                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Stores the row's item as pending and shows the spinner; onPrepareDialog starts the
            // matching metadata task.
            case 6:
                if (playlist != null) {
                    AudioItem gettingItem = playlist.getItem(id);
                    if (gettingItem != null) {
                        pendingTrackInfoItem = gettingItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download and then play: a play intent for this row is wrapped in a PendingIntent for
            // the cache service to fire later, together with a pending load intent for the
            // playlist file. Fresh request codes from IdGenerator keep the PendingIntents apart,
            // because intents differing only in extras would otherwise match the same one. A bound
            // cache service is called directly, otherwise it is started with a download intent
            // that has autoplay on.
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(id);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String downloadTitle = downloadItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null)
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlistCopy.playlistId);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460717_PlaylistManager.getActionPrefix());
                        if (downloadTitle != null && !downloadTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", downloadTitle);
                        }

                        Intent loadIntent = Audio460717_PlaylistManager.createLoadIntent(this, "Audio460717_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getString(R.string.Audio460717_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without playing: queued directly when the cache service is bound, otherwise
            // started by intent with autoplay off; live streams and non-downloadable items are
            // skipped.
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(id);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(downloadItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the action does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(id);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            // Both groups start the row through the same playTrack path as a tap.
            case 14:
            case 15:
                playTrack(id);

                getAnalyticsEventName();
                getString(R.string.Audio460717_activity_title);
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing, so a menu on any other row sends nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets a row: when it is the playing track the player also seeks to 0; in either
            // case the cached size is zeroed if the cache service is bound, and the rows are
            // redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean postReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                        }

                        postReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(id), 0);

                        postReset = true;
                    }

                    if (postReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the row's cached file, directly through the bound cache service or by
            // starting it with a delete intent.
            case 19:
                if (playlist != null) {
                    AudioItem deletedItem = playlist.getItem(id);
                    if (deletedItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", deletedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(deletedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * The spinner's cancel stops the running task with interruption and removes the dialog so the
     * next show builds a fresh one. The track-info dialog's inflated view is kept in
     * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads for its scroll
     * position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share becomes an always-visible action when enabled. The refresh item is kept only when
        // needRefreshAction is set, and a refresh animation requested before this point starts
        // now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStarted)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and its references dropped so no callback reaches the dialogs
        // after destruction; the blinker is stopped so its timer no longer touches the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Each branch reports handled so the base class is skipped. Refresh saves the scroll and
     * re-expands the playlist, stop sends the stop action, and share builds text from the
     * service's now-playing text when prepared, from the current playlist item otherwise, or from
     * the app name as a last resort.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast selectedToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                selectedToast.show();
                break;

            case R.id.refresh:
                handled = true;
                saveListScroll();
                startPlaylistExpand();

                String eventName = getAnalyticsEventName();
                String activityTitle = getString(R.string.Audio460717_activity_title);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                handled = true;
                String shareTitle = "";

                // The placeholder no-track text is not shared; a remote current item adds its URI
                // after the text, separated by a space.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareTitle.length() > 0)
                            shareTitle = shareTitle + " ";
                        shareTitle = shareTitle + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentPlaylistItem = playlist.getCurrentItem();
                    shareTitle = buildNowPlayingText(currentPlaylistItem);
                }

                if (shareTitle.length() == 0) {
                    String appTitle = AppTheme.getAppName(this, toolbarTheme);
                    shareTitle = getString(R.string.listening_to, appTitle);
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareTitle);

                startActivity(sendIntent);
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll, player state and current track are stored each time the activity leaves the
     * foreground, before recreation can lose them.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the track-info dialog, each section's heading, divider and
     * text are shown only when that field is non-empty, and the description scroll offset is
     * applied in a post so it lands after layout. For the spinner it starts the fetch that fits
     * the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String trackTitle = trackInfoTitle;
                        if (trackTitle == null || trackTitle.length() <= 0)
                            trackTitle = getString(R.string.track_has_no_title);
                        titleText.setText(trackTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posted because scrolling before the new text has been laid out would
                            // be clamped to the old content height.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live streams fetch stream metadata unless their URI matches lastBadHtml, in
                // which case empty metadata is shown at once. Assets are opened under the playlist
                // folder, for example folder Audio460717/playlist_155 and file a.mp3 give
                // Audio460717/playlist_155/a.mp3; other items fetch remotely. A missing item posts
                // the error task.
                AudioItem getItem = pendingTrackInfoItem;
                if (getItem != null) {
                    if (getItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(getItem.uri)) {
                            pendingTrackInfoItem = getItem;
                            Audio460717_StreamInfoListener callback = new Audio460717_StreamInfoListener(this, getItem);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{getItem.uri});
                        } else {
                            showTrackInfo(getItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = getItem;
                        Audio460717_TrackInfoListener callback = new Audio460717_TrackInfoListener(this, getItem);
                        if (getItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetFilename = getItem.uri;
                                String folderPath = playlist != null ? playlist.folder : "Audio460717/playlist_155";
                                if (folderPath != null && !"".equals(folderPath))
                                    assetFilename = folderPath + "/" + assetFilename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio460717_TrackInfoDefaultsTask(this, getItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{getItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio460717_TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entry matching the current mode, falling back to the off entries: any
     * shuffle mode other than SEQUENTIAL checks shuffle-on, and repeat modes other than ONE_TRACK
     * and ALL_TRACKS check repeat-off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();

                int shuffleResId = R.id.shuffle_mode_off;
                if (shuffleMode != ShuffleMode.SEQUENTIAL)
                    shuffleResId = R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleMenu.findItem(shuffleResId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(repeatResId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context-menu group, so group 3 sets type 4 (alarm); the pending
     * request is cleared whatever the outcome, and unknown codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setSelectedTrackAs(pendingRequestArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setSelectedTrackAs(pendingRequestArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setSelectedTrackAs(pendingRequestArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestArg = -1;
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED re-expands from resources and SAVED reloads the file with
     * a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio460717_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;  // 24 hours
                loadPlaylist(maxAge);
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
        // Set just before a configuration change hands the retained instance over; onPause clears
        // it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running, which onCreate uses to pick a
        // zero load age.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, so a restored dialog reopens at the
        // same place in the description.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services together and registers the three local receivers, each
     * guarded so a repeated start registers nothing twice, then refreshes the controls so they
     * reflect the player before any broadcast arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackStreamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            // Bound under the same guard as the audio service, so onStop's paired unbind calls
            // match these two bindings.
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
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev717264.app887919.Audio460717.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460717.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateControls();
    }

    @Override
    public void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding. The
        // sync is cancelled, both services are unbound and the receivers removed, and the cached
        // views are dropped so the next onStart finds them again.
        super.onStop();

        if (playlistExpandable && !Audio460717_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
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

        stopRefreshAnimation();
    }

    //=========================================================================
    //
    // View events
    //
    //=========================================================================

    @Override
    public void onClick(View v) {
        // Play sends the current index, or 0 without a playlist. Previous and next go to the
        // service when it is playing this playlist, otherwise they only move the local index and
        // redraw the rows. The shuffle indicator toggles, and the repeat indicator cycles OFF to
        // ONE_TRACK to ALL_TRACKS and back to OFF.
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed the activity's playlist before the play action, so
                // pressing play switches the player over to this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getAnalyticsEventName();
                String activityTitle = getString(R.string.Audio460717_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast selectedToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                selectedToast.show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                AdvanceReason reason = AdvanceReason.MANUAL;
                playlist.next(reason);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast selectedToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                selectedToast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                shuffleMode = ShuffleMode.SHUFFLE;
                String toastText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, toastText);
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                String toastText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, toastText);
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            String toastText = null;
            switch (repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, toastText);
                    break;

                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, toastText);
                    break;

                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, toastText);
                    break;

                default:
                    break;
            }
        }
    }

    //=========================================================================
    //
    // Ringtone service events
    //
    //=========================================================================

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //=========================================================================
    //
    // Playlist manager events
    //
    //=========================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Results from the playlist manager: a loaded or expanded list replaces the local one,
         * keeps the current modes, is synced with the service and shown; a missing saved list
         * starts an expansion; an expansion error stops the animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: the service should take the new
                // list only when it exists and either has no playlist or already plays the current
                // one.
                boolean updatePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updatePlaylist = false;
                }

                // The modes are read before the swap, so a value stored in preferences, or the old
                // playlist's modes as fallback, carries over to the new list.
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460717_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    updatePlaylistFromService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back so its synced index and state persist.
                    savePlaylist();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev717264.app887919.Audio460717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, minus the save, since the expansion intent already
                // asked the manager to save after expanding; the refresh animation stops even when
                // no playlist came back.
                boolean updatePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updatePlaylist = false;
                }

                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460717_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    updatePlaylistFromService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev717264.app887919.Audio460717.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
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

    //=========================================================================
    //
    // Cache service events
    //
    //=========================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //=========================================================================
    //
    // Service events
    //
    //=========================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Player broadcasts are ignored unless the service is playing this activity's playlist, so
         * another list's playback does not disturb these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the pause button early and zeroes the time; Playing
                    // refreshes everything, which also starts the progress loop; Stopped resets
                    // and blanks a real title; Paused starts the blinking time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showTimeView();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        showTimeView();
                        break;

                    case Stopped:
                        setInitialSeekBarProgress();

                        updatePlayPauseButtons(false);
                        showTimeView();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change, so row contents shown by the adapter
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder; while stopped, a real title currently
                // shown is replaced with an empty string instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the background work reads the playlist and both services
         * through it.
         */
        Audio460717 activity;

        @Override
        protected final Object doInBackground(Object[] arr) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                AudioItem iterationItem;
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // With the service on another playlist, a placeholder item stands in for
                        // the current one, and samePlaylist is false, so no row gets a play state.
                        currentItem = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled())
                            break;

                        iterationItem = activity.playlist.getItem(i);
                        if (iterationItem != null) {
                            String path = iterationItem.uri;
                            boolean isCurrent = iterationItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.downloaded) {
                                    // An item counts as found only with caching enabled and its
                                    // named file present; with caching disabled, every item marked
                                    // downloaded is therefore marked not downloaded.
                                    boolean found = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (!found) {
                                        activity.audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the downloaded flag is settled
                                    // either way: the flag is set when the file exists, and
                                    // otherwise the state falls back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean found = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                        if (found) {
                                            activity.audioCacheService.setItemDownloaded(path, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState downState = cacheItem.state;
                                // With automatic download enabled, items still QUEUED are queued
                                // again, skipping live streams and non-downloadable items.
                                if (downloadEnabled && downState == CacheItem.CacheState.QUEUED) {
                                    if (iterationItem.isDownloadable() && !iterationItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(iterationItem.uri);
                                    }
                                } else if (downState == CacheItem.CacheState.PLAYING || downState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file reconciliation runs; play states are
                    // left untouched.
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled())
                            break;

                        iterationItem = activity.playlist.getItem(i);
                        if (iterationItem != null) {
                            String path = iterationItem.uri;
                            if (activity.audioCacheService.hasCacheItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.downloaded) {
                                    boolean found = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (!found) {
                                        activity.audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean found = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                        if (found) {
                                            activity.audioCacheService.setItemDownloaded(path, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the sync was not cancelled,
         * changed something and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
