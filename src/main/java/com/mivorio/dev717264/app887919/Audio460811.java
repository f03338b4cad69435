/*
 * Drives a playlist screen for audio tracks: it shows the tracks in a RecyclerView, sends play,
 * pause, seek and cache commands to AudioService and AudioCacheService, and mirrors their state in
 * a seek bar, time labels and a title line. The playlist comes from one of two places. A static
 * playlist is built directly from resource arrays in onCreate. An expandable one is loaded,
 * expanded and saved by the Audio460811_PlaylistManager service, which passes the result through a
 * static holder and announces it with local broadcasts that PlaylistManagerReceiver handles.
 * onStart binds both services and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters them; the playlist and audioService fields are the state every callback
 * reads. Shuffle and repeat modes persist in shared preferences, and the track-info dialogs run
 * background metadata tasks whose results are posted back through the handler.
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

public class Audio460811
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Ids of the managed dialogs; showDialog, removeDialog, onCreateDialog and onPrepareDialog all
     * switch on these values.
     */
    private static final int DIALOG_AUDIO_INFO = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the ringtone permission chain.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Permission request codes
    private static final int SET_RINGTONE = 1;
    /**
     * These codes are stored in pendingRequestCode, passed to requestPermissions, and matched
     * again in onRequestPermissionsResult to pick the ringtone type. They share numbers with the
     * dialog ids, but the two sets are used in separate switches.
     */
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;

    // Context menu groups
    private static final int RingtoneActionGroup = 1;
    /**
     * The menu group id selects the action in onContextItemSelected, while the menu item id
     * carries the playlist position of the row. onCreateItemContextMenu in this class adds the
     * track info, ringtone, notification, alarm and share groups; onContextItemSelected handles
     * every group listed here.
     */
    private static final int NotificationActionGroup = 2;
    private static final int AlarmActionGroup = 3;
    private static final int ShareActionGroup = 4;
    private static final int TrackInfoActionGroup = 6;
    private static final int CacheAndPlayActionGroup = 11;
    private static final int CacheActionGroup = 12;
    private static final int CancelDownloadActionGroup = 13;
    private static final int PlayNowActionGroup = 14;
    private static final int PlayActionGroup = 15;
    private static final int PausePlaybackActionGroup = 16;
    private static final int StopPlaybackActionGroup = 17;
    private static final int ClearCacheActionGroup = 18;
    private static final int DeleteFileActionGroup = 19;

    /**
     * Shared by all instances of this screen because it is static; shouldShowAds asks it whether
     * ads may be shown.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Last non-default background passed to applyColors, applied to the music controls bar.
     */
    private int backgroundColor;
    /**
     * Text most recently passed to setTrackTitle, kept even when the title view isn't found. It is
     * compared with the no_track string to decide whether a title may be overwritten, and is saved
     * in and restored from the instance state.
     */
    private String statusText;
    /**
     * Taken from the ServiceBinder when the audio connection comes up. Nearly every method checks
     * it for null before use because it is set only after binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Bound cache service; when it is null, cache actions fall back to starting AudioCacheService
     * with an explicit intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Saved scroll offset of the track info dialog, restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. They are filled by fillTrackInfo or by the asset-failure
     * path in onPrepareDialog, read when the dialog is prepared, and saved in and restored from
     * the instance state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is set before showDialog(DIALOG_GETTING_METADATA),
     * cleared when the result arrives or the fetch fails, and saved as a parcelable so a recreated
     * activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URI by isNewBadHtml and carried across recreation in the bundle. It
     * is volatile so a value written on one thread is visible on others.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is loaded and expanded through the playlist manager rather than built
     * from resources. onStop uses it to decide whether to save, and onRestart uses it to decide
     * whether to reload.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once the playlist and service are both ready; cleared after
     * each attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null while the options menu hasn't been built or the refresh
     * action is removed.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was requested before refreshItem existed. onCreateOptionsMenu
     * then starts it; the flag is saved in the instance state.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh action; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show its content; both dialog buttons and cancelling
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader trackInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the theme index hasn't been resolved yet; onCreate fills it from AppTheme.
     */
    int themeIndex = -1;
    /**
     * Both are -1 when no ringtone request is pending. They hold the requested action and row
     * across the rationale dialog, the system permission prompt and the write-settings screen,
     * because those callbacks arrive later in separate methods.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused so later messages update one Toast instead of
     * creating new ones.
     */
    private Toast toast = null;
    /**
     * Starting tints for the controls; applyThemeColors replaces both values when the activity is
     * created.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart doesn't bind a second time before the
     * connection arrives; onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches for the context-menu actions and the share menu item; both menu building
     * and action handling check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick will apply to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity; task callbacks post
     * dialog work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none. It is consumed once
     * by whichever of onServiceConnected or refreshPlaylistView runs with both the playlist and
     * the service available.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the activity's playlist with the service's playlist when the audio service
     * connects, then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service; get() can yield null, so the checks
            // below guard audioService again.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            // Controls are refreshed first so the seek bar, times and title reflect the service
            // before the playlist is reconciled.
            refreshControls();

            // When the service is paused on this playlist, the current-time label starts blinking
            // right away.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this same playlist, the
                // activity adopts the service's instance so both share one current index and
                // state, and the adapter is pointed at it. If the service holds nothing or an
                // empty playlist, it receives ours. A non-empty different playlist in the service
                // is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Handing over the playlist also resets the start position and turns off the
                    // service's auto-play, so connecting alone doesn't start playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested track plays only when the service is stopped, or paused on another
                // playlist, so a track already playing isn't interrupted. For example, with
                // autoPlayTrack 3 and the service playing, nothing starts, but the request is
                // still cleared.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Used when no specific track was requested but auto-play is pending.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are updated last because the playlist's modes may have changed during
            // reconciliation.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. playTrack checks this flag and binds again when it is
            // false.
            serviceBound = false;
        }
    };

    /**
     * Manages the cache service binding; a disconnect clears the bound flag and the trackInfo
     * loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Same binder pattern as the audio connection.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The service is pointed at audio_cache.dat before the activity-specific file name is
            // passed to mergeAndDelete.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460811_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackInfo = null;
        }
    };

    /**
     * Each tick swaps the current-time label between visible and invisible. showStatusText stops
     * the timer and makes the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and the current-time text. It
     * reschedules itself only while the service reports playing, so the polling stops on its own
     * after a pause or stop, and refreshControls restarts it.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position. The seek bar receives it
                // anyway, and ProgressBar clamps it into range, while the label shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu hasn't been
     * built yet, the request is recorded in refreshInProgress and replayed by onCreateOptionsMenu.
     */
    private void startRefreshing()
    {
        boolean deferred;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        }
        else
        {
            // Start the progress once the action item is available.
            deferred = true;
        }
        // refreshInProgress stays true only in the deferred case. When the item exists, the
        // request is cleared as soon as it takes effect.
        refreshInProgress = deferred;
    }

    /**
     * Collapses the refresh action view if there is one and always drops any deferred start
     * request.
     */
    private void stopRefreshing()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshInProgress = false;
    }

    /**
     * Brings the playback controls in line with the service. When the service holds this playlist,
     * the seek bar gets the track's duration as its max and the current position. Otherwise the
     * seek bar, times and title are reset to the no-track state.
     */
    private void refreshControls()
    {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // Duration and position are read only from a prepared player; before that the bar
                // stays at 0.
                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's now-playing text replaces the title only when there is no
                    // title view, no status yet, or the no-track text. This keeps error messages
                    // or other text set by broadcasts.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Duration is read again for the label; -1 shows as 0:00.
                    duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second polling while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each call. It seeks only if, at the moment of
                // dragging, the service still holds this playlist, but it always moves the time
                // label to follow the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Shows the pause button while the service plays and the play button otherwise.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                // The service is absent or playing another playlist, so the controls are disabled
                // and cleared, and blinking stops.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showStatusText();

                // Rows are redrawn so they reflect the state that was just reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager service to save the current playlist to its JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.action.SAVE", null,
                this, Audio460811_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460811_playlist.json");
        // The playlist goes into the manager's static holder before startService, because the
        // intent carries only the action and file name.
        Audio460811_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the pause blink and leaves the current-time label visible.
     */
    private void showStatusText()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the pause blink through blinkTimer, if it exists.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Builds share text for an item: the title followed by any album, artist and year in
     * parentheses, then the URI for remote items. For example, title "Song", no album, artist
     * "Band" and year "1999" give "Song (Band, 1999)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";

        // A null item yields an empty title, which is still wrapped in the listening_to string.
        if (item != null)
        {
            title = item.title;
            // A null or empty title falls back to the bare URI, or to an empty string, and the
            // metadata and link steps are skipped.
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in the order album, artist, year, and only the parts
                // present are included.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += (", " + artist);
                        if (hasYear)
                            title += (", " + year);
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += (", " + year);
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                // Remote items also get their URI, separated by one space from any text before it.
                if (item.isRemote())
                {
                    // Append link.
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else
            {
                title = item.uri;
                if (title == null || title.length() == 0)
                    title = "";
            }
        }
        // The result is always formatted through the listening_to resource.
        return getString(R.string.listening_to, title);
    }

    /**
     * Asks the playlist manager to load the saved playlist file. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long expiryTimeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.action.LOAD", null,
                this, Audio460811_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460811_playlist.json");
        // Maximum age of the saved file in milliseconds. onCreate passes 0 while a track info
        // dialog is being restored, and one day (86400000) otherwise.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTimeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from an item and optional stream metadata. Artist, album and
     * year are always left blank here, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata info)
    {
        String shoutcast;
        // TrackMetadata.empty() is compared by identity, so only that exact instance counts as no
        // metadata.
        if (info != null && info != TrackMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            // A non-empty stream song title is placed after the item title with a blank line
            // between them, for example "Station", blank line, "Now Song".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Builds one line each for online/offline status, current and unique listeners, peak
            // listeners, max listeners and bitrate, joined with the platform line separator.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) +
                    separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    separator + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            // Without metadata, only the item title is shown and the stream section stays empty.
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;

        // Only the description is available for these items.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Delivers a metadata result: it clears the task and pending item, then fills and shows the
     * info dialog on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        // Both are cleared at once so a later cancel or save doesn't treat the finished fetch as
        // still running.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // Dialog calls are posted through the handler because the task listener may call this
            // from outside that thread.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so a later fetch
                    // recreates it and runs onPrepareDialog again.
                    removeDialog(DIALOG_GETTING_METADATA);
                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator. Sequential mode resets the drawable and uses the secondary
     * color; shuffle mode keeps the current drawable and uses the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                // Any other enum value gets the sequential look and returns early.
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * icon, persists the mode and optionally shows a confirmation.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String confirmationMessage)
    {
        // Each playlist is shuffled only when the mode becomes SHUFFLE; switching back to
        // SEQUENTIAL only changes the field.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's playlist is shuffled separately unless it already has the same order as
        // ours, such as when both fields refer to the adopted instance. This stops one playlist
        // from being shuffled twice.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Don't shuffle the same playlist twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum name under PLAYLIST_MODE; loadShuffleMode reads it back with
                // valueOf. commit writes it synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Options-menu callers pass null, so only the indicator button shows a toast.
        if (confirmationMessage != null && confirmationMessage.length() > 0)
            showToast(confirmationMessage);
    }

    /**
     * Sets the repeat indicator's drawable and tint: OFF uses the plain icon with the secondary
     * color, ONE_TRACK uses the repeat-one icon, and ALL_TRACKS uses the plain icon, both with the
     * accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                // The colorPrimary filter set in this case is replaced by the accent filter
                // applied after the switch.
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // The shared tint step for the three named modes.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, then updates the icon,
     * preference and optional toast in the same order as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmationMessage)
    {
        // The service is updated directly rather than through its playlist, so the mode takes
        // effect even when the service holds another playlist.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum name under REPEAT_MODE for loadRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (confirmationMessage != null && confirmationMessage.length() > 0)
            showToast(confirmationMessage);
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons report to the same listener, which tells them apart
     * by the button id; the cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(
            String text,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio460811.this);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows either the play or the pause button. Pause appears only when playback is running and
     * the service holds this playlist, so playing another playlist shows play here.
     */
    private void updatePlayPauseVisibility(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether to query a live stream for metadata.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Gets WRITE_EXTERNAL_STORAGE before setting a ringtone. If it is already granted, the action
     * runs immediately. Otherwise a rationale dialog or the system prompt is shown, and the answer
     * arrives in onRequestPermissionsResult with the stored request code and track index.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        // Stored first because every later step reads these fields, not the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Listener is called later, so it reads pendingRequestCode instead of the parameter.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK asks the system for the permission; Cancel, or any other button,
                        // drops the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio460811.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Back or a touch outside the dialog also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Returns without clearing the pending fields; the dialog listeners or the
                // permission result clear them.
                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Reached only when the permission is already granted. Unknown codes do nothing.
        switch (requestCode)
        {
            case SET_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The request is finished here, so the pending state is cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track. If the service's playlist differs from the activity's but is the same
     * playlist as the loaded one, the current index is carried over to the loaded copy. If it is a
     * different playlist altogether, the service is left untouched.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Nothing happens without a service or a loaded playlist. A service with no playlist
        // simply receives the loaded one.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // A service playlist that already matches the activity's playlist skips the index
                // carry-over but still gets its state copied and is replaced.
                if (!servicePlaylist.matches(playlist))
                {
                    // The service holds an unrelated playlist, so it returns early and the service
                    // keeps it.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    // Keep the current track in step with the service.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the loaded playlist,
                    // first as an item and then by URI. For example, index 4 holding track X while
                    // the service plays Y, which sits at index 7 in the loaded copy, gives 7.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // A lookup that failed (-1) leaves the loaded playlist's own index.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                        loadedPlaylist.setCurrentIndex(currentIndex);
                }
                // The loaded copy takes on the service's playback state before replacing the
                // service's playlist.
                loadedPlaylist.playerState = audioService.getState();
            }
            // The start position is reset so the service doesn't resume an old offset on the new
            // instance.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows a short toast for non-empty text, reusing one Toast instance.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // makeText is given an empty string; setText supplies the real message each time.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to grant the write-settings permission. OK opens the system screen for this
     * package; the result arrives in onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which
     * then continues with requestStoragePermission.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This screen shows the write-settings toggle for the package named in the
                        // data URI.
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // Cancelling clears the pending request just as the Cancel button does.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        // Unlike requestStoragePermission, this always shows the explanation first.
        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Sets the total-time label, looking it up on first use.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Sets the accent and secondary colors and tints the controls with them. A color of -1 means
     * the accent is taken from the text color of the theme's toolbar_theme; if that attribute is
     * missing, the previous accent stays.
     */
    private void applyThemeColors(int color)
    {
        // The -1 case is what onCreate passes, and what applyColors passes when no accent is
        // given.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }

        // Secondary color defaults to the accent and is derived from the toolbar theme when one is
        // set.
        secondaryColor = accentColor;
        // The attribute is resolved again because the first lookup happens only in the -1 branch.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Play, pause, track title, current time, previous, next and total time get the accent;
        // the shuffle and repeat indicators get the secondary color until their own update methods
        // tint them by mode.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Starts SetRingtoneService for the playlist item at index. First it checks in turn for
     * mounted external storage, a playlist, a valid index, that the item isn't a live stream, and,
     * for the ringtone type only, a phone radio. Each failed check shows a long toast and returns.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        // Checked before anything else, so even an invalid index reports missing storage first.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem selectedItem;
            // Out-of-range indexes, including the -1 of a cleared pending request, give a null
            // item.
            if (playlist.isValidIndex(index))
                selectedItem = playlist.getItem(index);
            else
                selectedItem = null;
            if (selectedItem != null)
            {
                // Live streams have no fixed content to use as a sound.
                if (selectedItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds are allowed on devices without telephony; the
                // phone ringtone isn't.
                if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, playlist folder and type go to the service as extras; its answer comes
                // back as a SetRingtoneService broadcast.
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", selectedItem);
                ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current-time label, looking it up on first use.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Plays a row: it marks the index as current, hands the playlist to the service and sends the
     * service its play action with the track index.
     */
    private void playTrack(int trackIndex)
    {
        // The index is set even when the item can't be found, so the selection moves regardless.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // The item is taken from the adapter by position; without an adapter or a service, nothing
        // more happens.
        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        // Auto-play is turned off and the start position reset because the play intent itself
        // starts the track.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The intent is built from the service's own action and class so it reaches the bound
            // instance.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Look the title view up again on the next update.
            titleView = null;

            // If the service isn't bound, the same intent is used to bind, and onServiceConnected
            // refreshes the controls. If it is bound, they are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshControls();
            }
        }
    }

    /**
     * Sets the title text and records it in statusText; the view is looked up on first use.
     */
    private void setTrackTitle(String text)
    {
        // Recorded first so the state is kept even when no title view exists.
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int resourceId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            // Only the three types are passed by callers here; any other value throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Returns "audio_event", the lower-cased activity type plus a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * playlist with name, modes and owner goes into the static holder, and the intent carries the
     * resource ids and the file to save to. The manager answers with PLAYLIST_EXPANDED or ERROR,
     * and either one stops the refresh animation.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460811_PlaylistManager.class);
        // The shell is built from preference-backed modes so the expanded playlist keeps the
        // user's shuffle and repeat choices.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio460811/playlist_228";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio460811_PlaylistManager.setCurrentPlaylist(builder.build());
        // Four parallel arrays: entry i of files, titles, descriptions and types describes track
        // i.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460811_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460811_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460811_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460811_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460811_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Started after the request is sent; PlaylistManagerReceiver stops it.
        startRefreshing();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, restores the
     * saved scroll position, and then performs any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        // Nothing can be shown before onCreate sets up the list.
        if (recyclerView == null)
            return;
        // The activity serves as context, context-menu listener and item-click listener of the
        // adapter.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460811));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restored every time so replacing the playlist doesn't jump back to the top.
        restoreListPosition();

        // Auto-play needs both the playlist and the service; otherwise the requests stay pending
        // for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Same rule as in onServiceConnected: play only when the service is stopped, or
                // paused on another playlist.
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean serviceActive = audioService.isStopped() || (audioService.isPaused() && !thisPlaylist);
                if (serviceActive)
                    playTrack(autoPlayTrack);
                // The requested track is consumed whether or not it started.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean serviceActive = audioService.isStopped() || (audioService.isPaused() && !thisPlaylist);
                if (serviceActive)
                    playTrack(0);
            }
            else
            {
                // Returns early so a pending flag isn't cleared when nothing was requested.
                return;
            }
            // Reached after either auto-play branch.
            autoPlayPending = false;
        }
    }

    /**
     * Moves the seek bar and current-time text back to zero, looking up the seek bar if onStop
     * cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Named preference file holding the shuffle and repeat modes. List position and track state
     * live in the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, defaulting to OFF. Since loadRepeatMode returns OFF when
     * nothing is stored, the playlist and service fallbacks run only if the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // An unknown stored name makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup order for the shuffle mode: preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE by enum name, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE by enum name, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences preferences = getAppPreferences();
        Playlist.ShuffleMode playlistMode = null;
        if (preferences != null)
            playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return playlistMode;
    }

    /**
     * Scrolls the list to the row saved by saveListPosition.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // Row 0 is used when nothing has been saved yet.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's private preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION (-1) is returned when no row is fully visible, for example on an empty
            // list, and is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    // Player state and current track are written only when a playlist exists.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Redraws both indicators from the effective modes.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True when the service holds the same playlist as this screen. It doesn't say whether
     * playback is running; callers check the service state for that.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings permission only exists from API 23, so older versions always count as
     * writable.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Devices with no telephony report PHONE_TYPE_NONE. A missing TelephonyManager is counted as
     * having a radio.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the fully mounted state counts; read-only and other states return false.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // ********************************************************************
    // MivorioActivity overrides
    // ********************************************************************
    @Override
    protected final void applyColors(int backColor, int accentColor)
    {
        // -1 leaves the background unchanged. The accent is passed on, and -1 there means it is
        // taken from the theme.
        if (backColor != -1)
        {
            backgroundColor = backColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(backgroundColor);
        }
        // Tints the controls with the given accent, deriving it from the theme when it is -1.
        applyThemeColors(accentColor);
    }

    // ********************************************************************
    // Context menu callbacks
    // ********************************************************************
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu for a row. The row position is stored as each entry's item id
        // so onContextItemSelected can find the track again; invalid positions get no menu
        // entries.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the sound and share entries are
                // added either way.
                menu.add(TrackInfoActionGroup, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && hasPhoneRadio())
                menu.add(RingtoneActionGroup, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(NotificationActionGroup, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(AlarmActionGroup, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextEnabled)
                menu.add(ShareActionGroup, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Names of the activity classes, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        // Also used as the base of the event name.
        return "Audio";
    }

    // ********************************************************************
    // Item click listener
    // ********************************************************************
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);

        String event = getEventName();
        String action = getString(R.string.Audio460811_activity_title);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio460811_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The static gate decides, with "none" as its second argument.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        // Layout containing the music_controls stub, the recycler and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds()
    {
        // The banner is loaded into the content ad layout after the base class reloads.
        super.reloadAds();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen: if the permission is now granted, the stored
        // ringtone request continues with the storage permission; otherwise it is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            // The user may return without changing anything, so the permission is checked again
            // rather than relying on the result code.
            if (canWriteSettings())
            {
                // Get storage permission...
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Handles the control buttons. Transport buttons send the service's own actions; the
        // indicator buttons cycle the shuffle and repeat modes.
        if (view != null)
        {
            switch (view.getId())
            {
                // Play hands this playlist to the service and starts its current track, or track 0
                // when there is no playlist, with player type 0.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        String event = getEventName();
                        String action = getString(R.string.Audio460811_activity_title);
                    }
                    break;

                // Pause and stop go to the service whichever playlist it holds.
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // If the service holds this playlist, it moves to the previous track. Otherwise
                // only the local selection moves and the rows are redrawn; nothing plays.
                case R.id.prev:
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Shuffle toggles between two states, and the effective mode comes from the
                // preference.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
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
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Starts as true, so group cases that do nothing still count the selection as handled.
        boolean handled = true;
        // Holds the row position set by onCreateItemContextMenu.
        int itemId = menuItem.getItemId();
        // NO_POSITION goes straight to the base class.
        if (itemId != RecyclerView.NO_POSITION)
        {
            AudioItem item;
            Intent intent;
            switch (menuItem.getGroupId())
            {
                // The three sound groups share one chain. If settings can already be written, the
                // storage permission step comes next; otherwise the write-settings screen comes
                // first and onActivityResult resumes the chain.
                case RingtoneActionGroup:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(SET_RINGTONE, itemId);
                        else
                            requestSettingsPermission(SET_RINGTONE, itemId);
                    }
                    break;

                case NotificationActionGroup:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(SET_NOTIFICATION, itemId);
                        else
                            requestSettingsPermission(SET_NOTIFICATION, itemId);
                    }
                    break;

                case AlarmActionGroup:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(SET_ALARM, itemId);
                        else
                            requestSettingsPermission(SET_ALARM, itemId);
                    }
                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // fetch.
                case TrackInfoActionGroup:
                    if (playlist != null)
                    {
                        item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            // Must be set before showDialog, because onPrepareDialog reads it.
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                    break;

                // Shares a text description of the row's track through ACTION_SEND.
                case ShareActionGroup:
                    if (shareContextEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            item = playlist.getItem(itemId);
                            if (item != null)
                            {
                                String nowPlaying = buildNowPlayingText(item);
                                // An empty text is replaced by the app's name in the listening_to
                                // phrase.
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Downloads a track and plays it when the download is done. The play command is
                // wrapped in a PendingIntent that the cache service fires when finished; live
                // streams and non-downloadable items are skipped.
                case CacheAndPlayActionGroup:
                    if (playlist != null)
                    {
                        item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // PendingIntents that differ only in extras are matched as one, so
                            // each gets its own request code from IdGenerator.
                            int requestCode = IdGenerator.next();
                            Playlist selectedPlaylist = playlist;
                            String itemTitle = item.title;
                            // The play intent carries the track index, playlist id, manager
                            // prefix, title and a nested PendingIntent that reloads the saved
                            // playlist, so playback can start when this activity is gone.
                            Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (selectedPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", selectedPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio460811_PlaylistManager.getIntentPrefix());

                            if (itemTitle != null && !itemTitle.isEmpty())
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", itemTitle);

                            // The reload intent gets its own distinct request code for the same
                            // reason.
                            Intent loadIntent = Audio460811_PlaylistManager.createLoadIntent(this, "Audio460811_playlist.json");
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null)
                            {
                                // The bound service is called directly; otherwise a DOWNLOAD
                                // intent carrying the same PendingIntent starts the service.
                                if (cacheService != null)
                                {
                                    cacheService.download(item.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                String event = getEventName();
                                String action = getString(R.string.Audio460811_activity_title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download without playback, through the bound service's queue or a DOWNLOAD
                // intent with AUTOPLAY false.
                case CacheActionGroup:
                    if (playlist != null)
                    {
                        item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (cacheService == null)
                            {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.queueDownload(item.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service.
                case CancelDownloadActionGroup:
                    if (playlist != null && cacheService != null)
                    {
                        item = playlist.getItem(itemId);
                        if (item != null)
                            cacheService.cancelDownload(item.uri);
                    }
                    break;

                // Both play groups start the row through playTrack.
                case PlayNowActionGroup:
                case PlayActionGroup:
                    playTrack(itemId);

                    String event = getEventName();
                    String action = getString(R.string.Audio460811_activity_title);
                    break;

                // Pause and stop act only when the row is the current track of this playlist in
                // the service; other rows are ignored.
                case PausePlaybackActionGroup:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case StopPlaybackActionGroup:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Resets a row's cache size to 0. For the current track of this playlist, the
                // service is first rewound to 0 with auto-play off.
                case ClearCacheActionGroup:
                    if (audioService != null && playlist != null)
                    {
                        boolean synced = false;
                        // For the current track, the rows are redrawn even when no cache service
                        // is bound.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                            synced = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                            synced = true;
                        }
                        // Rows are redrawn only when something was reset.
                        if (synced)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes a row's cached file through the bound service or a DELETE intent.
                case DeleteFileActionGroup:
                    if (playlist != null)
                    {
                        item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            if (cacheService == null)
                            {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;

                // Groups this class doesn't define go to the base class.
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else
        {
            // Entries without a row position belong to the base class.
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls, list, theme and saved state, then obtains the playlist either
        // directly from resources or through the playlist manager service.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the local receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460811_activity_title);

        // The controls stub must be inflated before the buttons are looked up below. With NO_ID
        // the inflated layout keeps its own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id it has in music_controls, which
            // applyColors looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            // A failed inflation hides the stub so no empty space is left.
            if (controls == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // Rows are laid out vertically; the same manager saves and restores the scroll position.
        recyclerView.setLayoutManager(layoutManager);

        // The theme index is resolved once and used later for the app name in share text.
        if (themeIndex == -1)
            themeIndex = AppTheme.getThemeId(this);

        boolean showingMetadata;
        // Restores the track info state saved by onSaveInstanceState under the same keys.
        if (savedInstanceState != null)
        {
            showingMetadata = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingMetadata;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending item means a metadata fetch was running when the activity was destroyed.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingMetadata = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 is used when the scroll offset wasn't saved because the dialog wasn't showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back into the view right away.
            if (statusText != null)
                setTrackTitle(statusText);
            // Restores the deferred refresh start and whether the refresh action exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingMetadata = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreation doesn't replay the auto-play request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play pending is always cleared at creation.
        autoPlayPending = false;

        // An expandable playlist is loaded through the playlist manager,
        // a static one is built directly from the resources.
        if (!Audio460811_PlaylistManager.isLoading(this))
        {
            // Whether the resource types and files call for expansion is decided by
            // Playlist.isExpandable from the two arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460811_track_types, R.array.Audio460811_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A dialog being restored forces a fresh load with max age 0; otherwise a saved
                // file up to one day old is accepted.
                boolean expired = showingTrackInfo || showingMetadata;
                loadPlaylist(expired ? 0L : 86400000L);
            }
            else
            {
                // Static playlists are built right here and shown at once, with the same name,
                // modes and owner that expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio460811/playlist_228";
                // The same four parallel arrays as the expand request.
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio460811_track_files,
                        R.array.Audio460811_track_titles,
                        R.array.Audio460811_track_descriptions,
                        R.array.Audio460811_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading, so no second load starts. A fresh start still works
            // out whether the playlist is expandable, and a running expansion restarts the refresh
            // animation.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460811_track_types, R.array.Audio460811_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio460811_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Rotation at creation, stored in lastRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes the accent from the theme, since the base class colors may not have been
        // applied yet.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates the managed dialogs. The activity caches each dialog until removeDialog, and
        // onPrepareDialog fills it on every show.
        Dialog dialog;
        switch (id)
        {
            // The inflated view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case DIALOG_AUDIO_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // OK and cancel both mark the info dialog as no longer showing, so
                                // it isn't restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Indeterminate progress shown while metadata is being fetched.
            case DIALOG_GETTING_METADATA:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the running task and removes the dialog; with no task
                        // running, the listener does nothing.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
                break;

            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // ********************************************************************
    // Options menu callbacks
    // ********************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the options menu and drops the share and refresh actions when they are turned
        // off.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its own icon.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh is kept only for expandable playlists. A start requested before the menu existed
        // is replayed now that refreshItem is set.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshing();
        }
        else
        {
            // The field is cleared so startRefreshing and stopRefreshing leave the removed item
            // alone.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its own items and decides the return value.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // Stops a metadata fetch so its callback doesn't post dialog work for a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // The service reference is dropped; unbinding already happened in onStop.
        audioService = null;
        // Stops the pause blink.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items this switch leaves unhandled are passed to the base class at the end.
        boolean handledOptionsItem = true;
        switch (item.getItemId())
        {
            // Going to the current track only shows the no-current-track message here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Reload the playlist so new items appear.
                saveListPosition();
                // The list position is saved before expanding so refreshPlaylistView can restore
                // it.
                expandPlaylist();
                String event = getEventName();
                String action = getString(R.string.Audio460811_activity_title);
                break;

            // Repeat items need a playlist; without one, the base class gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handledOptionsItem = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handledOptionsItem = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handledOptionsItem = false;
                break;

            // Shares what's playing. A prepared service supplies its now-playing text plus the URI
            // for remote tracks; otherwise the playlist's current item is described, and empty
            // text falls back to the app name.
            case R.id.share:
                String nowPlaying = "";
                // The no_track text isn't shared as a title.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    // The link is added even when no title text was found.
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Any path that leaves the text empty ends in the app-name phrase.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;

            // The mode is applied here, but the item is still reported as unhandled, so the base
            // class also receives it.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledOptionsItem = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledOptionsItem = false;
                break;

            // Stop is sent to the service whichever playlist it holds.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handledOptionsItem = false;
                break;
        }

        // The base class gets everything this method didn't fully handle.
        if (!handledOptionsItem)
            handledOptionsItem = super.onOptionsItemSelected(item);
        return handledOptionsItem;
    }

    @Override
    public void onPause()
    {
        // Saves where the list is scrolled and clears retainingInstance.
        super.onPause();

        // Saved here so refreshPlaylistView can restore it when the activity comes back or is
        // recreated.
        saveListPosition();

        // Cleared on every pause; it is set again only while a configuration change is retaining
        // state.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. For the info dialog it fills the sections from the track info
        // fields; for the progress dialog it starts the metadata task that fits the pending item.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // The content is filled only while showingTrackInfo is true and the view exists.
            case DIALOG_AUDIO_INFO:
                // Each of the five sections below shows its heading, divider and text only when
                // the text is non-empty; otherwise all three are hidden.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)(trackInfoView.findViewById(R.id.title_text));
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)(trackInfoView.findViewById(R.id.artist_text));
                    // fillTrackInfo always leaves artist, album and year empty, so those sections
                    // are hidden for its results.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)(trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)(trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)(trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied after layout because scrolling a
                            // view that hasn't been measured yet has no effect.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts the fetch for pendingItem. The task is stored in trackInfoTask before it
            // runs, so the cancel listener and onDestroy can stop it.
            case DIALOG_GETTING_METADATA:
            {
                // Copied to a final local for use in the callbacks.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams are queried through StreamInfoTask with the URI, unless
                    // isNewBadHtml is false, in which case empty metadata is shown at once.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            pendingItem = item;
                            TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener()
                            {
                                @Override
                                public final void onTrackInfo(TrackMetadata info)
                                {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // Shows the dialog with the empty sentinel, so fillTrackInfo uses just
                            // the item title.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public final void onTrackInfo(TrackMetadata info)
                            {
                                showTrackInfo(item, info);
                            }
                        };

                        // Assets are read from the app's assets through a file descriptor; other
                        // items go to RemoteInfoTask with their URI.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                // The asset path is the playlist folder plus the item URI, or the
                                // fixed playlist path when there is no playlist, for example
                                // "Audio460811/playlist_228/track.mp3". An empty folder uses the
                                // bare file name.
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio460811/playlist_228";
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                // openFd throws IOException when the path is missing or the asset
                                // can't be opened as a descriptor.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // On failure the fetch is abandoned and the dialog shows only the
                                // item title.
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    // Posted so the progress dialog is removed after the current
                                    // showDialog has returned.
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(DIALOG_GETTING_METADATA);

                                            pendingItem = null;
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_AUDIO_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, such as after a cancel, the progress dialog is removed
                    // on the next pass of the handler.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_METADATA);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat sub-items that match the effective modes, so the radio
        // groups match the indicators.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Any mode without its own case checks the repeat-off item.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Finishes a storage permission request. If it was granted, the stored row is set as the
        // sound type the request code stands for. A denial, or an empty result from an interrupted
        // request, does nothing.
        switch (requestCode)
        {
            case SET_RINGTONE:
                // pendingTrackIndex is used because the result doesn't carry the row.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed when the activity comes back from being stopped.
        if (playlistExpandable)
        {
            AdManager.refresh();
            // The manager's last status chooses the next step: EXPANDED expands again, SAVED
            // reloads a file up to one day old, and any other status does nothing.
            PlaylistStatus playlistStatus = Audio460811_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                // Returns here so the expansion isn't followed by a load.
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
        // Stores what onCreate reads back under the same keys.
        super.onSaveInstanceState(outBundle);

        // The pending item is saved only while a fetch is running, and its presence tells onCreate
        // to reopen the progress dialog.
        if (pendingItem != null)
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        outBundle.putString("LastBad7Html", lastBadHtml);

        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        // Saves the refresh state so a recreated menu can restart the animation and keep or drop
        // the refresh action.
        outBundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Saves the title text so onCreate can show it before the service connects.
        outBundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read each time so a preference change takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio and cache services once. bindRequested guards against a second bind
        // while the first connection is still coming up.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The bind intent names the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it isn't running.
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound together with the audio service and is unbound with it in
            // onStop.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // clears the field, so each is registered at most once per start.
        if (audioServiceReceiver == null)
        {
            // Service broadcasts for state, now-playing text, position, track change and errors.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Ringtone results from SetRingtoneService.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Controls are refreshed now and again in onServiceConnected once the service is
        // available.
        refreshControls();
    }

    @Override
    public void onStop()
    {
        // Saves, cancels, unbinds, unregisters and clears view references, undoing what onStart
        // set up.
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio460811_PlaylistManager.isSaving(this))
            savePlaylist();

        // The cache task reads activity fields in the background, so it is cancelled when the
        // screen stops.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound together, matching how onStart binds them.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregistered so no broadcast updates this stopped screen.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear view references.
        titleView = null;
        seekBar = null;

        // Any refresh animation is stopped along with any deferred start.
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // ********************************************************************
    // Inner classes
    // ********************************************************************
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Matches the action against the two registered ones.
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's results. A loaded or expanded playlist replaces the
         * activity's playlist, is synced with the service and shown; a missing saved playlist
         * starts an expansion; an expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // PLAYLIST_SAVED is registered but matches none of the branches below.
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced. Since && binds tighter than ||,
                // it is false when there is no service, or when the service holds a different
                // playlist; a service with no playlist counts as this one.
                boolean thisPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    thisPlaylist = false;

                // The preference modes override whatever the loaded file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static holder, where the manager
                // left it.
                Playlist loadedPlaylist = Audio460811_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing carries the service's current track into the new copy before the
                    // view and service use it.
                    syncServicePlaylist(playlist);

                    // The list and indicators are redrawn after the sync.
                    refreshPlaylistView();
                    updateModeIcons();

                    // Saved again right away so the file holds the preference modes and synced
                    // index.
                    savePlaylist();

                    // The service is given the new instance only when it was already on this
                    // playlist.
                    if (thisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls are refreshed, and blinking resumes if the service is paused on
                    // this playlist.
                    refreshControls();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist available, so expand it.
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED, except there is no save step here and the
                // refresh animation always stops.
                boolean thisPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    thisPlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460811_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    // Same rule as above: only a service already on this playlist gets the new
                    // instance.
                    if (thisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the holder was empty, so the animation never stays running.
                stopRefreshing();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as an enum name; valueOf throws on an unknown name.
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (text != null)
                {
                    // Only ERROR_EXPANDING has a reaction, which is stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            //  Stop any refresh animation...
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Applies the audio service's broadcasts to the controls, but only while the service holds
         * this playlist. Broadcasts about other playlists are ignored so they don't overwrite this
         * screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Checked first, so every action is ignored for other playlists.
            if (!isPlayingThisPlaylist())
                return;

            // Each state sets the title, button, blink and seek bar to match, and afterwards the
            // rows are redrawn.
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as a PlaybackState name and is mapped back with valueOf.
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title and the pause button, and resets the position.
                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseVisibility(true);
                        showStatusText();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and shows play. The title is blanked unless it
                    // already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        showStatusText();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing runs a full refresh, which also restarts the once-a-second position
                    // polling.
                    case Playing:
                        refreshControls();
                        updatePlayPauseVisibility(true);
                        showStatusText();
                        break;

                    // Paused shows play and starts the time blink.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
            {
                // Moves the bar and time label to the position the service reports, 0 when the
                // extra is missing.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Non-empty text is shown unless the service is stopped and the title isn't
                // no_track, in which case the title is blanked, matching the Stopped case. Empty
                // or missing text shows no_track.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))
            {
                // Update the title with the error text.
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                // Error text replaces the title; a missing extra leaves the title as it is.
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    /**
     * Brings each playlist item's cache record in line with the files on disk and, when the audio
     * service is bound, with what it is playing. It runs in the background and reports whether
     * anything changed, and onPostExecute redraws the rows only in that case.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Activity whose playlist, services and list the task reads.
         */
        Audio460811 activity;

        @Override
        protected final Boolean doInBackground(Void... args)
        {
            // Set whenever a record is changed, so the rows are redrawn only when needed.
            boolean updated = false;
            // Without a playlist or a cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Cache settings are read once for the whole pass.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                // With the audio service, file checks are combined with the playback state;
                // without it, only the files are checked.
                if (activity.audioService != null)
                {
                    // isCurrent is combined with isServicePlaylist in every check that uses it, so
                    // the placeholder item used for other playlists never counts as current.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early when the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Items without a cache record skip the file checks but may still
                            // receive a playback state below.
                            if (activity.cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag is dropped when caching is off or the file has
                                // gone.
                                if (cacheItem.downloaded)
                                {
                                    // Reset the state if the file is no longer there.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record in DOWNLOADED state without the flag gets the flag
                                    // if its file exists; otherwise it is reset to NONE.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }

                                // The playback checks use the state from the record fetched above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that can be downloaded are
                                // queued again in the service.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.queueDownload(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent))
                                {
                                    // A record still marked playing or streaming is stopped unless
                                    // it is the service's current item on this playlist.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item of this playlist gets STREAMING or PLAYING while
                            // the service plays, PAUSED while it is paused, and no change
                            // otherwise.
                            if (isServicePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    // Neither playing nor paused: the record is left as it is and
                                    // doesn't count as a change.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded flag and DOWNLOADED state are
                    // checked against the files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A flagged record whose file still exists with caching on is left
                                // unchanged.
                                if (cacheItem.downloaded)
                                {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemDownloaded(uri, false);
                                }
                                else
                                {
                                    // Records that are neither flagged nor in DOWNLOADED state are
                                    // skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // True when at least one record was changed.
            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after the background work.
         */
        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // A cancelled task, an unchanged cache or a missing list skips the redraw.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
