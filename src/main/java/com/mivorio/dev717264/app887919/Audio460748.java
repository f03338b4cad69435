/*
 * Shows one screen's playlist of audio tracks in a RecyclerView, with play, pause, previous, next,
 * shuffle and repeat controls that drive a bound AudioService, and keeps per-track download state
 * in step through a bound AudioCacheService. The playlist is either built at once from four
 * parallel resource arrays, or loaded or expanded by Audio460748_PlaylistManager, which passes it
 * back through a static slot and announces the result with a local broadcast that
 * PlaylistManagerReceiver handles. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters them. When the audio service connects, the activity
 * reconciles its playlist with the one the service holds and runs any pending auto-play. Context
 * menu entries set ringtones through a write-settings and storage permission chain, share text,
 * fetch track info behind a progress dialog, or manage cached downloads. Shuffle and repeat modes
 * are kept in SharedPreferences.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons, and its own context-menu and
 * item-click listener for the PlaylistAdapter, so taps on rows and on buttons both come back into
 * playTrack, onClick and onContextItemSelected.
 */
public class Audio460748 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Dialog ids for showDialog and removeDialog. A track-info request shows DIALOG_PROGRESS
     * first, onPrepareDialog starts the fetch, and the result removes that dialog and shows
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and, if
     * writing is now allowed, continues with the storage permission step for the pending ringtone
     * request.
     */
    private static final int ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS = 50;

    // Context menu groups. The ringtone, notification and alarm groups are also
    // used as permission request codes.
    private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;
    private static final int CONTEXT_MENU_ALARM_GROUP = 3;
    /**
     * Every context menu entry uses the track index as its item id, and onContextItemSelected uses
     * the group id to pick the action.
     */
    private static final int CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected, but onCreateItemContextMenu here adds
     * none of them; it adds only the track info, ringtone, notification, alarm and share entries.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_FILE_PLAY_GROUP = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_FILE_GROUP = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP = 14;
    private static final int CONTEXT_MENU_PLAY_ALT_GROUP = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int CONTEXT_MENU_STOP_GROUP = 17;
    private static final int CONTEXT_MENU_REFRESH_FILE_GROUP = 18;
    private static final int CONTEXT_MENU_DELETE_FILE_GROUP = 19;

    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this screen shares one gate; shouldShowAds asks it whether ads
     * may appear.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    // Menu item for refresh action
    private MenuItem refreshItem;

    // Flag to know if progress should be started when the Refresh item
    // is available
    private boolean startProgressWhenActionReady;

    // Flag for whether to show the actionbar refresh button
    private boolean needRefreshAction;

    // Track info dialog state
    boolean showingTrackInfo;
    /**
     * Text fields of the track info dialog. They are filled by showTrackInfo or by the metadata
     * callback in onPrepareDialog, read when that dialog is prepared, and written to the instance
     * state bundle so an open dialog shows the same text after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description. onSaveInstanceState reads it from the
     * live view and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. A non-null value means a fetch is pending; it is saved as
     * "GettingTrackInfo", and onCreate then reloads the playlist with no age allowance.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null once a result has been handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. It stays null until
     * that dialog is first created, so onPrepareDialog and onSaveInstanceState check it first.
     */
    private View trackInfoView;
    /**
     * Uri of the last live stream whose metadata came back empty. isNewBadHtml compares against it
     * so the same stream is not fetched again. It is volatile because the info task's callback
     * writes it and the UI reads it.
     */
    volatile String lastBadHtml;

    // Data
    private boolean playlistIsExpandable;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when both describe the same playlist, and after that a change made through either reference
     * is seen by both.
     */
    private Playlist playlist;

    // Index of the track to play once the service is available
    private int autoPlayIndex = -1;

    // Flag that indicates if we should play first track when the list is populated
    private boolean needsAutoPlay;

    // Views
    protected RecyclerView recyclerView;
    /**
     * Used by saveListState to record the first fully visible row and by restoreListPosition to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * A value of -1 here, as in applyColors, means no override.
     */
    private int controlsBackgroundColor; // set in applyBackgroundColor
    /**
     * Minus one means the theme has not been looked up yet; onCreate resolves it with AppTheme,
     * and the share actions use it to get the app name.
     */
    int appThemeIndex = -1;

    // Pending permission request: request code and track index.
    // Reset when permission is denied or granted.
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType this carries a ringtone request across the rationale
     * dialog, the permission prompt and the settings screen. Both are reset to -1 when the request
     * is denied, cancelled or done, and onActivityResult resumes only when both are set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Set first in onCreate, before onStart registers the three receivers with it and onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Receivers for broadcasts from services
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the audio binding connects and cleared in onDestroy. Before the first connection it
     * is null, so each use checks it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheObserver;

    // Task for updating cache info
    private CacheSyncTask cacheSyncTask;

    // Flag for whether activity is bound to audio service
    private boolean serviceBound = false;

    // Flag to keep track of whether we've requested bind
    private boolean bindRequested = false;
    /**
     * Set and cleared only by cacheServiceConnection.
     */
    private boolean cacheBound;

    // Toast message
    private Toast toast=null;

    /**
     * Default tint of the controls until applyThemeColors replaces it with the theme's or the
     * caller's colour.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Starts equal to primaryColor; applyThemeColors derives a separate value from the toolbar
     * theme when one is set. The shuffle and repeat indicators use it for their off state.
     */
    private int secondaryColor = primaryColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is not found.
     * refreshPlaybackUi and the Stopped handling compare it to R.string.no_track, and it is saved
     * and restored across recreation.
     */
    private String statusText;

    // Option for setting ringtones from context menu
    private boolean ringtoneMenuEnabled = true;
    /**
     * All four menu flags start true. onCreateItemContextMenu checks them before adding an entry,
     * and onContextItemSelected checks them again before acting.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Flag for whether this activity is retaining its instance
    private boolean retainingInstance;

    // Flag for whether to show share menu item
    private boolean showShareAction = true;

    // Variables for blinking current time text.
    private boolean titleBlinkVisible = false;

    // Handler for posting UI updates
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded at the end of onCreate; -1 means it was not read.
     */
    private int displayRotation = -1;

    // Service connection so we can connect to service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder is a ServiceBinder whose serviceRef yields the AudioService instance; later
        // steps in this method check the result for null.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The playback UI is refreshed first so the seek bar, times and title show whatever
            // the service is already playing, before the playlists are reconciled.
            refreshPlaybackUi();

            // If the service is paused on this screen's playlist, the current time starts blinking
            // to show that playback is paused.
            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startTimeBlink();
                }
            }

            // If the service already has a playlist that happens to be the
            // same as our playlist then don't replace service's playlist
            // with ours.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds no playlist or an empty one, this screen's list is handed
                // over without starting playback: position zero and auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // If both describe the same playlist, the activity adopts the service's
                    // instance so the current index and player state shown in the list are the
                    // service's own, and the adapter is pointed at it too. A different non-empty
                    // service playlist is left alone.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);

                }

                // A launch index plays only if the service is stopped, or paused on another
                // playlist, so active playback is not interrupted. For example, launched with
                // AutoPlayTrack 3 while the service is playing another list, nothing starts; the
                // index is cleared either way so it is used at most once.
                if (autoPlayIndex >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    needsAutoPlay = false;
                }
                else if (needsAutoPlay)
                {
                    // Unlike the same flag in refreshPlaylistAdapter, this plays track 0 without
                    // checking the service state.
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // The icons are refreshed after the connection because getShuffleMode and
            // getRepeatMode can fall back to the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference is kept, so onStop's unbind
            // check sees the binding as gone.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache is switched to the shared file "audio_cache.dat" first, and only then is
            // the older per-screen file merged and deleted.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460748_cache.dat");
            // A fresh sync task runs on each connection to reconcile the cached state of every
            // playlist item; onStop cancels it. It is given the activity because it reads the
            // playlist and both services.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460748.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The observer reference is dropped along with the binding flag.
            cacheObserver = null;
        }
    };

    // Blinks the current time text
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time text between visible and invisible. titleBlinkVisible holds
            // the state to apply on the next tick, so the text hides on the first tick after a
            // start.
            if (currentTimeView != null)
            {
                if (titleBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seekbar while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service cannot report one; the bar is then given
                    // -1 and the text shows "0:00".
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Re-run after a short time
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Expands the refresh menu item as a spinner. The options menu may not exist yet, for example
     * when onCreate starts an expand, so the request is remembered and onCreateOptionsMenu starts
     * it once the item is known.
     */
    private void startProgressAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        }
        else
        {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a spinner that has
     * already been stopped.
     */
    private void stopProgressAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Rebuilds the control state from the service. The seek bar is looked up again each time
     * because onStop drops the cached reference. The controls reflect the service only when it is
     * playing this screen's playlist; otherwise they are reset to "no track" with a disabled seek
     * bar.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                // The saved status text is kept unless the title view is not cached yet, no title
                // is known, or the title is still the "no track" placeholder; in those cases the
                // service's now-playing text replaces it.
                String title = statusText;

                if (audioService.isPrepared())
                {
                    // The seek bar range is the track duration, and getCurrentPosition is read on
                    // the same scale, so progress and max line up.
                    seekBar.setMax(audioService.getDuration());

                    // The trackTitleView would be null if onStart hasn't been called yet.
                    if (trackTitleView == null || title == null || title.equals(getString(R.string.no_track)))
                    {
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the progress loop if the service is playing; a prepared but paused
                    // track keeps a static position.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    // A track that is not prepared yet shows no progress; the bar stays enabled
                    // for when it becomes ready.
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each refresh. It seeks only when the service
                // still plays this playlist, but it moves the time text for any user drag.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar par1SeekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar par1SeekBar) {
                                // Do nothing
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar par1SeekBar) {
                                // Do nothing
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Not playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();
                // Redraws the rows so any now-playing marks from the previous state are cleared.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist itself travels through the manager's static setCurrentPlaylist, not through the
     * intent, so it must be set before startService. The intent carries only the action and the
     * file name it is written to.
     */
    private void savePlaylist()
    {
        // Save the playlist so we can restore it later
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460748.PlaylistManager.action.SAVE", null, this, Audio460748_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460748_playlist.json");
        Audio460748_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the time text visible, so a stop during the hidden phase does not
     * leave the time invisible.
     */
    private void resetTimeBlink()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink()
    {
        if (blinkHelper != null)
        {
            blinkHelper.start();
        }
    }

    /**
     * Gets "Listening to <now playing text>" where now playing uses format:
     * "Track Title (artist, album, year) path_or_url"
     * If the item has no title then the path or url is used.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Starts empty, so a null item still yields R.string.listening_to formatted with "".
        String nowPlaying = "";
        if (item != null)
        {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0)
            {
                // Add artist/album/year
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Brackets are added only when at least one of artist, album and year is
                // non-empty, joined with ", " in that order. Example: title "Song", artist "A", no
                // album, year "1999" gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";
                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // Append path or url
                if (item.isRemote())
                {
                    // Only remote items get their uri appended after a space; a local item with a
                    // title shows no path. Continuing the example, a remote item with uri U gives
                    // "Song (A, 1999) U".
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else
            {
                // With no title the uri alone is used, for local and remote items alike; a null
                // uri becomes "".
                nowPlaying = item.uri;
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMillis. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460748.PlaylistManager.action.LOAD", null, this, Audio460748_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460748_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream and shows the info dialog. The pending task and
     * item are cleared at once, and the UI work is posted to the handler because the caller is the
     * info task's callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(DIALOG_PROGRESS);
                    // Both null and the shared empty sentinel (compared by identity) mean no
                    // stream metadata, so only the item's own title is shown and the stream
                    // section stays empty.
                    if (info == null || info == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            // The current song goes under the item title after a blank line, for
                            // example "Station", a blank line, then "Song name".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        String status = "";
                        // Any non-zero status counts as online.
                        if (info.status != 0)
                        {
                            status = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            status = getString(R.string.metadata_status_offline);
                        }

                        String listener_info = getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners
                        );
                        listener_info += lineSeparator;
                        listener_info += getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners
                        );
                        listener_info += lineSeparator;
                        listener_info += getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners
                        );

                        listener_info += lineSeparator;
                        listener_info += getString(
                                R.string.metadata_bitrate,
                                info.bitrate
                        );

                        // The stream section is the online or offline word followed by one line
                        // each for current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast = status + lineSeparator + listener_info;
                    }

                    // Artist, album and year are cleared because onPrepareDialog hides any empty
                    // field, so a stream dialog shows only title, stream and description sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog creates the dialog through onCreateDialog; each
                    // showDialog then runs onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it with secondaryColor, SHUFFLE keeps the current
     * drawable and tints it with primaryColor, and any other value takes the default branch, which
     * applies its own tint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist separately. The
     * service's list is reshuffled only if its order differs from the local one, so when both are
     * the same object (after onServiceConnected adopted it) it is not shuffled twice. The mode is
     * then stored under "PLAYLIST_MODE" with a synchronous commit, and a non-empty message is
     * shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update the service's playlist too
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // With no local playlist there is nothing to compare against, so the service's list is
            // shuffled on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Save the shuffle mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes end with the plain repeat icon in secondaryColor, ONE_TRACK uses the
     * repeat-one icon in primaryColor, and ALL_TRACKS the plain icon in primaryColor. The
     * colorPrimary filter set in the ALL_TRACKS case is replaced by the final setColorFilter call.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color = secondaryColor;
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    color = primaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so the next track change already follows the new mode; then the
     * local playlist, the icon and the "REPEAT_MODE" preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save the repeat mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * with back or outside goes to cancelListener, so each way of closing the dialog reaches code
     * that can clear pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button is shown only when playing and the service holds this screen's
        // playlist; in every other case the play button is shown. The buttons are looked up lazily
        // because onCreate may run before the controls exist.
        boolean showPauseButton = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the file name is non-empty, and the path the
     * service gives for it exists on disk. CacheSyncTask calls this from its background thread.
     */
    private boolean isCacheFileReady(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from the last stream whose metadata was empty. Example:
     * after stream U came back empty, asking for U again gives false, so onPrepareDialog shows
     * title-only info without another fetch.
     */
    private boolean isNewBadHtml(String html)
    {
        if (html == null)
        {
            return false;
        }
        else if (!html.equals(lastBadHtml))
        {
            return true;
        }
        return false;
    }

    /**
     * The pending fields are stored first so the rationale dialog and onRequestPermissionsResult
     * know which track and type to set. If storage writing is already granted the ringtone is set
     * at once; otherwise the request code is the context menu group (1, 2 or 3), which
     * onRequestPermissionsResult maps back to a ringtone type.
     */
    private void requestRingtonePermission(final int requestType, final int trackIndex)
    {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        int hasWriteExtPermission = ContextCompat.checkSelfPermission(Audio460748.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExtPermission != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises a rationale, the user first sees an explanation; only OK
            // goes on to the permission prompt, and any other button or a cancel drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio460748.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String fileText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio460748.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType
                                );
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(fileText, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            // A type other than the three groups sets nothing, but the pending fields are still
            // cleared below.
            switch (requestType)
            {
                case CONTEXT_MENU_RINGTONE_GROUP:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_GROUP:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_GROUP:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset pending request indicators
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Installs a freshly loaded or expanded playlist in the service while keeping the track it is
     * on. Callers have already set the field playlist to newPlaylist, so the first check compares
     * the service's list with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list differs from the new one, the handover goes ahead only
                // if both are the same playlist; a different playlist the service is playing is
                // left untouched.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept if it still points at the item being played;
                    // otherwise the item is looked up in the new list, first as an item and then
                    // by uri. Example: service at index 4 on item X, and X is at index 6 in the
                    // new list, so the new list's current index becomes 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state so rows show the same playing
                // or paused mark.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist receives the new one directly, without any index carried
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of one still on screen instead of
     * queueing behind it.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Explains why changing system sounds needs the write-settings permission and, on OK, opens
     * the system screen for this package. The result comes back to onActivityResult with
     * ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS, which continues with requestRingtonePermission if
     * writing is now allowed.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex)
    {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;

        String fileText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(fileText, listener, cancelListener);
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    /**
     * Minus one means take the text colour of the toolbar theme; any other value is used as the
     * primary colour directly. The secondary colour is derived from the toolbar theme when it
     * exists and otherwise equals the primary.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Play, pause, previous, next, title and both times get the primary colour, and the
        // shuffle and repeat indicators the secondary one; updateShuffleIcon and updateRepeatIcon
        // later retint those two by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(primaryColor);
    }

    /**
     * Checks run in order, and each failure shows a long toast: storage mounted, a playlist
     * present, a valid index, the item not a live stream, and a phone for TYPE_RINGTONE. The work
     * itself is handed to SetRingtoneService with the item, the playlist folder and the ringtone
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String fmt = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, fmt, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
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
        else
        {
            String fmt = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, fmt, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    /**
     * The local current index is set first so the list marks the row even before the service
     * reacts. The item is read from the adapter, so with no adapter or no item at that index
     * nothing is sent to the service.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = (AudioItem) adapter.getItem(itemIndex);
        if (item != null && audioService != null)
        {
            // The playlist is installed in the service before the play intent, whose TRACK_INDEX
            // extra refers to positions in that playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);

            // Clear track title view so the title gets looked up again
            trackTitleView = null;

            if(!serviceBound) {
                bindRequested = true;
                // Binding with the play intent means onServiceConnected runs the refresh later;
                // when already bound, the UI is refreshed at once.
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so refreshPlaybackUi and
     * onSaveInstanceState still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460748_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads appear is decided by the shared static gate.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // A background of -1 keeps the current controls background; the foreground, including -1,
        // is passed to applyThemeColors.
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(foregroundColor);
    }

    private static String getEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An empty playlist
     * carrying this screen's name, modes and owner class is parked in the manager's static slot,
     * and the intent passes the resource ids of four parallel arrays: files, titles, descriptions
     * and types. SAVE_AFTER_EXPANDING asks for the result to be written to the json file, and the
     * PLAYLIST_EXPANDED or ERROR broadcast stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460748.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460748_PlaylistManager.class);

        // Set the playlist properties
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460748/playlist_178";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Save playlist in service so that we can expand it
        Audio460748_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460748_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460748_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460748_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460748_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460748_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startProgressAnimation();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, then the saved
     * scroll position is restored. Pending auto-play runs here only when both the playlist and the
     * service exist; otherwise onServiceConnected handles it when the service arrives.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460748));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on another playlist, as in
                // onServiceConnected; the index is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                needsAutoPlay = false;
            }
            else if (needsAutoPlay)
            {
                // Here, unlike in onServiceConnected, the first-track auto-play also respects a
                // service that is already playing.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
                needsAutoPlay = false;
            }
        }
    }

    /**
     * Only a valid index gets a menu. Each entry's item id is the track index, which
     * onContextItemSelected reads back; track info is offered only when the item exists, and
     * ringtone only on devices with a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_GROUP, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhone())
            {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION_GROUP, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(CONTEXT_MENU_ALARM_GROUP, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(CONTEXT_MENU_SHARE_GROUP, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Shuffle and repeat modes are kept in this named file; the list position uses the activity's
     * own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadRepeatMode gives OFF when the key is absent, and valueOf
     * throws on a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored "PLAYLIST_MODE" wins, with SEQUENTIAL as the default
     * for an absent key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the saved first row, or to row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * NO_POSITION, for example with an empty list, is stored as 0. The player state and current
     * track index are stored alongside when a playlist exists.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The key test for whether the service's state belongs to this screen: true only when both
     * exist and the service's playlist is the same playlist as this one.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M the write-settings permission is granted at install, so only M and later
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Compares with the value of Environment.MEDIA_MOUNTED; read-only or absent storage counts as
     * not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Task for updating cache info for items in playlist
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; the task reads the playlist and both services through
         * it.
         */
        Audio460748 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean; the list is redrawn only if something changed and
            // the task was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] parms)
        {
            // Returns true if any cache entry or status was changed. With the audio service
            // present, each item's cache entry is reconciled with the file on disk and the playing
            // status is moved to the current item; without it, only the downloaded flags are
            // reconciled.
            boolean changed = false;
            int n;
            Playlist pl = activity.playlist;
            if (pl == null || activity.audioCacheService == null)
            {
                return changed;
            }

            boolean isCacheEnabled = CacheSettings.isCacheEnabled();
            boolean isQueuingEnabled = CacheSettings.isAutoDownloadEnabled();

            // Indicate currently playing item
            AudioItem currentItem = null;
            boolean isSamePlaylist = false;
            if (activity.audioService != null)
            {
                // Reads activity.playlist directly rather than the local pl.
                isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                if (isSamePlaylist)
                {
                    currentItem = activity.audioService.getCurrentItem();
                }
                else
                {
                    // AudioItem.empty() is a sentinel that no row matches, so when the service
                    // plays another playlist no row is treated as the current item.
                    currentItem = AudioItem.empty();
                }

                n = activity.playlist.size();
                for (int i = 0; i < n; i++)
                {
                    if (isCancelled())
                    {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String itemKey = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasCacheItem(itemKey))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                            if (cacheItem.downloaded)
                            {
                                // An entry marked downloaded counts only if caching is enabled and
                                // its file exists; otherwise it is marked not downloaded. Example:
                                // the file is present but caching is off, so the entry is unmarked
                                // and changed becomes true.
                                boolean fileReady = (isCacheEnabled && activity.isCacheFileReady(cacheItem.fileName));
                                if (!fileReady)
                                {
                                    activity.audioCacheService.setItemDownloaded(itemKey, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // An entry not flagged downloaded but in state DOWNLOADED is
                                // settled one way or the other: flagged downloaded if the file is
                                // ready, otherwise reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileReady = (isCacheEnabled && activity.isCacheFileReady(cacheItem.fileName));
                                    if (fileReady)
                                    {
                                        activity.audioCacheService.setItemDownloaded(itemKey, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            // The state is read from the cache item fetched at the start of this
                            // item's pass.
                            CacheItem.CacheState itemState = cacheItem.state;
                            // With auto-download on, a QUEUED entry is queued again, unless the
                            // item is not downloadable or is a live stream.
                            if (isQueuingEnabled && itemState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                            {
                                // If not the current item then set to stopped to cleanup
                                if (!isSamePlaylist || !isCurrentItem)
                                {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current item is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's status is set even if it had no cache entry:
                        // STREAMING or PLAYING while playing, PAUSED while paused.
                        if (isSamePlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                n = activity.playlist.size();
                for (int i = 0; i < n; i++)
                {
                    if (isCancelled())
                    {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String itemKey = item.uri;
                        if (activity.audioCacheService.hasCacheItem(itemKey))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                            if (cacheItem.downloaded)
                            {
                                boolean fileReady = (isCacheEnabled && activity.isCacheFileReady(cacheItem.fileName));
                                if (!fileReady)
                                {
                                    // Without the audio service only the downloaded flags are
                                    // reconciled; an entry already consistent skips the changed
                                    // flag through continue.
                                    activity.audioCacheService.setItemDownloaded(itemKey, false);
                                }
                                else
                                {
                                    continue;
                                }
                            }
                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileReady = (isCacheEnabled && activity.isCacheFileReady(cacheItem.fileName));
                                    if (fileReady)
                                    {
                                        activity.audioCacheService.setItemDownloaded(itemKey, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Broadcast receiver for progress updates and stuff from audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this screen's playlist, so
         * another screen's playback does not move these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                // Activity's audio service has different playlist so ignore
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    case Preparing:
                    {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        // During Preparing the pause button already shows and the position
                        // restarts at zero, before the track can report a duration.
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // On Playing the full refresh reads the duration and restarts the progress
                        // loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar!= null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // On Stopped the title is cleared, unless it already shows the "no track"
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the playing mark follows the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");

                // An empty title becomes the placeholder. While the service is stopped a real
                // title is blanked, unless the placeholder is already shown.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }

                setTrackTitle(title);
            }
            else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches this branch; TRACK_CHANGED passes the filter and is otherwise
                // ignored here. A non-null error message is shown in the title line.
                String msg = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Broadcast receiver for audio cache service updates
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Broadcast receiver for ringtone service updates
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist becomes the local one and is
     * passed to the service, a missing or stale one is expanded, and an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460748.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the local playlist is replaced, so it compares the service with
                // the old list; a service holding no playlist counts as the same, and an unbound
                // service as not.
                boolean isSamePlaylist = (
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(Audio460748.this.playlist))
                );

                // The stored modes override whatever the loaded file held.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist p = Audio460748_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    Audio460748.this.playlist = p;
                    Audio460748.this.playlist.repeatMode = repeatMode;
                    Audio460748.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio460748.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved again, which writes the current modes to the file
                    // too.
                    savePlaylist();

                    if (isSamePlaylist)
                    {
                        // If the service was on the old version of this playlist, it now gets the
                        // new instance.
                        audioService.setPlaylist(Audio460748.this.playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startTimeBlink();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist doesn't exist or is too old so expand it
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460748.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded playlist, except for the save, which the expand
                // intent already asked the manager to do.
                boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio460748.this.playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist p = Audio460748_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    Audio460748.this.playlist = p;
                    Audio460748.this.playlist.repeatMode = repeatMode;
                    Audio460748.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio460748.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(Audio460748.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopProgressAnimation();
            }
            else if (!"com.mivorio.dev717264.app887919.Audio460748.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460748.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches this branch; PLAYLIST_SAVED needs no action. Of the statuses,
                // only ERROR_EXPANDING has an effect, stopping the spinner; valueOf throws on an
                // unknown status name.
                String statusStr = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopProgressAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int itemIndex)
    {
        // Negative indexes are ignored, for example a row that is no longer bound to a position.
        if (itemIndex < 0)
        {
            // Ignore invalid indexes
            return;
        }

        playTrack(itemIndex);

        String eventName = getEventName();
        String activityName = getString(R.string.Audio460748_activity_title);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play hands the current playlist to the service and starts it at the playlist's
                // current index, or at 0 with no playlist. With no bound service nothing happens,
                // unlike playTrack, which binds.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String eventName = getEventName();
                    String activityName = getString(R.string.Audio460748_activity_title);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // If the service is playing this playlist it moves to the previous track;
                // otherwise only the local cursor moves and the list is redrawn, with nothing
                // played.
                if (isPlayingPlaylist())
                {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as for previous; a local advance is marked MANUAL.
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String shuffleOnMsg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleOnMsg);
                }
                else
                {
                    String shuffleOffMsg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleOffMsg);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                String repeatMessage = "";
                switch (mode)
                {
                    case OFF:
                        repeatMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatMessage);
                        break;
                    case ONE_TRACK:
                        repeatMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatMessage);
                        break;
                    case ALL_TRACKS:
                        repeatMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        // An item id of -1 does not name a track, so it goes to the superclass.
        if (itemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case CONTEXT_MENU_RINGTONE_GROUP:
            {
                // Writing system settings is checked first; if allowed, the storage permission
                // step follows, and only after both does setRingtone run. The same chain serves
                // the notification and alarm entries.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(CONTEXT_MENU_RINGTONE_GROUP, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_GROUP, itemIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_GROUP:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(CONTEXT_MENU_NOTIFICATION_GROUP, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_GROUP, itemIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM_GROUP:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(CONTEXT_MENU_ALARM_GROUP, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_GROUP, itemIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE_GROUP:
            {
                Intent i = null;
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            // Builds the same "listening to" text as the share action, from the
                            // chosen row, and sends it as plain text.
                            String nowPlaying = buildNowPlayingText(audioItem);

                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, AppTheme.getAppName(this, appThemeIndex));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                    if (i != null)
                    {
                        startActivity(i);
                    }
                }
                break;
            }
            case CONTEXT_MENU_TRACK_INFO_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        // Only the item is stored here; onPrepareDialog for DIALOG_PROGRESS starts
                        // the fetch for it.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD_FILE_PLAY_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a new request code from IdGenerator.
                        // PendingIntents that differ only in extras are matched as one, so a fixed
                        // code would reuse an earlier intent with stale extras.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String trackTitle = audioItem.title;

                        Intent playerIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemIndex);
                        playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (p != null)
                        {
                            playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", p.id);
                        }
                        playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460748_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
                        }

                        // Add intent to reload the playlist so the service can play the
                        // downloaded track with this activity's playlist.
                        Intent reloadIntent = Audio460748_PlaylistManager.createLoadIntent(this, "Audio460748_playlist.json");
                        // The play request carries a second PendingIntent that reloads this
                        // screen's saved playlist file, with the playlist id and manager prefix,
                        // so the service can play the downloaded track inside this playlist.
                        playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
                        if (autoPlayIntent != null)
                        {
                            // A bound cache service downloads directly with the auto-play intent;
                            // otherwise the request goes to the service as a DOWNLOAD intent
                            // carrying the same intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                // Start the downloading
                                Intent downloaderIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                downloaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                downloaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(downloaderIntent);
                            }

                            String eventName = getEventName();
                            String activityName = getString(R.string.Audio460748_activity_title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD_FILE_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            // Plain download, queued when the cache service is bound or sent as a
                            // DOWNLOAD intent with auto-play off.
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            // Start the downloading
                            Intent downloaderIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            downloaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);

                            startService(downloaderIntent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
            {
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_PLAY_GROUP:
            case CONTEXT_MENU_PLAY_ALT_GROUP:
            {
                playTrack(itemIndex);
                String eventName = getEventName();
                String activityName = getString(R.string.Audio460748_activity_title);
                break;
            }
            case CONTEXT_MENU_PAUSE_GROUP:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the row is the current item of the playlist the
                    // service is playing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_STOP_GROUP:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_REFRESH_FILE_GROUP:
            {
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    // Resets the cached size of the item to 0. For the item now playing, playback
                    // also seeks back to the start; the list is redrawn when anything changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE_FILE_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent carries the uri.
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is saved each time the activity leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    /**
     * For DIALOG_PROGRESS, one of three info tasks is started for the stored item: a
     * StreamInfoTask for live streams not known to fail, an AssetInfoTask for assets, and a
     * RemoteInfoTask for anything else. Each path removes the progress dialog later through the
     * handler, so it is not removed while showDialog is still running.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_PROGRESS:
            {
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A stream that already returned empty metadata skips the fetch and shows
                        // title-only info straight away.
                        if (isNewBadHtml(item.uri))
                        {
                            trackInfoItem = item;
                            TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(TrackMetadata info)
                                {
                                    if (info == TrackMetadata.empty())
                                    {
                                        // An empty result is remembered, so the next request for
                                        // this stream does not fetch again.
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, TrackMetadata.empty());
                                        return;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata)
                            {
                                // For files, empty metadata shows no dialog; the uri is put in the
                                // track title line instead.
                                if (metadata == TrackMetadata.empty())
                                {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_PROGRESS);
                                                setTrackTitle(item.uri);
                                            }
                                        });
                                    }
                                    return;
                                }
                                // Values are copied into finals before posting, since
                                // trackInfoItem and trackInfoTask are cleared right away.
                                final String title = metadata.getSongTitle();
                                final String artist = metadata.artist;
                                final String album = metadata.album;
                                final String year = metadata.year;
                                final String description = item.description;
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            trackInfoTitle = title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask fileInfoTask = new AssetInfoTask(trackInfoCallback);
                            trackInfoTask = fileInfoTask;
                            AssetFileDescriptor afd = null;
                            try
                            {
                                String s1 = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio460748/playlist_178";
                                // Asset paths are relative to the playlist folder. Folder
                                // "Audio460748/playlist_178" and uri "track.mp3" give
                                // "Audio460748/playlist_178/track.mp3". A null or empty folder
                                // uses the uri as is. Before the playlist has loaded, the
                                // screen's own folder is used.
                                if (folder != null && !"".equals(folder))
                                {
                                    s1 = folder + "/" + s1;
                                }

                                // openFd fails with IOException for a missing file and also for an
                                // asset stored compressed; either way the catch shows the uri as
                                // the title and no task runs.
                                afd = getAssets().openFd(s1);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            setTrackTitle(item.uri);
                                        }
                                    });
                                }
                                return;
                            }
                            fileInfoTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        else
                        {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the progress dialog is removed in a posted runnable,
                    // after the current showDialog has finished.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                // Each section (artist, album, year, stream, description) is shown with its
                // heading and divider only when its text is non-empty, and hidden otherwise; an
                // empty title falls back to R.string.track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        String s = trackInfoTitle;
                        if (s == null || s.length() == 0) s = getString(R.string.track_has_no_title);
                        tv.setText(s);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the description text has
                                // been laid out; scrolling earlier would be limited by the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved when it came from the manager, unless the manager is already
        // saving.
        if (playlistIsExpandable && !Audio460748_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // The sync task is cancelled because it holds the activity and its services; onPostExecute
        // then skips the list refresh.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections were bound together in onStart, so both are unbound here; bindRequested
        // is reset so the next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister all the receivers
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached view references are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopProgressAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save active states in bundle
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view right now, so a recreated dialog
        // returns to where the user left it.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // These flags let a recreated activity resume a pending spinner and keep the refresh
        // action.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is fetched before anything that might register or send on it.
        super.onCreate(savedInstanceState);

        // Initialize the local broadcast manager, for communicating with this application's services.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460748_activity_title);

        // Add the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the ids from their own layout, so lookups such
            // as R.id.play find them.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so a fixed size spares re-measuring the
        // RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appThemeIndex == -1)
        {
            appThemeIndex = AppTheme.getThemeId(this);
        }

        // Now restore fields
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a fetch that was in flight, marks the info as pending
            // so the playlist is loaded with no age allowance below.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so recreation does not auto-play again.
        if (intent != null && savedInstanceState == null)
        {
            // Track to play once the service is available
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        // If the manager is not already loading: a playlist the manager can refresh is loaded from
        // file, and one that cannot is built here from the four resource arrays and shown at once.
        if (!Audio460748_PlaylistManager.isLoading(this))
        {
            // Determine whether any files are remote to know whether to show the refresh action or not
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio460748_track_types, R.array.Audio460748_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;

                // Allowed ages: 0 when info is pending, otherwise 86400000 ms, which is 24 × 60 ×
                // 60 × 1000, one day.
                if (showingTrackInfo || trackInfoPending)
                {
                    // Force loading regardless of the playlist's age
                    loadPlaylist(0L);
                }
                else
                {
                    // Allow playlist to be a day old
                    loadPlaylist(86400000L);
                }
            }
            else
            {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460748/playlist_178";
                expander = expander.addTracks(
                    this,
                    R.array.Audio460748_track_files,
                    R.array.Audio460748_track_titles,
                    R.array.Audio460748_track_descriptions,
                    R.array.Audio460748_track_types
                );

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                // Update the adapter
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is still busy, for example after a rotation, the flags are
            // recomputed only on a fresh start; a restored bundle already holds them.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio460748_track_types, R.array.Audio460748_track_files);
            }

            // Show progress while the playlist is still being expanded
            if (Audio460748_PlaylistManager.isExpanding(this))
            {
                startProgressAnimation();
            }
        }

        // Set volume control so that it's meaningful for our activities
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show banner ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The rotation is read only when a default display is available.
        if (display != null) displayRotation = display.getRotation();

        // Colours are applied last, once the inflated controls exist, with -1 meaning the toolbar
        // theme's colours.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialogs are created once per id and reused; onPrepareDialog fills them on each show.
        Dialog dialog;
        switch (id)
        {
            case DIALOG_PROGRESS:
            {
                // Indeterminate progress dialog
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog cancels the fetch and clears the
                            // item, so a later save does not record the fetch as pending.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    }
                );
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflator = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields.
                trackInfoView = inflator.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // Closing with OK or by cancelling both clear showingTrackInfo, so the
                        // dialog is not restored after recreation.
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, cancelListener);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured so startProgressAnimation can expand it, and a spinner
        // requested before the menu existed starts now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                startProgressAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // The running fetch is cancelled and the service reference dropped, so late callbacks find
        // no task and no service.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so
                // restoreListPosition can scroll back after expansion.
                saveListState();
                expandPlaylist();
                String eventName = getEventName();
                String activityName = getString(R.string.Audio460748_activity_title);
                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
            {
                String msgText = "";
                // The share text comes from the first source that has one: the service's
                // now-playing text, plus the uri for a remote track; else the local current item;
                // else "listening to" with the app name.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        msgText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (msgText.length() > 0) msgText += " ";
                        msgText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msgText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (msgText.length() == 0)
                {
                    String appName = AppTheme.getAppName(this, appThemeIndex);
                    msgText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msgText);
                startActivity(intent);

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
                // Repeat choices are marked handled only when a playlist exists; otherwise the
                // superclass gets the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle and repeat modes in their submenus
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // Marks the radio item for the current shuffle and repeat modes each time the menu
                // opens, so it matches changes made with the buttons.
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the context menu group that started the request. A cancelled prompt
        // gives empty results, so nothing is set.
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE_GROUP:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_GROUP:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_ALARM_GROUP:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending request indicators
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    // Back from the settings screen, the storage permission step runs only if
                    // writing is now allowed and a request is still pending; otherwise the request
                    // is dropped.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    // Reset pending request indicators
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only a playlist from the manager is refreshed on restart: EXPANDED status expands again,
        // SAVED loads the file if under a day old, and any other status changes nothing.
        if (playlistIsExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio460748_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Allow playlist to be a day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Set player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps onStart from binding a second time while a connection is still
        // pending. The audio and cache services are bound together and unbound together in onStop.
        if (!serviceBound && !bindRequested)
        {
            // Bind to the audio service
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            // Each receiver is registered only if not already present; onStop nulls them after
            // unregistering, so each start registers exactly one of each.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460748.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460748.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460748.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refresh playback UI
        refreshPlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
