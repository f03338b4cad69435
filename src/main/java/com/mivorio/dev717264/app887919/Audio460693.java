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
 * Serves as the click listener for the control buttons and as the adapter's context-menu and
 * item-click listener, so button taps, row taps and row context menus all arrive in the methods of
 * this activity.
 */
public class Audio460693 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    // Context menu groups; the ringtone groups also serve as permission request codes
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Group ids of context menu entries; onContextItemSelected switches on the group id, and the
     * item id of each entry carries the playlist position of the row the menu was opened for.
     */
    private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PRIORITY_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_ITEM = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHE_ITEM = 13;
    private static final int CONTEXT_MENU_PAUSE_ITEM = 16;
    private static final int CONTEXT_MENU_STOP_ITEM = 17;
    private static final int CONTEXT_MENU_UNQUEUE_ITEM = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_ITEM = 19;

    /**
     * Ids for the managed dialogs: DIALOG_PROGRESS is shown while track info is being fetched, and
     * showTrackInfo removes it and shows DIALOG_TRACK_INFO once the lookup reports back.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request once the user returns from that screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean initialized = true;
    /**
     * Static, so it is shared by every instance of this screen; shouldShowAds asks it whether ads
     * may be shown.
     */
    private static AdGate adGate = new AdGate();

    private int backgroundColor;
    private LocalBroadcastManager broadcastManager;
    private AudioService playbackService;
    private boolean serviceBound = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    /**
     * Set as soon as bindService is called so that onStart does not bind a second time before
     * onServiceConnected has run; onStop unbinds when this flag or serviceBound is set and then
     * clears both.
     */
    private boolean bindRequested = false;
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and applied again in
     * onPrepareDialog so that a recreated dialog reopens at the same place in the description.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the track info dialog shows; setTrackInfo fills them, they
     * travel through the saved state bundle across recreation, and onPrepareDialog hides every
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found; it is
     * compared with the no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel clear
     * it, and onCreate reads the saved value back to pick a playlist max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched, set by the context menu and read by onPrepareDialog
     * to start the lookup; it is saved in the instance state while set, and onCreate treats a
     * restored value like a showing dialog.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewBadHtml with a stream's URI to decide whether its metadata is fetched;
     * declared volatile and carried across recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list comes from the playlist manager rather than being built in place;
     * only then does onRestart reload or re-expand it and onStop save it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * available; onServiceConnected and updateAdapter clear it once they have acted on it.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found, and the value is kept across
     * recreation.
     */
    private boolean refreshActive;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable, and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it with AppTheme.getThemeId; it is passed to AppTheme.getAppName
     * when fallback share text is built.
     */
    int themeColor = -1;
    /**
     * Context menu group of the sound request that is waiting on a permission, or -1 when none is
     * pending; it is written together with pendingRingtoneType and both are reset together once
     * the request ends.
     */
    private int pendingRequestType = -1;
    /**
     * Holds the playlist index of the track waiting on a permission, since handleStoragePermission
     * and requestWriteSettingsPermission store their trackIndex argument here;
     * onRequestPermissionsResult passes it to setMediaAs as the index.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast; it is created lazily on the first message.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls and text; applyThemeColor replaces this initial value, and
     * indicatorColor starts from the same value until it is derived.
     */
    private int primaryColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * Flip-flop state for titleBlinker: a run with this false hides the current time, a run with
     * it true shows it, and each run inverts it, so consecutive runs hide and show the label in
     * turn.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the main thread together with the activity, so runnables posted to it touch
     * dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none, and it is reset to -1 once a play attempt has been decided.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding for AudioService; on connect it refreshes the controls and reconciles this screen's
     * playlist with the one the service already holds before any requested auto-play starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder holding a reference to the running
            // service; the cast throws ClassCastException for any other binder type.
            playbackService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshed before the playlist is reconciled, so the controls first reflect whatever
            // the service is already doing.
            refreshPlaybackUi();
            // A service paused on this playlist is marked by blinking the current time, the same
            // cue handleServiceReceiver gives on a Paused broadcast.
            if (playbackService != null && isPlayingThisPlaylist()
                    && playbackService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // If the service already holds this playlist, its instance replaces the local one so
            // both share the current index and state; if it holds nothing or an empty list it
            // receives the local list without auto-play; a different non-empty list is left alone.
            // Example: returning to the screen while one of its tracks plays keeps the service's
            // list and its current index.
            if (playlist != null && playbackService != null) {
                Playlist newList = playbackService.getPlaylist();
                if (newList != null && newList.size() != 0) {
                    if (playlist.isSamePlaylist(newList)) {
                        playlist = newList;
                        playbackService.startPosition = 0;
                        playbackService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newList);
                        }
                    }
                } else {
                    playbackService.setPlaylist(playlist);
                    playbackService.startPosition = 0;
                    playbackService.setAutoPlay(false);
                }
                // A track requested through the launch intent plays only if the service is
                // stopped, or paused on another playlist, so a running track is not interrupted;
                // the request is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (playbackService.isStopped() || (playbackService.isPaused() && !playlist.isSamePlaylist(playbackService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Show the current shuffle and repeat modes
            updateShuffleIcon(currentShuffleMode());
            // The mode icons are tinted again here because applyThemeColor in onCreate gave both
            // the plain indicator color regardless of mode.
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindRequested stays set, so onStart will not bind
            // again until onStop has unbound.
            serviceBound = false;
        }
    };

    /**
     * Binding for AudioCacheService; once connected it points the service at its cache file and
     * starts CacheSyncTask to reconcile each track's cache record with disk and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when the cache service is connected; sets up the cache files for audio files.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // switchCache and mergeAndDelete run before the sync task starts, so the task reads
            // the cache records that result from both calls.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460693_cache.dat");
            // owner must be set before execute because doInBackground reads the playlist and both
            // services only through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio460693.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Blinks the current time label while playback is paused on this playlist; stopTitleBlink
     * stops the timer and makes the label visible again, whichever phase it ended on.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once a second: each run reads the position and reposts
     * itself only while the service reports playing, so the loop ends by itself on pause or stop.
     * A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playbackService != null) {
                if (seekBar != null) {
                    int currentPosition = playbackService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Show the refreshing indicator
     */
    private void startRefreshAnimation() {
        // When the refresh item exists its action view is expanded now and refreshActive becomes
        // false; otherwise refreshActive is set so onCreateOptionsMenu starts the animation once
        // the item has been found.
        boolean startIfReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startIfReady = false;
        }
        refreshActive = startIfReady;
    }

    /**
     * Hide the refreshing indicator
     */
    private void stopRefreshAnimation() {
        // Collapses the action view if the item exists and clears refreshActive in every case, so
        // a later menu rebuild does not restart the animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshActive = false;
    }

    /**
     * Refreshes the UI for the current playback state.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on each call because onStop clears the field; when the layout
        // has no seek bar, nothing below runs.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service on another playlist, every control is reset to its
            // idle look and the rows are redrawn, so this screen does not show another playlist's
            // progress.
            if (playbackService == null || !isPlayingThisPlaylist()) {
                // Not playing or playing other playlist; disable seekbar and set play
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(Audio460693.this.getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Playing this playlist; update controls based on current settings
                seekBar.setEnabled(true);
                // Position and duration are read only once the player is prepared; before that the
                // bar just sits at zero.
                if (playbackService.isPrepared()) {
                    seekBar.setMax(playbackService.getDuration());
                    // The title is replaced with the service's now playing text only when no title
                    // view is cached or the status is empty or no_track, so an error or other
                    // status text set by a broadcast is kept.
                    if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(playbackService.getNowPlayingText());
                    }
                    int currentPosition = playbackService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The bar's maximum and the total time label both come from the duration, so
                    // the bar's range matches the label; an unknown duration of -1 is shown as
                    // 0:00.
                    int totalLength = playbackService.getDuration();
                    setTotalTime(totalLength != -1 ? TimeFormatter.format(totalLength) : "0:00");
                    // Starts the one-second progress loop only while playing; a paused track keeps
                    // a fixed position on the bar.
                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Not playing; set zeroes
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh; fromUser separates drags from the
                // progress loop's own setProgress calls, and the service seeks only while it plays
                // this playlist, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && playbackService != null) {
                            if (isPlayingThisPlaylist()) {
                                playbackService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayButtons(playbackService.isPlaying());
            }
        }
    }

    /**
     * Saves the current playlist to a file
     */
    private void savePlaylist() {
        // The intent carries only the file name, so the playlist itself is handed over through
        // setCurrentPlaylist before the service is started; the screen's receiver hears the
        // PLAYLIST_SAVED result.
        Intent savePlaylistIntent = new Intent("com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.action.SAVE", null, Audio460693.this, Audio460693_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460693_playlist.json");
        Audio460693_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Stops blinking the current time.
     */
    private void stopTitleBlink() {
        // Stops the blinker and forces the label visible, since the blinker may have stopped
        // during its hidden phase.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the current time text.
     *
     * @param time The time string.
     */
    private void setCurrentTime(final String time) {
        // The view is looked up once and cached; when the layout has no such view the text is
        // dropped without error.
        if (currentTimeView == null) {
            currentTimeView = (TextView) Audio460693.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the total time text.
     *
     * @param time The time string.
     */
    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) Audio460693.this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Builds share text for an item as the listening_to string around the title, with artist,
     * album and year in parentheses and the URI for remote items. Example: title Song, artist Ann,
     * no album, year 2001 gives Song (Ann, 2001); an item with no title uses its URI alone, and a
     * null item passes an empty argument to the format string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album and year is
                // present, and only the present ones are joined with commas, e.g. album Live and
                // year 1999 with no artist give (Live, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    String appendix = title + " (";
                    if (hasArtist) {
                        appendix = appendix + artist;
                        if (hasAlbum) {
                            appendix = appendix + ", " + album;
                        }
                        if (hasYear) {
                            appendix = appendix + ", " + year;
                        }
                    } else if (hasAlbum) {
                        appendix = appendix + album;
                        if (hasYear) {
                            appendix = appendix + ", " + year;
                        }
                    } else if (hasYear) {
                        appendix = appendix + year;
                    }
                    title = appendix + ")";
                }
                // Remote items also carry their URI after a space, so a shared message points to
                // the stream or file itself.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlaying = title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Retrieves the local playlist file.
     *
     * @param maxAgeMillis Maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The manager receives the file name and the max age; the screen listens for
        // PLAYLIST_LOADED and PLAYLIST_NOT_LOADED, and handlePlaylistReceiver answers the latter
        // by expanding the playlist from resources.
        Intent playlistIntent = new Intent("com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.action.LOAD", null, Audio460693.this, Audio460693_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460693_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void setTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        String details;
        // Metadata counts only when it is non-null and not the TrackMetadata.empty() instance,
        // compared by reference; then a non-empty song title follows the item title after a blank
        // line, e.g. Station, an empty line, then Song.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // The shoutcast section has five lines: online or offline from a nonzero or zero
            // status, current and unique listeners, peak listeners, maximum listeners and bitrate.
            details = new StringBuilder()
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
            details = "";
        }
        trackInfoShoutcast = details;
        // Artist, album and year are set empty here, so onPrepareDialog hides those sections for a
        // freshly fetched track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the task and pending item first, so neither a later cancel nor
        // onSaveInstanceState sees a lookup as still running.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted to the main-thread handler because the lookup listener may report from any
            // thread; the progress dialog is removed before the info dialog is shown, and the
            // scroll offset restarts at the top.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the indicator color and SHUFFLE keeps the current
     * drawable in the primary color; any other mode resets to the plain icon in the indicator
     * color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local and service playlists, stores it and toasts when a message is
     * given. The service list is reshuffled only when there is no local list or hasSameOrder
     * reports an order different from the local one, so a service list already in the local order
     * keeps it.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (playbackService != null) {
            servicePlaylist = playbackService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored as the enum name under PLAYLIST_MODE; loadShuffleMode reads it back with valueOf,
        // so the stored name must stay a ShuffleMode constant. commit writes synchronously before
        // the toast appears.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the indicator color, ONE_TRACK the repeat-one icon in the
     * primary color and ALL_TRACKS the plain icon in the primary color; other modes reset to the
     * plain icon in the indicator color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the local list, updates the icon, stores it under
     * REPEAT_MODE and toasts when a message is given; the service is set directly rather than
     * through its playlist object.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (playbackService != null) {
            playbackService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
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

    /**
     * Shows the pause button while this playlist is playing, else the play button.
     */
    private void updatePlayButtons(final boolean playing) {
        // Of the two buttons, pause shows only when playing is true and the service plays this
        // playlist, and play shows otherwise, so a broadcast about another list leaves the play
        // button up.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is still null,
     * every non-null URI counts as new.
     */
    private boolean isNewBadHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Empty and null messages are ignored; one Toast is created lazily and reused, so each new
     * message replaces the text of the previous one.
     */
    private void showToast(final String message) {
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
     * Hands the new playlist to the playback service, keeping the playing track selected.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Hands a newly loaded list to the service while keeping its playing track selected. If
        // the service's list does not pass matches against the local playlist but is the same
        // playlist as the new one, the index comes from the service list when it still points at
        // the playing item, else by finding that item in the new list by identity and then by URI.
        // Example: a playing track at index 3 that sits at index 5 in the reloaded list makes 5
        // current. A service list for another playlist ends the method without a handover.
        if (playbackService != null && newPlaylist != null) {
            Playlist currentList = playbackService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentList.getCurrentIndex();
                    // The service list's index is trusted only when its item is the one actually
                    // playing; otherwise the playing item is searched for, and with no playing
                    // item the index becomes -1 and is not applied.
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index), playbackService.getCurrentItem())) {
                        AudioItem playbackItem = playbackService.getCurrentItem();
                        if (playbackItem != null) {
                            index = newPlaylist.indexOf(playbackItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playbackItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied onto the new list before the service receives it,
                // so the list reports the same player state as the service.
                newPlaylist.playerState = playbackService.getState();
            }
            // When the service has no list at all, the new one is handed over directly without any
            // index mapping.
            playbackService.setPlaylist(newPlaylist);
            playbackService.startPosition = 0;
        }
    }

    /**
     * Sets the title text for play state as now playing text.
     *
     * @param data The information about now playing.
     */
    private void setTrackTitle(final String data) {
        statusText = data;
        if (titleView == null) {
            titleView = (TextView) Audio460693.this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(data);
        }
    }

    /**
     * Starts playing the track at the given index of this playlist.
     */
    private void playTrack(final int index) {
        // Selects the index locally, then starts it in the service only when the adapter has an
        // item at that index and a service reference exists. If the service is not bound yet, it
        // is bound and the UI refresh waits for onServiceConnected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && playbackService != null) {
            playbackService.setPlaylist(playlist);
            playbackService.startPosition = 0;
            playbackService.setAutoPlay(false);
            Intent playIntent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
            // write the new now playing text.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, and the callers in this class pass only ringtone, notification and
     * alarm types.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String ringtoneName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    /**
     * Builds the event name audio_event from the lower-cased screen type.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Updates the playlist adapter with new list data, then restores
     * list position from preference and starts playback of selected
     * track, if appropriate
     */
    private void updateAdapter() {
        // Creates the adapter on first use and afterwards swaps in the new playlist, then scrolls
        // to the saved position. Auto-play runs only when both the playlist and the service exist,
        // and only if the service is stopped or paused on another list; without a service the
        // request stays pending for onServiceConnected.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio460693.this, // Context
                    Audio460693.this, // Context menu
                    Audio460693.this, // OnItemClickListener
                    playlist, // Track list
                    R.layout.audio_list_row_audio460693); // List row layout
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && playbackService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                if (playbackService.isStopped() || (playbackService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                if (playbackService.isStopped() || (playbackService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play requested there is nothing to clear, so the method leaves
                // here.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Shuffle and repeat live in this named preferences file, separate from the activity's own
     * preferences that hold the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored value wins; the fallbacks to the local list, the service and finally OFF apply
     * only when the preferences object is null. valueOf throws if the stored string is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (playbackService != null) {
                result = playbackService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as currentRepeatMode: the stored value, then the local list, the service and
     * finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (playbackService != null) {
                result = playbackService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Restores the adapter's scroll position.
     */
    private void restoreListPosition() {
        // Scrolls to the row saved by saveListPosition, starting at row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the adapter's scroll position.
     */
    private void saveListPosition() {
        // Records the first fully visible row, or 0 when no row is fully visible, together with
        // the playlist's player state and current index, in the activity's own preferences.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Tests if selected playlist is active playlist.
     *
     * @return value true if selected list is playing
     */
    private boolean isPlayingThisPlaylist() {
        // Both a service and a local list must exist, and isSamePlaylist decides whether they are
        // the same playlist; controls use this to choose between driving the service and moving
        // only the local selection.
        return (playbackService != null
                && playlist != null
                && playlist.isSamePlaylist(playbackService.getPlaylist()));
    }

    /**
     * Writing system settings needs explicit user consent only from API 23 (M); on earlier
     * versions this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? true
                : Settings.System.canWrite(Audio460693.this);
    }

    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE hides and blocks
     * the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks if external storage is available for read and write
     *
     * @return true if external storage is mounted for read and write.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Apply the screen background color and update derivative elements associated with it.
     *
     * @param backgroundColor the background color, or -1 to keep the current one.
     * @param primaryColor    the primary color
     */
    @Override
    protected final void applyColors(int backgroundColor, int primaryColor) {
        // -1 keeps the current background; the primary color goes to applyThemeColor in every
        // case.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) Audio460693.this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColor(primaryColor);
    }

    /**
     * Builds a context menu for playlist selected items.
     *
     * @param menu     Context menu
     * @param position Position of item in list
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position; the group id names the action and the item
        // id carries the position, which onContextItemSelected reads back with getItemId. Track
        // info needs a non-null item, and the ringtone entry needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the names of the activity classes.
     *
     * @return the activity class names.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the screen name.
     *
     * @return the screen name
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Tells the client when an item in the recycler view is selected.
     *
     * @param position Index of the item that was selected.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getString(R.string.Audio460693_activity_title);
    }

    /**
     * Returns the title text for the title bar.
     *
     * @return title text
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460693_activity_title);
    }

    /**
     * Determines whether this activity should show ads.
     *
     * @return true if ads are to be shown.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    /**
     * Sets the main content layout for this activity.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the ads for this screen.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Load the ads if needed.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: with the permission now granted, a pending
        // request continues to the storage permission step; without it the pending request is
        // dropped. The result is passed to the parent class in every case.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRingtoneType != -1) {
                        handleStoragePermission(pendingRequestType, pendingRingtoneType);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Listener for audio control buttons.
     *
     * @param view the view being clicked
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the local list to the service and asks it to play the list's current
            // index, or index 0 when there is no local list.
            if (viewId == R.id.play) {
                if (playbackService != null) {
                    playbackService.setPlaylist(playlist);
                    playbackService.startPosition = 0;
                    int lastQueuedIndex = 0;
                    if (playlist != null) {
                        lastQueuedIndex = playlist.getCurrentIndex();
                    }
                    Intent playIntent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", lastQueuedIndex);
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getString(R.string.Audio460693_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (playbackService != null) {
                    Intent pauseIntent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (playbackService != null) {
                    Intent stopIntent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the local selection moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(playbackService.getPreviousAction(), null, this, playbackService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(playbackService.getNextAction(), null, this, playbackService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; any mode other than
                // SEQUENTIAL switches back to it.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting the new mode each time.
                Playlist.RepeatMode mode = currentRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles selections from context menu.
     *
     * @param item Identifier of item selected
     * @return value true if event was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no position, so the selection is left to the parent class.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // The three sound actions share one path: with write-settings access the storage
                // permission is checked next, otherwise the user is asked for that access first,
                // with group and position remembered for later.
                case CONTEXT_MENU_SET_RINGTONE:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            handleStoragePermission(CONTEXT_MENU_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            handleStoragePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            handleStoragePermission(CONTEXT_MENU_SET_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                // Only marks the item and shows the progress dialog; onPrepareDialog starts the
                // actual lookup.
                case CONTEXT_MENU_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedInfoItem = playlist.getItem(itemId);
                        if (selectedInfoItem != null) {
                            pendingItem = selectedInfoItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Shares the item's now playing text, falling back to the app name when the text
                // is empty; a missing item or playlist is toasted and no share intent is started.
                case CONTEXT_MENU_SHARE:
                    if (showShareItem) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Queues a download and wraps a play intent for that track, with a playlist load
                // intent nested inside it, as PendingIntents for the cache service to fire when
                // playback should begin. Live streams and non-downloadable items are skipped.
                case CONTEXT_MENU_PRIORITY_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // since getService with an equal intent, which ignores extras, and
                                // an equal request code returns the existing PendingIntent with
                                // its old extras.
                                int autoplayRequestCode = IdGenerator.next();
                                Playlist playlist1 = playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                                if (playlist1 != null) {
                                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist1.id);
                                }
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460693_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio460693_PlaylistManager.buildLoadIntent(this, "Audio460693_playlist.json");
                                // Add intents as extras to playIntent
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent that carries the
                                    // autoplay PendingIntent.
                                    if (cacheService != null) {
                                        this.cacheService.download(selectedItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent cacheQueueIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheQueueIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
                                        cacheQueueIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                        cacheQueueIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheQueueIntent);
                                    }
                                    getAnalyticsEvent();
                                    getString(R.string.Audio460693_activity_title);
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Queues the download without autoplay, directly when the cache service is bound
                // and by intent otherwise; live streams and non-downloadable items are skipped.
                case CONTEXT_MENU_CACHE_ITEM:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable()) {
                                if (!selectedItem.type.isLiveStream()) {
                                    Intent cacheQueueIntent;
                                    if (cacheService != null) {
                                        cacheService.queueDownload(selectedItem.uri);
                                    } else {
                                        cacheQueueIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheQueueIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
                                        cacheQueueIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                        startService(cacheQueueIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly when the cache service is bound and through a
                // DELETE intent otherwise.
                case CONTEXT_MENU_DELETE_CACHED_ITEM:
                    if (playlist != null) {
                        Intent cacheDeleteIntent;
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(selectedItem.uri);
                            } else {
                                cacheDeleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheDeleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
                                this.startService(cacheDeleteIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the selection has no effect.
                case CONTEXT_MENU_CANCEL_CACHE_ITEM:
                    if (playlist != null && this.cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            this.cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Both groups play the track at the item's position through playTrack.
                case 14:
                case 15:
                    // Play the selected track
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getString(R.string.Audio460693_activity_title);
                    break;
                // Pause and stop act only when the selected row is the current track of the list
                // the service is playing; auto-play is turned off and the start position reset
                // before the intent is sent.
                case CONTEXT_MENU_PAUSE_ITEM:
                    if (playbackService != null && playlist != null
                            && playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playbackService.startPosition = 0;
                        playbackService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case CONTEXT_MENU_STOP_ITEM:
                    if (playbackService != null && playlist != null
                            && playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playbackService.startPosition = 0;
                        playbackService.setAutoPlay(false);
                        Intent stopIntent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // For the current track of the active list, playback is rewound to 0 and the
                // cached size zeroed; for any other track only the size is zeroed, which needs the
                // cache service. The rows are redrawn when something changed.
                case CONTEXT_MENU_UNQUEUE_ITEM:
                    if (playbackService != null && playlist != null) {
                        boolean playlistChanged = false;
                        if (playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            playbackService.startPosition = 0;
                            playbackService.setAutoPlay(false);
                            playbackService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            playlistChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                                playlistChanged = true;
                            }
                        }
                        if (playlistChanged) {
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
            // Every handled group reports true, even when its preconditions were not met.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracks whether a track info dialog was showing or being fetched before recreation; it
        // picks a playlist max age of 0 further down.
        boolean showInfoDialog = false;
        super.onCreate(savedInstanceState);

        // Companion broadcast for playback service
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setActivityTitle(R.string.Audio460693_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated from a ViewStub; NO_ID keeps the inflated root's own id
        // instead of overriding it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find and set click handlers
        if (playButton == null) {
            // Click handlers are attached to whichever control buttons exist in the inflated
            // layout; missing ones are skipped.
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
        ImageButton skipPrevButton = (ImageButton) findViewById(R.id.prev);
        if (skipPrevButton != null) {
            skipPrevButton.setOnClickListener(this);
        }
        ImageButton skipNextButton = (ImageButton) findViewById(R.id.next);
        if (skipNextButton != null) {
            skipNextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is required: it is used without a null check here and in later
        // methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // Size of recycler view will not change
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppTheme.getThemeId(this);
        }

        // Restoring activity recreated after being destroyed (screen rotation)
        if (savedInstanceState != null) {
            // Restores the track info fields, status text and refresh flags after recreation; a
            // saved pending item also counts as a showing dialog.
            showInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showInfoDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Track info was still being fetched
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showInfoDialog = true;
            }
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
            refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The auto-play extra is read only on a fresh start, so a rotation does not replay the
        // requested track.
        Intent aData = getIntent();
        if (aData != null && savedInstanceState == null) {
            autoPlayTrack = aData.getIntExtra("AutoPlayTrack", -1);
            aData.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the playlist manager is idle, an expandable playlist is requested from it with a
        // max age of 0 if a track info dialog is being restored, else 86400000 ms, that is 24
        // hours; otherwise the list is built in place from the resource arrays with the stored
        // shuffle and repeat modes and shown at once.
        if (!Audio460693_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460693_track_types, R.array.Audio460693_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showInfoDialog || showingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander pExpander = new Playlist.PlaylistExpander(this);

                pExpander.name = "Audio460693/playlist_131";

                Playlist.PlaylistExpander tracksExpander = pExpander.addTracks(this,
                        R.array.Audio460693_track_files,
                        R.array.Audio460693_track_titles,
                        R.array.Audio460693_track_descriptions,
                        R.array.Audio460693_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = currentShuffleMode();
                tracksExpander.repeatMode = currentRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                updateAdapter();
            }
        } else {
            // When the manager is busy its broadcast will deliver the list; on a fresh start the
            // expandable flag is still worked out so the refresh item appears, and the animation
            // starts if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460693_track_types, R.array.Audio460693_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Playlist is loading or being created
            if (Audio460693_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the ads if needed
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the primary color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Creates a dialog box.
     *
     * @param id Identifier of dialog to display
     * @return a dialog
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        // The track info dialog clears showingTrackInfo on OK and on cancel so it is not restored
        // later; its contents are filled in onPrepareDialog.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling the indeterminate progress dialog cancels a running lookup and removes
            // the dialog, so the next showDialog builds a fresh one and onPrepareDialog starts a
            // new lookup.
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface progress) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is set to always show as an action with a share
        // icon; otherwise it is removed from the menu.
        if (showShareMenu) {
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
        // Add refresh action if needed
        if (needRefreshAction) {
            // The refresh item is kept only when needRefreshAction is set; finding it here lets an
            // earlier deferred startRefreshAnimation take effect.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshActive) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cleans up before exiting
     */
    @Override
    public void onDestroy() {
        // Cancels a running lookup and stops the blinker; the service reference is dropped here,
        // while unbinding is done in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Release the service
        playbackService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeat;
        boolean itemSelected = false;
        switch (item.getItemId()) {
            // Saves the scroll position before re-expanding, since the adapter receives a new list
            // and restoreListPosition scrolls back to the saved row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio460693_activity_title);
                itemSelected = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
            case R.id.stop:
                if (playbackService != null) {
                    Intent stopIntent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                    startService(stopIntent);
                }
                itemSelected = true;
                break;
            // The shuffle items change the mode without a toast and leave itemSelected false, so
            // the final result comes from the parent class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemSelected = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemSelected = false;
                break;
            // Repeat items take effect only when a local playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    itemSelected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    itemSelected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    itemSelected = true;
                }
                break;
            // Share text comes from the local current item when the service is not prepared;
            // otherwise from the service's now playing text, unless it is no_track, plus the URI
            // of a remote item. Empty text falls back to the app name.
            case R.id.share:
                String shareText;
                shareText = "";

                if (playbackService == null || !playbackService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    String title = playbackService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !
                            title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = playbackService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                itemSelected = true;
                break;
            default:
                break;
        }
        return itemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll position on every pause lets restoreListPosition bring the list back
        // to the same row.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Restores any modified states before showing dialogs
     *
     * @param id     Id of dialog to restore
     * @param dialog Reference to the current dialog
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each section, with its heading, divider and text, is shown only when its string is
            // non-empty and hidden otherwise, so stale sections from a reused dialog disappear.
            case DIALOG_TRACK_INFO: // Restore track info if needed
                if (showingTrackInfo && trackInfoView != null) {
                    String msg;
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A null or empty title is shown as track_has_no_title.
                    if (title != null) {
                        msg = trackInfoTitle;
                        if (msg == null || msg.length() == 0) {
                            msg = getString(R.string.track_has_no_title);
                        }
                        title.setText(msg);
                    }
                    // Artist
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description has been laid
                            // out; trackInfoScrollY is 0 for a fresh lookup and the saved offset
                            // after recreation.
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
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the lookup for pendingItem each time the progress dialog is prepared; the
            // result reaches showTrackInfo through the listener.
            case DIALOG_PROGRESS: // Build info task if needed
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Streams are fetched with StreamInfoTask only when isNewBadHtml accepts their
                    // URI; otherwise the info dialog opens at once with empty metadata, which
                    // setTrackInfo treats as no metadata.
                    if (item.type.isLiveStream()) { // Get track info for stream
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            final TrackInfoTask.Listener streamListener =
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(TrackMetadata info) {
                                            showTrackInfo(item, info);
                                        }
                                    };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else { // Get track info for podcast
                        pendingItem = item;
                        final TrackInfoTask.Listener podcastListener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(TrackMetadata info) {
                                        showTrackInfo(item, info);
                                    }
                                };
                        // Remote podcast is accessed using URL; local podcast from asset folder
                        if (item.isAsset()) {
                            // Assets are opened from the playlist's folder, e.g. folder
                            // Audio460693/playlist_131 and file track.mp3 give
                            // Audio460693/playlist_131/track.mp3; a null or empty folder uses the
                            // file name alone.
                            AssetInfoTask assetTask = new AssetInfoTask(podcastListener);
                            infoTask = assetTask;
                            try {
                                // Convert asset path to filename with subfolder
                                String filename = item.uri;
                                // Before the playlist has loaded (a restored dialog), the screen's
                                // own folder is used.
                                String subfolder = playlist != null ? playlist.folder : "Audio460693/playlist_131";
                                String path = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + filename : filename;
                                // Launch the task using an AssetFileDescriptor
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException exception) {
                                // If the asset cannot be opened the dialog still opens, with null
                                // metadata, so only the item's title and description are shown.
                                exception.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote items are fetched from their URI with RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(podcastListener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to look up; remove the progress dialog
                    if (handler != null) {
                        // The removal is posted so it runs after the showDialog call that
                        // triggered this prepare has finished.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adjusts shuffle/repeat menu indicators.
     *
     * @param menu The options menu.
     * @return returns parent's result.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem;
        MenuItem modeItem;
        // Set shuffle mode menu
        shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry matching the current shuffle mode: SEQUENTIAL selects
        // shuffle_mode_off and any other mode shuffle_mode_on.
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int shuffleItemId = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                modeItem = submenu.findItem(shuffleItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        // Set repeat mode menu
        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                // repeat_mode_off is the default entry; only ONE_TRACK and ALL_TRACKS select
                // another.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        // Call parent
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when permission request is responded to.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the context menu groups that handleStoragePermission passed, so each
        // group maps back to its RingtoneManager type below.
        boolean complete = false;
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    complete = true;
                }
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    complete = true;
                }
                break;
            }
            case CONTEXT_MENU_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    complete = true;
                }
                break;
            }
            default: {
                // Other permissions
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Permission granted; set the pending track
        if (complete) {
            int type = 0;
            switch (requestCode) {
                case CONTEXT_MENU_SET_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    type = RingtoneManager.TYPE_ALARM;
                    break;
            }
            // pendingRingtoneType holds the track index stored before the request, so the granted
            // result sets that track.
            setMediaAs(pendingRingtoneType, type);
        }
        // Reset the pending states
        pendingRequestType = -1;
        // The pending values are cleared after every result, including codes passed on to the
        // parent class.
        pendingRingtoneType = -1;
    }

    /**
     * Reloads or expands the playlist when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-backed playlist is refreshed: EXPANDED status re-expands from resources
        // and SAVED reloads the file with a 24-hour max age; other statuses leave the list as it
        // is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460693_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves state when rotation or other configuration change occurs.
     *
     * @param savedInstanceState Bundle with fields preserving current state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save pending item if any
        if (pendingItem != null) {
            // The pending item is saved only while a lookup runs, which is how onCreate learns the
            // progress dialog was up.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Save HTML for bad metadata for comparison
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate falls back to 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type preference each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound once per start; the playback and cache bindings share the
        // bindRequested flag and are unbound together in onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only if the field is still
        // null, and onStop unregisters it and clears the field, keeping registrations paired.
        if (serviceReceiver == null) {
            IntentFilter bcFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            bcFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bcFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            bcFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            bcFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            bcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, bcFilter);
            }
        }
        // Register receiver for ringtone
        if (ringtoneReceiver == null) {
            IntentFilter bcFilter2 = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            bcFilter2.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            bcFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, bcFilter2);
            }
        }
        // Register receivers for playlist loading, saving and expanding
        if (playlistReceiver == null) {
            IntentFilter bcFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bcFilter.addAction("com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bcFilter.addAction("com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcFilter.addAction("com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bcFilter.addAction("com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.broadcast.ERROR");
            bcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, bcFilter);
            }
        }
        // On a cold start this refresh runs before the service has connected, so the controls
        // first show their idle state and onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist, unbinds from the service and unregisters broadcast receivers on stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Only save if playlist expandable and not expanding/saving other instance
        if (playlistExpandable) {
            // Saving is skipped while the manager is busy saving or expanding, so this write does
            // not overlap with its own.
            if (!Audio460693_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled because its background loop reads this activity's playlist
        // and services.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from service
        if (serviceBound || bindRequested) {
            // Both connections are unbound when either flag is set, since onStart binds them
            // together.
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Detach views that we do not want to carry over to new instance
        titleView = null;
        // Clearing the cached views makes the next start and refresh look them up again.
        seekBar = null;
        // Remove refreshing indicator in action bar
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Verifies that the user has permission to write external storage, or requests it.
     */
    private void handleStoragePermission(final int type, final int trackIndex) {
        // Save the type and trackIndex for later
        pendingRequestType = type;
        // The group and track index are stored so they survive the permission dialog; then
        // WRITE_EXTERNAL_STORAGE is requested, with a rationale dialog first when the platform
        // recommends one, or setMediaAs runs at once when it is already granted. The request code
        // is the context menu group, which onRequestPermissionsResult maps back to a sound type.
        pendingRingtoneType = trackIndex;
        // Check for permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio460693.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // No permission needed; run request
            int ringtoneType;
            // Already granted: the group is mapped to its RingtoneManager type and the pending
            // values are cleared right after.
            switch (type) {
                case CONTEXT_MENU_SET_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setMediaAs(trackIndex, ringtoneType);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setMediaAs(trackIndex, ringtoneType);
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setMediaAs(trackIndex, ringtoneType);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings and opens the system screen for this package;
     * onActivityResult continues with REQUEST_WRITE_SETTINGS. The negative button or a cancel
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestType = type;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Applies the primary color to the controls and derives the indicator color from it.
     *
     * @param color the primary color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColor(int color) {
        // With -1 the primary color becomes the text color of the toolbar theme if that attribute
        // is set, otherwise the earlier primary color stays. The indicator color is derived from
        // it through getSecondaryColor and falls back to the primary color when there is no
        // toolbar theme.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        indicatorColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        // Apply theme color to icon tint
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        // Playback buttons and time texts use the primary color; shuffle and repeat start in the
        // indicator color until updateShuffleIcon and updateRepeatIcon tint them by mode.
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Set title text view themed color
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        // Apply theme color to icon tint
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Apply indicator color to icon tint
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        // Set total time text in the primary color
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones that the device has a phone; each failure
     * toasts a message, otherwise SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void setMediaAs(final int trackIndex, final int type) {
        // Verify storage
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Audio460693.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio460693.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(Audio460693.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio460693.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio460693.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio460693.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Launches the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the track resource arrays: the expander
        // here sets only name, source, modes and owner, and the resource ids travel as extras
        // together with the file name and the save-after-expanding flag.
        Intent playlistIntent = new Intent("com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460693_PlaylistManager.class);
        Playlist.PlaylistExpander pExpander = new Playlist.PlaylistExpander(this);
        pExpander.name = "Audio460693/playlist_131";
        pExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        pExpander.shuffleMode = currentShuffleMode();
        pExpander.repeatMode = currentRepeatMode();
        pExpander.ownerClassName = getClass().getName();
        Audio460693_PlaylistManager.setCurrentPlaylist(pExpander.build());
        // Add the list resources as intent extras
        playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460693_track_files);
        playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460693_track_titles);
        playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460693_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460693_track_types);
        // Add filename as extra
        playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460693_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // The refresh animation runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status stops it.
        startRefreshAnimation();
    }

    /**
     * Applies a playback broadcast to the controls; broadcasts are ignored unless the service is
     * playing this screen's playlist.
     */
    private void handleServiceReceiver(Intent intent) {
        String action = intent.getAction();
        if (!isPlayingThisPlaylist()) {
            return;
        }
        if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
            intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            // The state extra must be a PlaybackState name, as valueOf throws for anything else.
            // Paused blinks the time, Preparing shows the new title from zero, Stopped resets and
            // blanks a shown track title, and Playing runs a full refresh.
            switch (AudioService.PlaybackState.valueOf(state)) {
                case Paused:
                    updatePlayButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;
                case Preparing:
                    if (playbackService != null) {
                        setTrackTitle(playbackService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped: // Track just finished
                    // If seekbar is null, see if it's available now
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayButtons(false);
                    stopTitleBlink();
                    // Clear the status text if a track has played
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayButtons(true);
                    stopTitleBlink();
                    break;
                default:
                    break;
            }
            // Rows are redrawn after every state broadcast so the list reflects the new playback
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
                // A position broadcast moves both the bar and the label; without a seek bar it is
                // skipped.
                int playbackPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                seekBar.setProgress(playbackPosition);
                setCurrentTime(TimeFormatter.format(playbackPosition));
            }
        } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track; while the service is stopped and a track title is
            // showing, the title is blanked instead of updated.
            if (nowPlaying == null || nowPlaying.length() == 0) {
                nowPlaying = Audio460693.this.getString(R.string.no_track);
            } else if (playbackService != null && playbackService.getState() == AudioService.PlaybackState.Stopped) {
                // Only set to blank if the playback state is stopped
                // and the status shows some text other than "no track"
                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
            }
            setTrackTitle(nowPlaying);
        } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            // Updating new track info is handled by other broadcasts
        } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
            // Service errors are shown in the title line rather than as a toast.
            String errorText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
            if (errorText != null) {
                setTrackTitle(errorText);
            }
        }
    }

    private void handleRingtoneReceiver(Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to update in the UI
        } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to update in the UI
        }
    }

    private void handlePlaylistReceiver(Intent intent) {
        String action = intent.getAction();
        boolean isCurrent;
        // isCurrent is worked out against the old local list before it is replaced: true when the
        // service has no list or holds the same playlist.
        if ("com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Check whether the service plays this playlist or none
            isCurrent = playbackService != null
                    && (playbackService.getPlaylist() == null
                    || playbackService.getPlaylist().isSamePlaylist(playlist));
            // The current shuffle and repeat modes override those in the loaded file, and the list
            // is saved again so the file carries them.
            Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
            Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
            Playlist loadedPlaylist = Audio460693_PlaylistManager.getCurrentPlaylist();
            // Set current playlist
            if (loadedPlaylist != null) {
                // Restore repeat and shuffle mode
                playlist = loadedPlaylist;
                playlist.repeatMode = currentRepeatMode;
                playlist.shuffleMode = currentShuffleMode;
                // Handle loading new list during playback
                syncServicePlaylist(playlist);
                updateAdapter();
                // Set shuffle mode and repeat mode visually although playback controls may not be showing
                updateShuffleIcon(currentShuffleMode());
                updateRepeatIcon(currentRepeatMode());
                // Re-save the playlist with proper repeat and shuffle mode.
                savePlaylist();
                // Set playback service if not started on previous saved list
                if (isCurrent) {
                    // The service receives the list only if it had none or was on the same
                    // playlist, so playback of another screen's list is not replaced.
                    playbackService.setPlaylist(playlist);
                    playbackService.startPosition = 0;
                }
                // Update play/pause buttons
                refreshPlaybackUi();
                if (playbackService != null && isPlayingThisPlaylist()
                        && playbackService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
        } else if ("com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list could be used, so it is rebuilt from resources.
            expandPlaylist();
        } else if ("com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Check whether the service plays this playlist or none
            isCurrent = playbackService != null
                    && (playbackService.getPlaylist() == null
                    || playbackService.getPlaylist().isSamePlaylist(playlist));
            // Get the repeat and shuffle modes; replace them in new list
            Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
            Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
            // Get the latest list from the manager
            Playlist loadedPlaylist = Audio460693_PlaylistManager.getCurrentPlaylist();
            // Same steps as for a load except that the list is not saved here, since the expand
            // request already carried the save-after-expanding flag.
            if (loadedPlaylist != null) {
                // Restore repeat and shuffle mode
                playlist = loadedPlaylist;
                playlist.repeatMode = currentRepeatMode;
                playlist.shuffleMode = currentShuffleMode;
                // Handle loading new list during playback
                syncServicePlaylist(playlist);
                updateAdapter();
                // Set shuffle mode and repeat mode visually although playback controls may not be showing
                updateShuffleIcon(currentShuffleMode());
                updateRepeatIcon(currentRepeatMode());
                // Set playback service if not started on previous saved list
                if (isCurrent) {
                    playbackService.setPlaylist(playlist);
                    playbackService.startPosition = 0;
                }
            }
            stopRefreshAnimation();
        } else if ("com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Current playlist was saved
        } else if ("com.mivorio.dev717264.app887919.Audio460693.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra must name a PlaylistStatus; only ERROR_EXPANDING changes the
            // screen, by stopping the refresh animation.
            String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
            if (status != null) {
                PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                switch (pStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void handleCacheServiceReceiver(Intent intent) {
    }

    /**
     * A broadcast receiver for playback service updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles intents sent to this receiver.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  Intent being received
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // An inner, non-static receiver, so it calls straight into the activity instance that
            // registered it.
            handleServiceReceiver(intent);
        }
    }

    /**
     * A broadcast receiver for results of setting ringtones, notification and alarm sounds.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Handles intents sent to this receiver.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  Intent being received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards ringtone results; handleRingtoneReceiver changes nothing on screen for
            // either action.
            handleRingtoneReceiver(intent);
        }
    }

    /**
     * A broadcast receiver for playlist loading, saving and expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles intents sent to this receiver.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  Intent being received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            handlePlaylistReceiver(intent);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles intents sent to this receiver.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  Intent being received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            handleCacheServiceReceiver(intent);
        }
    }

    /**
     * Background pass over each playlist item that reconciles its cache record with the file on
     * disk and with playback, returning true when any record changed so onPostExecute redraws the
     * list. Example: a record marked downloaded whose file is gone is unmarked, result becomes
     * true, and the rows are redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460693 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // The caching and auto-download settings are read once per run.
                boolean isOfflineEnabled = CacheSettings.isCacheEnabled();
                boolean syncDownloadQueue = CacheSettings.isAutoDownloadEnabled();
                if (owner.playbackService != null) {
                    boolean isActivePlaylist = owner.playlist.isSamePlaylist(owner.playbackService.getPlaylist());
                    // Outside the active playlist no item is treated as playing, so an empty item
                    // is compared against instead of the service's current item.
                    AudioItem playbackItem = isActivePlaylist ? owner.playbackService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    result = false;
                    for (int i = 0; i < count; i++) {
                        if (!isCancelled()) {
                            AudioItem item = owner.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isPlaybackItem = item.isSameAs(playbackItem);
                                if (owner.cacheService.hasCacheItem(uri)) {
                                    CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                    // Sync the downloaded flag with the file on disk
                                    if (cacheItem.downloaded) {
                                        // A downloaded flag survives only with caching on, a
                                        // non-empty file name and an existing file; otherwise it
                                        // is cleared.
                                        if (!isOfflineEnabled || owner.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                            owner.cacheService.setItemDownloaded(uri, false);
                                            result = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A DOWNLOADED state without the flag is resolved from the
                                        // file: a present file sets the flag, a missing one resets
                                        // the state to NONE, and both count as a change.
                                        if (isOfflineEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                            owner.cacheService.setItemDownloaded(uri, true);
                                        } else {
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                    // Sync the cache state with the actual playback state
                                    CacheItem.CacheState state = cacheItem.state;
                                    // Requeue downloads that are still queued
                                    if (syncDownloadQueue && state == CacheItem.CacheState.QUEUED) {
                                        // With auto-download on, items still in QUEUED state are
                                        // queued again if they are downloadable and not live
                                        // streams.
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            owner.cacheService.queueDownload(item.uri);
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                            (!isActivePlaylist || !isPlaybackItem)) {
                                        // PLAYING or STREAMING records for items that the service
                                        // is not playing from this list become STOPPED.
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                                // The item the service is playing gets STREAMING or PLAYING, or
                                // PAUSED when paused; other service states leave its record alone.
                                if (isActivePlaylist && isPlaybackItem) {
                                    // Set correct playback state
                                    if (owner.playbackService.isPlaying()) {
                                        if (owner.playbackService.isStreaming()) {
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        result = true;
                                    } else if (owner.playbackService.isPaused()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // Without a playback service only the on-disk checks run.
                    int count = owner.playlist.size();
                    result = false;
                    for (int i = 0; i < count; i++) {
                        if (!isCancelled()) {
                            AudioItem item = owner.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (owner.cacheService.hasCacheItem(uri)) {
                                    CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                    // Sync the downloaded flag with the file on disk
                                    if (cacheItem.downloaded) {
                                        if (!isOfflineEnabled || owner.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                            owner.cacheService.setItemDownloaded(uri, false);
                                            result = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isOfflineEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                            owner.cacheService.setItemDownloaded(uri, true);
                                        } else {
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the run was not cancelled and changed at least one
            // record.
            Boolean booleanResult = (Boolean) result;
            if (!isCancelled() && booleanResult && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
