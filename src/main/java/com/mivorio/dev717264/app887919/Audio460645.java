/*
 * Shows one audio playlist with playback controls. The playlist is either built straight from
 * resource arrays or, when those arrays need expanding, loaded, expanded and saved to a JSON file
 * through a playlist manager service, and is then shown in a RecyclerView. The screen binds to an
 * audio playback service and an audio cache service in onStart and unbinds in onStop; taps on the
 * transport buttons, options menu and per-item context menu become intents or calls to those
 * services. Local broadcasts from the playback service and the playlist manager come back through
 * inner receivers to update the seek bar, play and pause buttons, title and list. The activity's
 * playlist, the bound service references and the pending permission request fields are shared
 * state that these callbacks read and change in turn. Track info dialogs are filled by background
 * tasks, and their contents survive recreation through the saved instance bundle.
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
 * The activity is its own click listener for the transport buttons and the adapter's listener for
 * item clicks and context menus, so the list hands row positions straight back to this class,
 * which uses them as playlist indexes.
 */
public class Audio460645
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Maximum age passed to the playlist manager when loading the saved playlist: 24 × 60 × 60 ×
     * 1000 = 86,400,000 milliseconds, one day.
     */
    private static final long PLAYLIST_EXPIRATION_TIME = 24 * 60 * 60 * 1000;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It must
     * differ from 1, 2 and 3, which ensureStoragePermission uses as runtime permission request
     * codes for the three sound types.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean sEnabled = true;
    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it
     * whether ads are allowed.
     */
    private static MivorioActivity.AdGate sAdChecker = new MivorioActivity.AdGate();
    private int backgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared against the no-track string to decide whether a title may be
     * replaced or cleared.
     */
    private String currentTrackTitle;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * connection arrives, so every use checks it. onStop unbinds but leaves this reference set.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's connected and disconnected callbacks.
     */
    private boolean cacheBound;
    /**
     * Cache service reference from cacheConnection. CacheSyncTask, cacheFileExists and the
     * download context actions read it, and fall back to starting the cache service by intent when
     * it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation started once the cache service connects; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents and scroll offset of the track info dialog. audioItemInfo writes the text fields,
     * onPrepareDialog reads them, and all are carried across recreation in the saved bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched while the progress dialog (id 3) is up. Non-null
     * means a fetch is pending; it is saved as GettingTrackInfo and cleared once results are shown
     * or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task for the progress dialog; cancelled when that dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info lookup came back as the empty metadata. isChangedHtml
     * compares against it so the same stream is not queried again. Volatile, so a write made on
     * one thread is seen on others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager. It decides whether
     * onCreate loads the saved file, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both a playlist and the playback service are
     * available; refreshList and onServiceConnected each clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework retains state for a configuration change and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the refresh menu item
     * existed. onCreateOptionsMenu replays it through startProgress, and it is saved across
     * recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be showing. onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate reads the theme id; used to look up the app name for share text.
     */
    int styleIndex = -1;
    /**
     * Sound-type group (1, 2 or 3) and row position waiting on a settings or storage permission
     * answer; -1 in both means nothing is pending. They persist across the asynchronous dialog,
     * settings screen and permission callbacks that finish the request.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast
     * instead of creating another.
     */
    private Toast toast = null;
    /**
     * Tint colours for the controls. applyThemeColors replaces both with theme-derived values, and
     * the shuffle and repeat indicators switch between them to show on and off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;
    /**
     * serviceBound is true while the playback connection is live. bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while the connection is pending.
     * onStop unbinds when either is set and resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showContextShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blink timer applies on its next tick; flipped on every tick.
     */
    private boolean timeVisible = false;
    /**
     * Bound to the thread that creates the activity; dialog work triggered by metadata task
     * results is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of refreshList or onServiceConnected first has both a playlist and the
     * service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Playback service connection. Once connected it refreshes the controls, reconciles this
     * activity's playlist with the one the service holds, and carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // audioService can still be null after this line, so each step below checks it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            // Restarts the blinking time label when reconnecting to a service that is paused on
            // this playlist.
            if ((audioService != null) && isServicePlayingPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }
            // If the service already holds this same playlist, the activity adopts the service's
            // instance so both work on one object, keeping its current index and order. A missing
            // or empty service playlist is replaced by ours. A non-empty service playlist that is
            // a different playlist is left as it is. In both changing cases auto-play is turned
            // off and the start position reset to 0.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) listView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // The requested track is played only if the service is stopped, or paused on a
                // different playlist; a pause on this playlist keeps the user's place. The request
                // is consumed either way, so it fires at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are set after binding because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. It points the service at the shared cache file, merges this
     * activity's own cache file into it, then starts CacheSyncTask, which needs audioCacheService
     * already set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460645_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads everything through this field, so it must be set before execute.
            cacheTask.activity = Audio460645.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // trackInfoLoader is dropped together with the cache binding.
            trackInfoLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkHelper =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    // Each tick shows or hides the current time, so two ticks make one full on/off
                    // cycle.
                    if (currentTimeView != null) {
                        if (timeVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        timeVisible = !timeVisible;
                    }
                }
            });

    /**
     * Moves the seek bar and time label to the service position, then reposts itself every 1000 ms
     * only while the service is playing, so it stops on its own when playback pauses or stops;
     * updatePlaybackUi and the Playing broadcast start it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means no position is available; the label then reads 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the options menu is
     * not yet built, the request is stored in refreshInProgress and onCreateOptionsMenu calls this
     * again once the item exists.
     */
    void startProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh progress view if present and drops any deferred request, so a later
     * menu rebuild does not show it again.
     */
    void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the playback service.
     * The seek bar is looked up again on each call because onStop clears the cached reference.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // When the service is missing or holds another playlist, the controls show an idle state
        // even if that other playlist is playing, and the list is redrawn so no row shows as
        // active.
        if ((audioService == null) || !isServicePlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeText();
            RecyclerView.Adapter adapter = listView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        // Until the service is prepared, duration and position are not read and the bar stays at
        // 0.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is filled from the service only when there is none yet or it is the
            // no-track text, so titles set by broadcasts are not overwritten.
            if ((trackTitleView == null) || (currentTrackTitle == null) ||
                    currentTrackTitle.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            // A duration of -1 shows as 0:00.
            setTotalTime(((duration != -1) ? TimeFormatter.format(duration) : "0:00"));
            // Starts the one-second progress loop while playback is running.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000L);
        }
        else
            seekBar.setProgress(0);

        // The listener is set on each call, replacing the previous one. A user drag seeks the
        // service only while it holds this playlist, but the time label follows the drag in every
        // case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    if (isServicePlayingPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Asks the playlist manager service to write the current playlist to the JSON file. The
     * playlist is handed over through the manager's static setter before the service is started,
     * so it is in place when the save runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.action.SAVE",
                null, this, Audio460645_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460645_playlist.json");
        Audio460645_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and forces the time visible; without the second step, a stop during the
     * hidden phase would leave the label invisible.
     */
    private void showTimeText() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text for an item: the title, followed in brackets by whichever of artist, album
     * and year are non-empty, comma separated, and for remote items a space and the URI. For
     * example, title Song, artist Band, no album and year 1999 give Song (Band, 1999). With no
     * title the URI alone is used, and a null item gives an empty description. The result is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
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

                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }

                if (item.isRemote())
                    description = ((title.length() > 0) ? title + " " : title) + item.uri;
                else
                    description = title;
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the age limit as an
     * extra; onCreate passes 0 instead of one day when a track info dialog is being restored. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.action.LOAD",
                null, this, Audio460645_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460645_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the track info dialog fields. With real metadata (anything other than the shared empty
     * instance, compared by identity), the title gets the current song title appended after a
     * blank line, and a status block is built: online when status is non-zero, then listener
     * counts, peak, maximum and bitrate, one per line. Artist, album and year are always set
     * empty, so those sections stay hidden.
     */
    private void audioItemInfo(AudioItem trackItem, TrackMetadata trackInfo) {
        String shoutcastInfo;
        if ((trackInfo != null) && (trackInfo != TrackMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                    ? trackItem.title + separator + separator + trackInfo.getSongTitle()
                    : trackItem.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString((trackInfo.status != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            trackInfo.bitrate)).toString();
        }
        else {
            trackInfoTitle = trackItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Clears the pending fetch first so saved state no longer records it, then posts the dialog
     * switch to the handler. That runnable removes the progress dialog, fills the fields, resets
     * the scroll, and sets showingTrackInfo before showDialog(2), because onPrepareDialog fills
     * the dialog only while that flag is set.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    audioItemInfo(trackItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isChangedHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other unlisted mode show the plain shuffle icon dimmed; SHUFFLE keeps the
     * current icon and tints it with the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling when
     * shuffle is turned on. It then updates the indicator, stores the mode name under
     * PLAYLIST_MODE for loadShuffleMode, and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // the service's playlist only needs its own shuffle when it is not the one shuffled above
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the accent colour,
     * and ALL_TRACKS the plain icon in the accent colour; the final SRC_IN filter sets the colour
     * for all three.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the activity's playlist, updates the indicator, and stores
     * the mode name under REPEAT_MODE, where loadRepeatMode and so getRepeatMode find it next
     * time.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * OK and Cancel share one click listener, so the listener must switch on which button was
     * pressed. The cancel listener covers back-key or outside-touch dismissal, which triggers
     * neither button.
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
     * Exactly one of play and pause is visible. The playing flag is forced false unless the
     * service holds this playlist, so playback of another playlist shows the play button here.
     * Buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isServicePlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the cache file name through the cache service's item path. Returns false when the
     * service is missing or the name is null or empty. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean cacheFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * True when the URI is non-null and differs from the last stream whose lookup failed; a null
     * URI gives false.
     */
    private boolean isChangedHtml(String trackUri) {
        return (trackUri != null) && !trackUri.equals(lastBadHtml);
    }

    /**
     * Records the request before anything else, because the answer may arrive later through the
     * rationale dialog or the permission callback. Without storage permission it either explains
     * first, when the system asks for a rationale, or requests straight away, using the sound type
     * as request code so onRequestPermissionsResult can pick the sound type. With permission it
     * sets the sound now and clears the pending state.
     */
    private void ensureStoragePermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingType as the request code; it still holds the
                                        // type recorded above unless another request replaced it
                                        // meanwhile.
                                        ActivityCompat.requestPermissions(Audio460645.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        return;
                                    default:
                                        // Declining drops the pending request, so a later settings
                                        // result does not resume it.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            return;
        }
        // type is the context menu group: 1 ringtone, 2 notification, 3 alarm
        switch (type) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package. The answer
     * comes back in onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which resumes with
     * ensureStoragePermission using the recorded type and position; declining or cancelling clears
     * them.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                return;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Looks the view up once and caches it; does nothing if the layout has no such view.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * With -1, the accent colour becomes the text colour of the toolbar theme, or stays unchanged
     * when there is no toolbar theme; any other value is used directly. dimColor is the theme's
     * secondary colour derived from the accent, or the accent itself without a toolbar theme.
     * Transport controls, title and times get the accent; shuffle and repeat indicators start
     * dimmed.
     */
    private void applyThemeColors(int complexBackgroundColor) {
        if (complexBackgroundColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                complexBackgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = complexBackgroundColor;
            }
        }
        else {
            accentColor = complexBackgroundColor;
        }

        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream, and, for the ringtone type only, that the device has
     * telephony. Each failure shows a long toast and stops. Otherwise the item, its folder and the
     * type go to SetRingtoneService, whose result arrives as a broadcast.
     */
    private void setAsRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(position)) ?
                playlist.getItem(position)
                : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds can still be set without telephony.
        if (!hasTelephony() &&
                (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtone = new Intent(this, SetRingtoneService.class);
        setRingtone.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
        setRingtone.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtone.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtone);
    }

    /**
     * Cached lookup like setTotalTime; the blink timer toggles the visibility of this same view.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Moves the playlist cursor first, so the selection changes even when nothing plays. Playback
     * needs both a row at that position in the adapter and a service reference: the playlist is
     * handed to the service, which is then started with the track index. trackTitleView is cleared
     * so the next title update looks it up again.
     */
    private void playTrack(int positionToPlay) {
        if (playlist != null)
            playlist.setCurrentIndex(positionToPlay);

        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        AudioItem track = (adapter != null) ?
                (AudioItem) adapter.getItem(positionToPlay)
                : null;
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", positionToPlay);
            startService(playerIntent);
            trackTitleView = null;
            // After onStop the reference can remain while the binding is gone; rebinding then
            // leaves the UI refresh to onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Stores the text even when no view is found, so it can be saved and compared later.
     */
    private void setTrackTitle(String title) {
        currentTrackTitle = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, and every caller here passes one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameResId);
    }

    /**
     * Lower-cases the joined text, so the result is audio_event.
     */
    private static String getEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A template playlist carrying the name, source, current shuffle and repeat modes
     * and owner class is handed over through the static setter before the service starts. Progress
     * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls stopProgress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio460645_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460645/playlist_86";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460645_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460645_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460645_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460645_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460645_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460645_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use with this activity
     * as both listeners, and restores the saved scroll position. When the service is available it
     * then runs any pending auto-play. An explicit track index takes precedence and is consumed
     * even if not played; otherwise track 0 plays only when autoPlayPending is set. Either play
     * needs the service stopped, or paused on another playlist.
     */
    private void refreshList() {
        if (listView == null)
            return;

        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460645));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request nothing more is done, and autoPlayPending stays false.
                if (!autoPlayPending)
                    return;
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping playback
     * continuity; in the callers shown, playlist already refers to newPlaylist when this runs. If
     * the service's playlist matches neither the current playlist nor the new one, the service
     * keeps it and nothing changes. Otherwise the service's player state is copied across, and the
     * new playlist replaces the service's one with start position 0.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if ((audioService == null) || (newPlaylist == null))
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;
                // keep the service's current track selected in the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is reused directly when it still points at the playing item.
                // Otherwise the item is searched for in the new playlist, first as an item and
                // then by URI. For example, with service index -1 and the playing item found at
                // position 2 of the new list, the new playlist's current index becomes 2; if it is
                // not found, the index stays -1 and is not applied.
                if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Mode preferences under a fixed file name, holding REPEAT_MODE and PLAYLIST_MODE; the scroll
     * state uses the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the stored preference first, then the activity's playlist, then the service, then OFF.
     * loadRepeatMode supplies OFF as its default whenever preferences exist, so the later
     * fallbacks apply only when there are none.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Same order for shuffle, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same for ShuffleMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the stored first row, or to 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's player state and current index when a playlist exists. Called before expanding
     * and in onPause so refreshList can restore the place.
     */
    private void saveScrollState() {
        if (layoutManager == null)
            return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds this same playlist, whatever its playback state. Most UI
     * updates, and every service broadcast, are gated on it.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 this check does not exist, and the answer is always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing telephony manager counts as telephony present; PHONE_TYPE_NONE, as on devices
     * without a phone radio, means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Compares with the literal value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * -1 for the background keeps the current background colour. The second colour is passed on to
     * applyThemeColors, where -1 means derive it from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int complexBackgroundColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc != null)
                mc.setBackgroundColor(this.backgroundColor);
        }
        applyThemeColors(complexBackgroundColor);
    }

    /**
     * Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id carries the row position, which onContextItemSelected reads back.
     * Track info is offered only for a non-null item, and ringtone only with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (showRingtoneMenu && hasTelephony())
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (showNotificationMenu)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (showAlarmMenu)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (showContextShare)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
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
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio460645_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460645_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sAdChecker.isAllowed(this, "none");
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
     * On return from the write-settings screen: if the permission is now granted and a request is
     * pending, it continues with the storage check; otherwise the pending request is dropped. The
     * base class still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1))
                    ensureStoragePermission(pendingType, pendingIndex);
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and indicator buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Play gives the service this playlist and starts it at the playlist's current index, or
        // at 0 with no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(playerIntent);
                getEventName();
                getString(R.string.Audio460645_activity_title);
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return;
        }
        // When the service holds this playlist, previous and next go to the service. Otherwise
        // only the local playlist cursor moves, and the list is redrawn to show the new selection.
        // Without a playlist a toast is shown.
        if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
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

    /**
     * Decodes the context menu entry: the item id is the row position and the group id is the
     * action. An id of -1 is not one of the row menus and goes to the base class. Handled groups
     * return true even when a guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int menuGroupId = item.getGroupId();
        // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts the
        // fetch for that item.
        if (menuGroupId == 6) {         // track info
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(position);
                if (playlistItem != null) {
                    pendingTrackItem = playlistItem;
                    showDialog(3);
                }
            }
            return true;
        }
        AudioItem trackItem;
        Intent intent;
        switch (menuGroupId) {
            case 1:         // ringtone
                if (!showRingtoneMenu)
                    break;
                // Sound types need write-settings permission first and storage permission second.
                // When settings access is missing, the flow goes through the system screen and
                // resumes from onActivityResult.
                if (canWriteSettings())
                    ensureStoragePermission(1, position);
                else
                    requestWriteSettingsPermission(1, position);
                break;
            case 2:         // notification sound
                if (!showNotificationMenu)
                    break;
                if (canWriteSettings())
                    ensureStoragePermission(2, position);
                else
                    requestWriteSettingsPermission(2, position);
                break;
            case 3:         // alarm sound
                if (!showAlarmMenu)
                    break;
                if (canWriteSettings())
                    ensureStoragePermission(3, position);
                else
                    requestWriteSettingsPermission(3, position);
                break;
            case 4:         // share
                if (!showContextShare)
                    break;
                // Share text comes from describeItem, or from the app name when that text is
                // empty.
                Intent share = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String shareMessage = describeItem(audioItem);
                        if (shareMessage.length() == 0)
                            shareMessage = getString(R.string.listening_to, AppTheme.getAppName(this, styleIndex));
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (share != null)
                    startActivity(share);
                break;
            case 11:        // download and play
                if (playlist == null)
                    break;
                trackItem = playlist.getItem(position);
                if ((trackItem == null) || !trackItem.isDownloadable() || trackItem.type.isLiveStream())
                    break;
                // Distinct request codes keep each PendingIntent separate, since pending intents
                // with equal intents and request codes are treated as the same one.
                int playRequestCode = IdGenerator.next();
                Playlist dnpPlaylist = playlist;
                String dnpTitle = trackItem.title;
                // The play intent carries what the audio service needs to start this track after
                // the download: index, player type, playlist id, manager prefix, title, and a
                // pending load intent for reloading the playlist file.
                intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                if (dnpPlaylist != null)
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", dnpPlaylist.id);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460645_PlaylistManager.getPrefix());
                if ((dnpTitle != null) && !dnpTitle.isEmpty())
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", dnpTitle);
                Intent loadIntent = Audio460645_PlaylistManager.createLoadIntent(this, "Audio460645_playlist.json");
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this,
                        playRequestCode, intent, 0);
                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service downloads directly and fires the play intent afterwards;
                // otherwise the same request goes to the cache service by intent.
                if (audioCacheService != null)
                    audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
                else {
                    Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(downloadIntent);
                }
                getEventName();
                getString(R.string.Audio460645_activity_title);
                break;
            case 12:        // download
                if (playlist == null)
                    break;
                trackItem = playlist.getItem(position);
                if ((trackItem == null) || !trackItem.isDownloadable() || trackItem.type.isLiveStream())
                    break;
                // Without a bound cache service, the download is requested by intent with
                // auto-play off.
                if (audioCacheService == null) {
                    intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                    startService(intent);
                    break;
                }
                audioCacheService.queueDownload(trackItem.uri);
                break;
            case 13:        // cancel download
                // Cancelling needs the bound cache service.
                if ((playlist == null) || (audioCacheService == null))
                    break;
                trackItem = playlist.getItem(position);
                if (trackItem != null)
                    audioCacheService.cancelDownload(trackItem.uri);
                break;
            case 14:
            case 15:        // play
                playTrack(position);
                getEventName();
                getString(R.string.Audio460645_activity_title);
                break;
            // Pause and stop act only when the selected row is the service's current track in this
            // playlist; for any other row they do nothing.
            case 16:        // pause
                if ((audioService == null) || (playlist == null))
                    break;
                if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position))
                    break;
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            case 17:        // stop
                if ((audioService == null) || (playlist == null))
                    break;
                if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position))
                    break;
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            // For the service's current track this seeks to 0. In both branches the cache service,
            // if bound, resets the stored size for that URI to 0, and the list is redrawn when
            // anything changed.
            case 18:        // reset position
                if ((audioService != null) && (playlist != null)) {
                    boolean needUiUpdate = false;
                    boolean selectedIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (selectedIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        needUiUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        needUiUpdate = true;
                    }
                    if (needUiUpdate) {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Removes the cached file for the item, by direct call or by intent when the cache
            // service is not bound.
            case 19:        // remove from cache
                if (playlist == null)
                    break;
                trackItem = playlist.getItem(position);
                if (trackItem == null)
                    break;
                if (audioCacheService == null) {
                    intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                    startService(intent);
                    break;
                }
                audioCacheService.deleteCache(trackItem.uri);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the view, then chooses how to obtain the playlist. The music controls stub is
     * inflated before the buttons are looked up, because the buttons live in that layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460645_activity_title);
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id set in the inflated layout rather than replacing it.
            placeholder.setInflatedId(View.NO_ID);
            View view = placeholder.inflate();
            if (view == null)
                placeholder.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The list, layout manager and theme index must exist before refreshList runs further
        // down.
        listView = (RecyclerView) findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        if (styleIndex == -1) styleIndex = AppTheme.getThemeId(this);

        boolean gettingTrackInfo;
        // Restores dialog and progress state. A pending fetch counts as getting track info, which
        // changes the age limit used for loading below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTrackTitle = savedInstanceState.getString("StatusText");
            if (currentTrackTitle != null)
                setTrackTitle(currentTrackTitle);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            gettingTrackInfo = false;

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is idle, an expandable playlist is loaded from its saved file, with the
        // result arriving by broadcast, while any other playlist is built directly from the four
        // arrays and shown at once. If the manager is busy loading or expanding, only the flags
        // are worked out on a fresh start, and progress is shown while expanding; the result
        // arrives through the receiver registered in onStart.
        if (!Audio460645_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460645_track_types, R.array.Audio460645_track_files);
            if (playlistExpandable) {
                // Age 0 is passed while a track info dialog is showing or being fetched, one day
                // otherwise; needRefreshAction is set first so the menu keeps its refresh item.
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? PLAYLIST_EXPIRATION_TIME : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460645/playlist_86";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio460645_track_files, R.array.Audio460645_track_titles,
                        R.array.Audio460645_track_descriptions, R.array.Audio460645_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // The built playlist gets the stored modes and this class as owner before
                // refreshList binds it to the list.
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio460645_track_types, R.array.Audio460645_track_files);
            if (Audio460645_PlaylistManager.isExpanding(this))
                startProgress();
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            screenRotation = display.getRotation();

        // -1 derives the accent from the toolbar theme; this runs after inflation so the controls
        // exist to be tinted.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog and 3 is the indeterminate progress
     * dialog shown while metadata is fetched. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on dismissal keeps the saved state from
                                // reopening the dialog after recreation.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog abandons the fetch and removes the dialog
                        // so it is rebuilt next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * The share item is either forced into the action bar or removed. The refresh item is kept
     * only when needRefreshAction is set, and a deferred progress request is replayed now that the
     * item exists; otherwise the item is removed and refreshMenuItem cleared, so progress calls
     * skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any metadata fetch and stops the blink timer before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items are consumed only when a playlist exists; the shuffle
     * items report not consumed, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // Saving the scroll first lets refreshList restore the same place after the
                // playlist is rebuilt.
                saveScrollState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460645_activity_title);
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                consumed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                consumed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                consumed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            // Share text order: the service's now-playing text when prepared (not the no-track
            // text), with the URI appended for remote items; else the playlist's current item;
            // else the app name.
            case R.id.share: {
                String shareChoiceMessage = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                        shareChoiceMessage = getString(R.string.listening_to, title);
                    AudioItem audio = audioService.getCurrentItem();
                    if ((audio != null) && audio.isRemote()) {
                        if (shareChoiceMessage.length() > 0)
                            shareChoiceMessage += " ";
                        shareChoiceMessage += audio.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareChoiceMessage = describeItem(playlist.getCurrentItem());
                }
                if (shareChoiceMessage.length() == 0)
                    shareChoiceMessage = getString(R.string.listening_to, AppTheme.getAppName(this, styleIndex));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareChoiceMessage);
                startActivity(share);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position so it can be restored when the list is refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it fills the five sections, hiding the
     * heading, line and text of each empty one. For 3 it starts the fetch that matches the pending
     * item's kind: live stream, asset, or remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || (trackInfoView == null))
                return;

            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null)
                title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the new text has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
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
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
        else if (id == 3) {
            final AudioItem trackItem = pendingTrackItem;
            // Without a pending item, the progress dialog is removed on a later pass of the
            // message loop rather than from inside this callback.
            if (trackItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // A live stream whose last lookup failed is not queried again; it goes straight to the
            // empty metadata.
            if (trackItem.type.isLiveStream()) {
                if (!isChangedHtml(trackItem.uri)) {
                    showTrackInfo(trackItem, TrackMetadata.empty());
                    return;
                }
                pendingTrackItem = trackItem;
                TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata trackInfo) {
                        // remember a stream whose status page could not be read so it is not queried again
                        lastBadHtml = (trackInfo == TrackMetadata.empty()) ? trackItem.uri : null;
                        showTrackInfo(trackItem, trackInfo);
                    }
                };
                StreamInfoTask metadataGetter = new StreamInfoTask(streamInfoListener);
                trackInfoTask = metadataGetter;
                metadataGetter.execute(new String[]{trackItem.uri});
                return;
            }
            pendingTrackItem = trackItem;
            TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(TrackMetadata trackInfo) {
                    showTrackInfo(trackItem, trackInfo);
                }
            };
            // Assets are opened as file descriptors under the playlist folder: folder F and name
            // a.mp3 give F/a.mp3, while a null or empty folder uses the name alone. Without a
            // playlist, the fixed default folder is used.
            if (trackItem.isAsset()) {
                AssetInfoTask metadataGetter = new AssetInfoTask(trackInfoListener);
                trackInfoTask = metadataGetter;
                try {
                    String assetTrackName = trackItem.uri;
                    String assetFolder = playlist != null ? playlist.folder : "Audio460645/playlist_86";
                    String assetPath = ((assetFolder != null) && !"".equals(assetFolder))
                            ? assetFolder + "/" + assetTrackName : assetTrackName;
                    metadataGetter.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                } catch (IOException e) {
                    // An unreadable asset still ends in the info dialog, showing the item's own
                    // title and description with empty metadata.
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfo(trackItem, TrackMetadata.empty());
                            }
                        });
                    }
                }
                return;
            }
            // Any other item is fetched from its URI by RemoteInfoTask.
            RemoteInfoTask metadataGetter = new RemoteInfoTask(trackInfoListener);
            trackInfoTask = metadataGetter;
            metadataGetter.execute(new String[]{trackItem.uri});
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; repeat defaults
     * to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem shuffleSubmenuItem = shuffleSubmenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleSubmenuItem != null)
                    shuffleSubmenuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatSubmenuItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatSubmenuItem != null)
                    repeatSubmenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type chosen in ensureStoragePermission, and the position comes
     * from pendingIndex. Pending state is cleared whatever the outcome, and other codes go to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * For expandable playlists, refreshes ads and reacts to the manager's stored status: EXPANDED
     * expands again, and SAVED reloads the file with the one-day limit. Other statuses leave the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460645_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_EXPIRATION_TIME);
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
     * Marks that state is being retained for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The dialog's scroll position is read live only while it
     * is showing; otherwise no scroll value is saved, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        savedInstanceState.putString("StatusText", currentTrackTitle);
    }

    /**
     * Reads the player type, binds both services once, registers the three local receivers, then
     * refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together here and unbound together in onStop; bindRequested
        // prevents a second bind while the first connection is pending.
        if (!serviceBound &&
                !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent; onStop unregisters and nulls
        // them, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter loadPlaylistFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadPlaylistFilter.addAction("com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loadPlaylistFilter.addAction("com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            loadPlaylistFilter.addAction("com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loadPlaylistFilter.addAction("com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.broadcast.ERROR");
            loadPlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, loadPlaylistFilter);
        }

        // With no service reference yet, this shows the idle state; onServiceConnected refreshes
        // again once bound.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers, drops cached views
     * that later calls look up again, and hides refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460645_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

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
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts; both return without further
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action))
                return;
        }

    }

    /**
     * Receives the playlist manager's results. playlistIsPlaying is worked out against the old
     * playlist before it is replaced, and it is also true when the service has no playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio460645_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored modes override whatever the loaded file held.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading writes the playlist back with the modes just
                    // applied.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isServicePlayingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
                return;
            }

            if ("com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, it is rebuilt from the arrays.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio460645_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress stops even when no playlist came back.
                stopProgress();
                return;
            }

            if ("com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on a status name that is not a PlaylistStatus; only
                // ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status != null)
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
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
     * Updates the controls from playback service broadcasts. Everything is ignored unless the
     * service holds this playlist, so playback of another playlist does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist())
                return;

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is missing or is not a state name. Preparing shows
                // the pause button and resets the time before audio starts. Stopped resets the bar
                // and buttons and blanks a real title. Playing does a full refresh, which restarts
                // the progress loop. Paused starts the blinking time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showTimeText();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showTimeText();
                        if ((currentTrackTitle != null) &&
                                !currentTrackTitle.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeText();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows reflect the new state.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is only applied while a seek bar is cached; before
                    // updatePlaybackUi finds one, the broadcast is ignored.
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. After a stop, a real track's text is replaced by
                // blank so the stopped title stays cleared.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (currentTrackTitle != null) &&
                            !currentTrackTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Error text is shown in the title slot.
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }

    }

    // Brings the cache state of every playlist item in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; all playlist and service access goes through it.
         */
        Audio460645 activity;

        /**
         * Reconciles each playlist item's cache entry with what is on disk and, when the player is
         * bound, with what the player is doing. Returns whether anything changed, which
         * onPostExecute uses to decide on a redraw. The loop checks isCancelled on every item, so
         * the cancel in onStop stops it between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Downloaded files count only while caching is enabled, and queued items are
                // re-queued only while auto-download is enabled.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, a placeholder item stands in; every
                    // use of isCurrent below is paired with playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;
                        String uri = track.uri;
                        boolean isCurrent = track.isSameAs(currentItem);
                        if (activity.audioCacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A downloaded entry whose file is gone, or whose file does not count
                            // because caching is disabled, is marked not downloaded. An entry in
                            // state DOWNLOADED without the flag is marked downloaded when the file
                            // exists, or reset to NONE otherwise. For example, a DOWNLOADED entry
                            // with no file on disk becomes NONE and sets changed to true.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items are handed to the download queue again, skipping live
                            // streams and items that cannot be downloaded. Entries still marked
                            // PLAYING or STREAMING that are not the current item of this playlist
                            // become STOPPED.
                            if (networkAvailable && (status == CacheItem.CacheState.QUEUED)) {
                                if (track.isDownloadable() && !track.type.isLiveStream())
                                    activity.audioCacheService.queueDownload(track.uri);
                            }
                            else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
                                    (!playingThisPlaylist || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's status follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused; any other state leaves the entry as it is.
                        if (playingThisPlaylist && isCurrent) {
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    newStatus = CacheItem.CacheState.STREAMING;
                                else
                                    newStatus = CacheItem.CacheState.PLAYING;
                            }
                            else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without the player, only the downloaded flags are reconciled, by the same
                    // rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;
                        String uri = track.uri;
                        if (!activity.audioCacheService.hasCacheItem(uri))
                            continue;
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                            if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                continue;
                            activity.audioCacheService.setItemDownloaded(uri, false);
                        }
                        else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                activity.audioCacheService.setItemDownloaded(uri, true);
                            else
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground; the list is redrawn only when the task was
         * not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.listView != null)) {
                RecyclerView.Adapter adapter = activity.listView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
