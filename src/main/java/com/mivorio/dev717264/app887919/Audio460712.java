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

public class Audio460712 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Ids for the two managed dialogs: onCreateDialog builds each one once, and onPrepareDialog
     * fills the info dialog from the trackInfo fields or, for the waiting dialog, starts the
     * background lookup whose result later replaces it with the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAITING = 3;

    private static boolean initialized = true;

    /**
     * Static, so one gate object is shared by all instances of this activity; shouldShowAds asks
     * it whether ads may be shown.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the info dialog, a
     * lookup in progress, the status text and the refresh-spinner flags survive recreation such as
     * a rotation.
     */
    private static final String STATE_SHOWING_DIALOG = "ShowingTrackInfo";
    private static final String STATE_PENDING_ITEM = "GettingTrackInfo";
    private static final String STATE_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    // Menu Groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * The group id of a context-menu entry selects the action in onContextItemSelected, while the
     * entry's item id carries the playlist position of the row that was long-pressed.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_ON_PLAY = 11;
    private static final int GROUP_CACHE_ON_FINISH = 12;
    private static final int GROUP_CACHE_REMOVE = 13;
    private static final int GROUP_LOAD_PLAY = 14;
    private static final int GROUP_PLAY_MENU = 15;
    private static final int GROUP_PAUSE_MENU = 16;
    private static final int GROUP_STOP_MENU = 17;
    private static final int GROUP_RESTART_MENU = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * These values serve both as the selector in requestRingtonePermission and as request codes
     * for the storage permission prompt, and onRequestPermissionsResult maps each back to a
     * RingtoneManager type.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult matches it to continue the ringtone flow.
     */
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
    /**
     * -1 means the theme id has not been read yet; onCreate fills it, and the share actions pass
     * it when asking for the app name.
     */
    int colorIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * Hold the chosen sound type and row while a permission prompt or the settings screen is up;
     * -1 in either means nothing is pending, and every decline, cancel or completion path resets
     * both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start equal; applyThemeColor replaces them from the given colour or the toolbar
     * theme, and the indicator methods tint with the active one for an enabled mode and the
     * inactive one otherwise.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private int controlsBackgroundColor;
    private boolean shareActionEnabled = true;
    private boolean titleBlinkOn = false;
    /**
     * Each run of the timer flips the current-time text between visible and invisible, so the time
     * blinks; resetTitleBlink stops the timer and forces the text back to visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Kept after onCreateDialog inflates it, so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Text for the info dialog, filled by showTrackInfo and saved across recreation; showTrackInfo
     * sets artist, album and year to empty strings, so onPrepareDialog hides those rows for every
     * lookup it shows.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose details are being fetched and the task fetching them; both are cleared when a
     * result arrives, when the waiting dialog is cancelled, or on destroy, and pendingItem is
     * saved so a lookup restarts after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's uri by hasNewHtml; when they are equal the stream lookup is
     * skipped and the dialog opens without stream details.
     */
    volatile String lastBadHtml;
    /**
     * Created with the activity, so its runnables run on the main thread; the lookup listeners
     * post through it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * True when the resource arrays need expanding by the playlist manager; then the playlist
     * arrives through load or expand broadcasts and is saved in onStop, instead of being built
     * directly in onCreate.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are present;
     * onServiceConnected or refreshPlaylistView clears it after use.
     */
    private boolean startPlayPending;
    private boolean retaining;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent, -1 for none; whichever of onServiceConnected and
     * refreshPlaylistView first sees both the service and the playlist consumes it and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Null until onCreateOptionsMenu keeps the refresh entry; while null, startRefreshProgress
     * only records the request in startProgressWhenReady so the spinner starts once the menu
     * exists.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; it decides whether onPrepareDialog fills the dialog and
     * whether the scroll offset is saved, and on recreation it makes onCreate request a playlist
     * load with a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * May be swapped for the service's own copy in onServiceConnected, or for the manager's result
     * in PlaylistManagerReceiver; the adapter is pointed at the new object each time.
     */
    private Playlist playlist;
    private PlaylistLoader metadataLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to the title view, kept even when the view is missing; several checks
     * compare it with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * On connect, refreshes the controls, stops blinking if the service is paused on this
     * playlist, then reconciles playlists: an empty service receives ours, and a service already
     * holding the same playlist lends us its copy so both sides share one object.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The service object is reached through the binder's serviceRef, and the result may be
            // null, which the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackControls();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist playingPlaylist = null;
                    playingPlaylist = audioService.getPlaylist();
                    if (playingPlaylist == null || playingPlaylist.size() == 0) {
                        // The service isn't playing, so update its playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(playingPlaylist)) {
                        // This is the same playlist, so use the service's copy
                        playlist = playingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter must be given the adopted object, or it would keep drawing
                        // the discarded copy and miss index and state changes made by the service.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }

                    // A launch request plays only when the service is stopped, or paused on a
                    // different playlist; for example, with the service paused on this same
                    // playlist nothing restarts, yet autoPlayTrack is still reset so it is not
                    // tried again.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        startPlayPending = false;
                    } else if (startPlayPending) {
                        playTrack(0);
                        startPlayPending = false;
                    }
                }
            }

            // Indicators are repainted from getShuffleMode and getRepeatMode, which prefer the
            // saved preference over the playlist or service values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service receives two cache file names before CacheSyncTask starts, so
     * the task reads cache entries after that step; the task then reconciles download states with
     * the rows of the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460712_cache.dat");
            cacheTask = new CacheSyncTask();
            // owner must be set before execute because doInBackground and onPostExecute read the
            // activity's fields through it.
            cacheTask.owner = Audio460712.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * Copies the service position to the seek bar and time text, then reschedules itself 1000 ms
     * later while the service is playing; once paused or stopped it stops rescheduling. A position
     * of -1 shows 0:00, and the seek bar clamps the negative progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * With the refresh entry in the menu, the spinner is shown by expanding its action view;
     * otherwise the request is stored and onCreateOptionsMenu starts it after inflating the menu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * The flag is cleared in both cases so a later menu rebuild does not restart a spinner for
     * work that has ended.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service; the seek
     * bar is looked up again on each call because onStop drops it. Controls are live only when the
     * service holds this playlist; otherwise everything is reset to the no-track state.
     */
    private void updatePlaybackControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no title view is cached yet,
                    // nothing was set, or it still says no_track, so error text and broadcast
                    // titles are not overwritten; playTrack drops the cached view to force this
                    // refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // The value read here is the current position, not the length; the same
                    // variable is reused for the length below, and -1 from either call shows 0:00.
                    int duration = audioService.getCurrentPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTime(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second progress loop; progressUpdater keeps it going while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // This service has no media, so show as if no media is shown
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call; it seeks the service only for user drags
                // and only while the service holds this playlist, and the time text follows the
                // drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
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
                // With no service or another playlist in it, the controls show the idle state and
                // the list is redrawn so rows drop any playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The playlist is handed to the manager through its static setter before the SAVE request is
     * started, and the request names the JSON file to write; the PLAYLIST_SAVED broadcast that may
     * follow leads to no action in PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460712.PlaylistManager.action.SAVE", null,
                this, Audio460712_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460712_playlist.json");

        Audio460712_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    /**
     * Stops the blink timer and makes the current time visible again, so the text is not left
     * hidden mid-blink.
     */
    private void resetTitleBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Builds share text as title, then artist, album and year in parentheses joined by ", " where
     * present, then the uri for remote items, wrapped in the listening_to string. For title
     * "Song", no artist, album "Live" and year "1999" the inner text is "Song (Live, 1999)";
     * without a title the uri alone is used.
     */
    private String getNowPlayingText(AudioItem item) {
        String combined = "";
        if (item != null) {
            String title = item.title, artist = item.artist, album = item.album, year = item.year;
            if (title != null && title.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0,
                        hasAlbum = album != null && album.length() > 0,
                        hasYear = year != null && year.length() > 0;
                combined = title;

                if (hasArtist || hasAlbum || hasYear) {
                    combined += " (";

                    if (hasArtist) {
                        combined += artist;
                        if (hasAlbum) {
                            combined += ", " + album;
                        }

                        if (hasYear) {
                            combined += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            combined += album;

                            if (hasYear) {
                                combined += ", " + year;
                            }
                        } else if (hasYear) {
                            combined += year;
                        }
                    }
                    combined += ")";
                }

                // For remote items the address is appended after a space, so a shared message also
                // tells where the track comes from.
                if (item.isRemote()) {
                    if (combined.length() > 0) {
                        combined += " ";
                    }
                    combined += item.uri;
                }

            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    combined = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, combined);
    }
    /**
     * Called from lookup listeners; the pending fields are cleared at once, and the dialog work is
     * posted to the main thread, where the waiting dialog is removed before the info dialog is
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_TRACK_INFO_WAITING);

                    // The metadata is compared by identity with the shared empty instance; only
                    // real stream metadata adds the current song under the item title, separated
                    // by two line breaks, and fills the stream status text.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String line = System.getProperty("line.separator"),
                                title = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            title += line + line + metadata.getSongTitle();
                        }

                        trackInfoTitle = title;
                        // A non-zero status selects the online label; the following lines add
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        title = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        title += line + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        title += line + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        title += line + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        title += line + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = title;

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, since onPrepareDialog fills
                    // the dialog's rows only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Asks the manager service to load the saved JSON playlist, passing maxList as the maximum age
     * in milliseconds; callers pass 86400000, which is 24 hours, or 0. The result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxList) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460712.PlaylistManager.action.LOAD", null,
                this, Audio460712_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460712_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxList);
        startService(intent);
    }
    /**
     * Applies the mode to the local playlist and to the service's copy, shuffling each when the
     * mode is SHUFFLE; the service copy is reshuffled only if there is no local playlist or
     * hasSameOrder reports a different order from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist
                    .hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        // The mode is saved under PLAYLIST_MODE with commit, which writes synchronously, so
        // getShuffleMode reads it back at once as its first source.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu calls pass null and show no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL and any
     * other value set the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                case SEQUENTIAL:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                default:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleMode.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so the next track change follows the new mode, then the local
     * playlist, the indicator and the REPEAT_MODE preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, ALL_TRACKS and OFF the plain repeat icon; the final
     * tint is the active colour for ONE_TRACK and ALL_TRACKS and the inactive one for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            int color;
            switch (mode) {
                case ONE_TRACK:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                case OFF:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                default:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument;
     * dismissing with back or outside the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playback is on and the service holds this playlist; otherwise play
     * is shown. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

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
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Second step of setting a sound: without storage permission it asks for it, first explaining
     * why when the system advises a rationale; with permission it sets the sound at once. The
     * pending fields carry the type and row to onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int type, final int position) {
        pendingPermissionRequest = type;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored pending type, so
                                        // onRequestPermissionsResult can tell which sound was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Audio460712.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackPosition = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the sound is applied directly and the pending fields are
            // reset, since no result callback will follow.
            switch (type) {
                case PERMISSION_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Makes target the service's playlist while keeping the service's place. If the service holds
     * a different playlist, nothing is handed over; if it holds an equal playlist that does not
     * match ours, its current index is carried into target, and target takes the service's player
     * state.
     */
    private void syncServicePlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.prepare();
                // Compared with the playlist field; the receivers pass that same field as target,
                // so for them this asks whether the service copy differs from the new one.
                if (!playing.matches(playlist)) {
                    if (!playing.isSamePlaylist(target)) {
                        return;
                    }

                    int currentIndex = playing.getCurrentIndex();

                    // When the service's own index does not point at its current item, the item is
                    // looked up in target by identity and then by uri; for example, an item at
                    // index 3 in the old copy and index 5 in target gives 5.
                    if (currentIndex == -1 || !AudioItem.areSame(playing.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = target.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = target.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one outside target is ignored, leaving target's own
                    // current index.
                    if (target.isValidIndex(currentIndex)) {
                        target.setCurrentIndex(currentIndex);
                    }
                }
                target.playerState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a quick second message replaces the text of the first instead of
     * queueing another toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step when the app may not change system settings: after confirmation it opens the
     * system write-settings screen for this package, and onActivityResult resumes the flow from
     * the pending fields; decline or cancel clears them.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * A primaryColor of -1 takes the text colour of the toolbar theme, otherwise the given colour;
     * the inactive colour is derived from the active one through the same theme, or stays equal to
     * it when the theme attribute is missing.
     */
    private void applyThemeColor(int primaryColor) {
        if (primaryColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeIconColor = primaryColor;
        }

        inactiveIconColor = activeIconColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), activeIconColor);
        }

        // Playback buttons and time and title texts get the active colour, while the shuffle and
        // repeat indicators start inactive until their update methods retint them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, and
     * the track is not a live stream; ringtones further need a cellular radio. Each failed check
     * shows a long toast instead of starting SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {

                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type, and reports back through the RINGTONE_SET or
                            // ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the local current index, then, if the adapter has an item at that position and the
     * service is known, hands the playlist to the service with autoplay off and starts the play
     * action for that index.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so this relies on adapter positions matching
        // playlist indices.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes updatePlaybackControls treat the title as
                // unset and copy the service's now-playing text.
                trackTitleView = null;
                // If the service is not bound yet, binding is started and marked pending so
                // onStart does not bind a second time; the controls refresh later in
                // onServiceConnected.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackControls();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and later
     * comparisons see the latest title.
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
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Builds an empty playlist skeleton with the name, source, current modes and owner class,
     * hands it to the manager, and starts EXPAND with the four resource array ids and a request to
     * save afterwards. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460712.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460712_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio460712/playlist_150";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio460712_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460712_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460712_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460712_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460712_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460712_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }
    /**
     * Creates the adapter on first use or points the existing one at the current playlist, scrolls
     * back to the saved row, then plays a requested track once the service is known.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460712));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                // Same rule as onServiceConnected: play only when the service is stopped, or
                // paused on another playlist. With no service yet, both pending values are kept
                // for onServiceConnected.
                if (autoPlayTrack >= 0) {
                    boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !onPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (startPlayPending) {
                    boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !onPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                startPlayPending = false;
            }
        }
    }

    /**
     * Mode preferences live in a named file, whereas list position uses getPreferences, whose file
     * belongs to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Best source for repeat mode:
        // 1. Saved setting from last session
        // 2. Current playlist setting
        // 3. Current playing setting
        // 4. Default RepeatMode.OFF

        Playlist.RepeatMode mode = null;
        // getSavedRepeatMode supplies OFF when nothing was saved, so the playlist and service
        // sources below are reached only when it returns null, which happens when no preferences
        // object is returned.
        mode = getSavedRepeatMode();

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

    private Playlist.ShuffleMode getShuffleMode() {
        // Best source for Shuffle mode:
        // 1. Saved setting from last session
        // 2. Current playlist setting
        // 3. Current playing setting
        // 4. Default ShuffleMode.SEQUENTIAL
        Playlist.ShuffleMode mode = null;

        // As with repeat mode, the saved value defaults to SEQUENTIAL, so later sources are used
        // only without a preferences object.
        mode = getSavedShuffleMode();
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

    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(preferences
                    .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf(preferences
                    .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the row stored under listIndex, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and for a known playlist its player state and current
     * index, with a synchronous commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            // If no row is fully visible, position 0 is stored.
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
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
     * True when this activity's playlist is the one the service holds; most controls and
     * broadcasts act on the service only when this holds.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean can = false;

        // Before Android 6.0 apps need no separate grant to write system settings, so true is
        // returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }
        return can;
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a radio; PHONE_TYPE_NONE, as on Wi-Fi-only
        // devices, means no radio and blocks the ringtone entry and action.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves the controls strip as it is; the primary colour is passed on,
     * where -1 means the theme default.
     */
    @Override
    protected void applyColors(int background, int primary) {
        if (background != -1) {
            controlsBackgroundColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColor(primary);
    }

    /**
     * Entries use the row position as item id; the track-info entry needs a non-null item, the
     * ringtone entry needs a cellular radio, and the other entries follow their enable flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasCellularRadio()) {
                    menu.add(GROUP_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(GROUP_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(GROUP_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextEnabled) {
                    menu.add(GROUP_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public String[] getActivityClasses() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio460712_activity_title);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio460712_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void reloadAds() {
        super.reloadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is still
     * pending, the storage permission step runs for the same type and row; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingTrackPosition);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-strip buttons by view id: play, pause, stop, previous, next, and the
     * shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                // Play hands the playlist to the service and starts its current index, or 0 with
                // no playlist, with player type 0.
                if (audioService != null) {
                    // Set the current playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.
                            putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.
                                    getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio460712_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist it moves the track; otherwise only the
                // local index changes and the list is redrawn so the highlighted row moves without
                // playback.
                if (isPlayingPlaylist()) {

                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, showing a toast
                // with the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
                // step with its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
                                .repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
                                .repeating_all_songs));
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
     * The item id is the row position from onCreateItemContextMenu; -1 and unknown groups go to
     * the superclass, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {

                            // The item is stored before showDialog because onPrepareDialog for the
                            // waiting dialog reads pendingItem to choose and start the lookup
                            // task.
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_WAITING);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Each sound type passes through the write-settings check first; only then
                        // does the storage permission step run.
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM, position);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareContextEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // getNowPlayingText wraps its text in the listening_to string; the
                                // app-name fallback is used if the result is empty.
                                String message = getNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppTheme.getAppName(this, colorIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Starts a download that begins playback when it ends: a PendingIntent to the
                // service's play action carries the row, playlist id, manager prefix, title, and a
                // nested PendingIntent that reloads the saved playlist file.
                case GROUP_CACHE_ON_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // A new request code for each PendingIntent stops the system from
                                // returning an earlier matching PendingIntent, which with flags 0
                                // would keep that earlier one's extras.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460712_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                                }
                                Intent fileIntent = Audio460712_PlaylistManager.createLoadIntent(this, "Audio460712_playlist.json");
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                this,
                                                IdGenerator.next(),
                                                fileIntent,
                                                0
                                        ));
                                PendingIntent autoplayIntent = PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0
                                );
                                if (autoplayIntent != null) {
                                    // The bound cache service is called directly; when it is not
                                    // bound, the same request goes out as a DOWNLOAD start intent
                                    // with the autoplay extras.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio460712_activity_title);
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Queues a download without playback afterwards, through the bound service when
                // available or a DOWNLOAD intent otherwise; live streams and non-downloadable
                // items are skipped.
                case GROUP_CACHE_ON_FINISH:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                Intent intent = null;
                                if (cacheService == null) {
                                    intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it this entry does
                // nothing.
                case GROUP_CACHE_REMOVE:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }

                    }
                    break;
                // Deletes the cached file for the row, through the bound service or through a
                // DELETE start intent.
                case GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            Intent intent = null;
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                case GROUP_LOAD_PLAY:
                case GROUP_PLAY_MENU:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio460712_activity_title);
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; autoplay is cleared first.
                case GROUP_PAUSE_MENU:
                    if (audioService != null) {
                        boolean playing = false;
                        if (playlist != null) {
                            playing = playlist.isSamePlaylist(audioService.getPlaylist());
                            playing = playing && playlist.isCurrentIndex(position);
                        }
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case GROUP_STOP_MENU:
                    if (audioService != null) {
                        boolean playing = false;
                        if (playlist != null) {
                            playing = playlist.isSamePlaylist(audioService.getPlaylist());
                            playing = playing && playlist.isCurrentIndex(position);
                        }
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the current playing row, the service seeks to 0 and the cached size is
                // reset; for other rows only the size is reset, which needs the cache service. The
                // list is redrawn whenever something changed.
                case GROUP_RESTART_MENU:
                    if (audioService != null && playlist != null) {
                        boolean playing = false;
                        boolean needRefresh = false;
                        playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        playing = playing && playlist.isCurrentIndex(position);
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is fetched before anything else because onStart registers
        // receivers with it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460712_activity_title);

        // The controls layout is inflated into the stub; View.NO_ID lets the inflated root keep
        // its own id rather than taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleModeIndicator = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setOnClickListener(this);
        }
        ImageButton repeatModeIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            repeatModeIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme id is read once; the -1 check keeps an id set earlier.
        if (colorIndex == -1) {
            colorIndex = AppTheme.getThemeId(this);
        }

        boolean savedShowingDialog = false;

        // Restores the info dialog texts and flags; savedShowingDialog is also set when a lookup
        // was pending, so the playlist is reloaded fresh below.
        if (savedInstanceState != null) {
            savedShowingDialog = savedInstanceState.getBoolean(STATE_SHOWING_DIALOG);
            showingTrackInfo = savedShowingDialog;
            lastBadHtml = savedInstanceState.getString(STATE_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_ITEM);
            if (pendingItem != null) {
                savedShowingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // The saved title is applied at once so the controls do not flash the default text
            // before the service connects.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The launch extra is read on a fresh start only, so recreation such as a rotation does
        // not trigger the autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayPending = false;

        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file, and a plain one is built straight from the four resource arrays and shown.
        if (!Audio460712_PlaylistManager.isLoading(this)) {

            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio460712_track_types,
                    R.array.Audio460712_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; with the info dialog showing or a lookup pending, 0 is
                // passed instead.
                long maxList = 86400000L;
                if (showingTrackInfo || savedShowingDialog) {
                    maxList = 0L;
                }
                loadPlaylist(maxList);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460712/playlist_150";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio460712_track_files,
                        R.array.Audio460712_track_titles,
                        R.array.Audio460712_track_descriptions,
                        R.array.Audio460712_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running: its broadcast will deliver the playlist, so only the
            // expandable flag is recomputed on a fresh start, and the spinner is shown if the
            // manager is expanding.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio460712_track_types,
                        R.array.Audio460712_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio460712_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }

        }

        // Hardware volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColor(-1);

    }

    /**
     * The info dialog clears showingTrackInfo on OK or cancel. The waiting dialog is
     * indeterminate; cancelling it cancels the running lookup, drops the pending item and removes
     * the dialog so the next request recreates it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog working = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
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
                break;
            case DIALOG_TRACK_INFO_WAITING:
                working = new ProgressDialog(this);
                dialog = working;
                working.setMessage(getString(R.string.getting_track_info));
                working.setIndeterminate(true);
                working.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAITING);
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
     * The share entry is shown as an action when enabled, and the refresh entry is kept only when
     * the playlist is expandable; keeping it sets refreshItem, and a spinner requested earlier is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The running lookup is cancelled so its listener does not post into a destroyed activity;
     * unbinding itself happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu; entries that set result to false also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass()));
                }
                result = true;
                break;
            // The list position is saved before expanding, because refreshPlaylistView scrolls to
            // the saved row when the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio460712_activity_title);

                result = true;
                break;
            case R.id.share:
                String message = "";
                // Share text prefers the service's now-playing text, unless it is empty or
                // no_track, plus the uri of a remote current item; otherwise the local current
                // item's text; otherwise the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppTheme.getAppName(this, colorIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The visible row is stored on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * For the info dialog, each section's heading, divider and text are shown when its string is
     * non-empty and hidden when it is empty; for the waiting dialog, a lookup task is chosen and
     * started for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                (trackInfoView.findViewById(R.id.scrollview));
                        if (scrollView != null) {
                            // Scrolling is posted to run after the dialog is laid out; scrolling
                            // earlier would be clamped before the content has its full height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_WAITING) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams use StreamInfoTask unless the uri equals lastBadHtml; then the
                // dialog opens at once without stream details.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        TrackInfoTask.Listener listener = new
                                TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(final TrackMetadata info) {
                                        // For streams, empty metadata still opens the dialog,
                                        // showing the item's title and description without stream
                                        // status.
                                        if (info == TrackMetadata.empty()) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {

                                                    removeDialog(DIALOG_TRACK_INFO_WAITING);

                                                    pendingTask = null;
                                                    pendingItem = null;
                                                    showTrackInfo(audioItem, TrackMetadata.empty());
                                                }
                                            });
                                            return;
                                        }
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(audioItem, info);
                                            }
                                        });
                                    }
                                };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {

                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                    return;
                }

                pendingItem = audioItem;
                final TrackInfoTask.Listener listener = new TrackInfoTask
                        .Listener() {
                    @Override
                    public void onTrackInfo(final TrackMetadata info) {
                        // For files, empty metadata closes the waiting dialog and shows an error
                        // toast instead of the dialog.
                        if (info == TrackMetadata.empty()) {
                            final String error = null;
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(DIALOG_TRACK_INFO_WAITING);
                                        String message = error != null ? error :
                                                getString(R.string.fatal_error_getting_track_info);
                                        String dialogTitle = getString(R.string.track_info_dialog_title);
                                        showToast(message);
                                    }
                                });
                            }
                            return;
                        }
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, info);
                                }
                            });
                        }
                    }
                };
                // Assets are opened relative to the playlist folder, or to the built-in playlist
                // path when there is no playlist; for folder "f" and uri "a.mp3" the asset opened
                // is "f/a.mp3", and an empty or null folder uses the uri alone.
                if (audioItem.isAsset()) {

                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String filename = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : "Audio460712/playlist_150";
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException e) {

                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    removeDialog(DIALOG_TRACK_INFO_WAITING);

                                    String error = getString(R.string.unable_to_open_asset_audio_file, audioItem.uri);
                                    showToast(error);
                                }
                            });
                        }
                    }
                    return;
                }

                // Other tracks are looked up through RemoteInfoTask using the item's uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
            } else {
                // With no pending item, as after recreation once a lookup has finished, the
                // waiting dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            removeDialog(DIALOG_TRACK_INFO_WAITING);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry matching the current shuffle mode and the one matching the repeat
     * mode, OFF being the default choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {

            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode;

                shuffleMode = getShuffleMode();

                MenuItem shuffle = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeat = subMenu.findItem(repeatId);
                if (repeat != null) {
                    repeat.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the sound for the stored row when the first result is a grant; the pending fields are
     * reset afterwards whatever the request code or outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    /**
     * For expandable playlists, returning to the activity expands again if the manager reports
     * EXPANDED, or reloads a saved copy up to 24 hours old if it reports SAVED; other statuses
     * lead to no request.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio460712_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxList = 86400000L;
                loadPlaylist(maxList);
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
        // Marks that the activity is being recreated with retained state; onPause sets it back to
        // false.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the dialog only while it is showing, and the pending item
     * only if a lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_PENDING_ITEM, pendingItem);
        }

        outState.putString(STATE_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_DIALOG, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services once per start; bindPending blocks a second bind before
     * onServiceConnected. Receivers are registered when absent, and onStop unregisters and clears
     * them so the next start registers them afresh.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Service playback broadcasts handled by AudioServiceReceiver: state, now-playing
            // text, position, track change and error.
            IntentFilter itemFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            itemFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            itemFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            itemFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            itemFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, itemFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter itemFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            itemFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, itemFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter itemFilter = new IntentFilter
                    ("com.mivorio.dev717264.app887919.Audio460712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            itemFilter.addAction("com.mivorio.dev717264.app887919.Audio460712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            itemFilter.addAction("com.mivorio.dev717264.app887919.Audio460712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            itemFilter.addAction("com.mivorio.dev717264.app887919.Audio460712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            itemFilter.addAction("com.mivorio.dev717264.app887919.Audio460712.PlaylistManager.broadcast.ERROR");
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, itemFilter);
            }
        }

        // Run before the service connects, this shows the no-track state until onServiceConnected
        // refreshes the controls.
        updatePlaybackControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving, so the saved copy
        // is current when the activity returns.
        if (playlistIsExpandable) {
            if (!Audio460712_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending is undone too, and bindPending is cleared, so onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindPending = false;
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

        // Cached views are dropped so later updates look them up again against the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; it reads the action and
     * takes no further step.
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
     * Applies results from the playlist manager. LOADED and EXPANDED install the new playlist with
     * the current modes, reconcile it with the service and redraw; NOT_LOADED starts an expansion
     * instead; an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: true when the service exists and holds no playlist or
                // the same playlist, so it keeps receiving the new copy; false with no service or
                // a different playlist.
                boolean onPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    onPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio460712_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again; the expanded one below is not, because its
                    // EXPAND request already asked the manager to save afterwards.
                    savePlaylist();
                    if (onPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackControls();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState
                                    .Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals
                    (action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean onPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    onPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio460712_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (onPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.mivorio.dev717264.app887919.Audio460712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460712.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Runs on a background thread and reads the activity's fields through owner. For each row with
     * a cache entry it checks that the cached file exists, updates the download flag or state to
     * match, and with a service also aligns the playing states; it returns whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio460712 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // current is the service's item only when the service holds this playlist;
                    // otherwise an empty item is used and no row is treated as the current one.
                    boolean playing = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    AudioItem current = playing ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {

                        // Checked on every row so a cancel from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean itemEquals = item.isSameAs(current);
                            if (owner.cacheService.hasCacheItem(path)) {
                                CacheItem cache = owner.cacheService.getCacheItem(path);
                                // A row marked downloaded whose file is gone, or with caching
                                // disabled, is marked not downloaded; for example, a deleted file
                                // makes available false and sets changed.
                                if (cache.downloaded) {
                                    boolean available = cacheEnabled &&
                                            owner.cacheService != null
                                            && cache.fileName != null && cache.fileName.length() > 0 &&
                                            new File(owner.cacheService.getItemPath(cache.fileName))
                                            .exists();
                                    if (!available) {
                                        owner.cacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = cacheEnabled &&
                                            owner.cacheService != null
                                            && cache.fileName != null && cache.fileName.length() > 0 &&
                                            new File(owner.cacheService.getItemPath(cache.fileName))
                                            .exists();
                                    if (available) {
                                        owner.cacheService.setItemDownloaded(path, true);
                                    } else {
                                        owner.cacheService.setItemStatus(path, CacheItem
                                                .CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cache.state;
                                // Queued rows are queued again when auto-download is enabled; rows
                                // marked PLAYING or STREAMING that are not the service's current
                                // item are set to STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {

                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !itemEquals) {

                                        owner.cacheService.setItemStatus(path, CacheItem
                                                .CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused.
                            if (playing && itemEquals) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(path, CacheItem
                                                .CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(path, CacheItem
                                                .CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {

                                    owner.cacheService.setItemStatus(path, CacheItem
                                            .CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without the audio service, only the file-existence checks run; playing
                    // states are left as they are.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            if (owner.cacheService.hasCacheItem(path)) {
                                CacheItem cache = owner.cacheService.getCacheItem(path);
                                if (cache.downloaded) {
                                    boolean available = cacheEnabled &&
                                            owner.cacheService != null
                                            && cache.fileName != null && cache.fileName.length() > 0 &&
                                            new File(owner.cacheService.getItemPath(cache.fileName))
                                            .exists();
                                    if (!available) {
                                        owner.cacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = cacheEnabled &&
                                            owner.cacheService != null
                                            && cache.fileName != null && cache.fileName.length() > 0 &&
                                            new File(owner.cacheService.getItemPath(cache.fileName))
                                            .exists();
                                    if (available) {
                                        owner.cacheService.setItemDownloaded(path, true);
                                    } else {
                                        owner.cacheService.setItemStatus(path, CacheItem
                                                .CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService target = owner.cacheService;
                }
            }
            return changed;
        }

        /**
         * The list is redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
    /**
     * Updates the controls from service broadcasts, ignoring them unless the service holds this
     * playlist. A state change updates buttons, times and title for the new state, then redraws
     * the list so row marks follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra does not name a PlaybackState.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf
                        (state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing refreshes all controls, which also restarts the once-a-second
                    // progress loop.
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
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
                        resetTitleBlink();
                        // On stop the title is blanked unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is cached, so nothing moves
                // between onStop and the next onStart.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped, new text blanks the
                // title unless it currently shows no_track. For example, text "X" with status "Y"
                // while stopped gives an empty title, and with status no_track it shows "X".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a missing message leaves
                // the title as it was.
                String error = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

}
