/*
 * Runs a playlist screen for audio tracks and keeps it in step with a bound playback service
 * (AudioService) and a bound download cache service (AudioCacheService). The playlist is loaded,
 * expanded from resource arrays or saved by Audio460675_PlaylistManager; each request goes out as
 * an intent and its result comes back as a local broadcast, and the playlist object itself is
 * passed through a static slot on that manager. PlaylistManagerReceiver takes each loaded
 * playlist, lines it up with whatever the service is holding and rebuilds the list adapter.
 * AudioServiceReceiver and a once-a-second progress runnable keep the seek bar, times, title and
 * play/pause buttons current. Context-menu actions (sound settings, share, track info, download,
 * cache reset and delete) keep their state in fields across permission prompts, dialogs and
 * background tasks. onStart binds the services and registers the receivers, onStop undoes both,
 * and saved instance state carries dialog and menu state across recreation.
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
 * The list adapter calls back into onItemClick and onCreateItemContextMenu, and the transport
 * buttons and mode indicators send their clicks to onClick; all three paths act on the same
 * playlist and audioService fields.
 */
public class Audio460675 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    private static boolean firstRun = true;

    /**
     * The gate is static, so every instance of this activity in the process shares it;
     * shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Ids for the managed dialogs. GET_TRACK_INFO is an indeterminate progress dialog whose
     * preparation starts a metadata fetch; when the fetch finishes, showTrackInfo removes it and
     * shows TRACK_INFO with the result.
     */
    final static int TRACK_INFO_DIALOG_ID = 2;
    final static int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * These request codes do two jobs: they go to the runtime permission request, and they are
     * stored in pendingRingtoneType. requestRingtonePermission and onRequestPermissionsResult both
     * map 1, 2 and 3 to the ringtone, notification and alarm sound types.
     */
    final static int PERMISSIONS_CAN_DO_EXTERNAL_READWRITE_RINGTONE = 1;
    final static int PERMISSIONS_CAN_DO_EXTERNAL_READWRITE_NOTIFICATION = 2;
    final static int PERMISSIONS_CAN_DO_EXTERNAL_READWRITE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult checks for it to resume
     * a pending sound assignment.
     */
    final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. Each menu item's id is the playlist index of the row it was built
     * for, so onContextItemSelected picks the action from the group and the track from the item
     * id.
     */
    final static int RINGTONE_MENU_GROUP = 1;
    final static int NOTIFICATION_MENU_GROUP = 2;
    final static int ALARM_MENU_GROUP = 3;
    final static int SHARE_MENU_GROUP = 4;
    final static int TRACK_INFO_MENU_GROUP = 6;
    final static int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    final static int DOWNLOAD_MENU_GROUP = 12;
    final static int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    final static int PLAY_MENU_GROUP = 14;
    final static int PLAY_TRACK_MENU_GROUP = 15;
    final static int PAUSE_MENU_GROUP = 16;
    final static int STOP_MENU_GROUP = 17;
    final static int RESET_MENU_GROUP = 18;
    final static int DELETE_MENU_GROUP = 19;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds. It is the max-age limit passed to
     * loadPlaylist in onCreate and onRestart.
     */
    private static final long ONE_DAY_MS = 86400000L;

    /**
     * -1 means the theme has not been looked up yet. onCreate fills it from AppTheme.getThemeId,
     * and the share fallbacks pass it to AppTheme.getAppName.
     */
    int themeStyle = -1;
    private int backgroundColor;

    private PlaylistLoader playlistLoader;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean retainedInstance;
    /**
     * Set when a refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh action stays in the options menu. It is set true only for
     * expandable playlists and is saved as "NeedRefreshAction".
     */
    private boolean needRefresh;

    /**
     * The last title text passed to setTrackTitle, kept even when the view is missing. Other
     * methods compare it with the no_track string to decide whether a real title is showing, and
     * it is saved as "StatusText".
     */
    private String trackTitle;
    private MenuItem refreshMenuItem;

    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. Whichever runs first with
     * both a playlist and a service, onServiceConnected or setupPlaylistAdapter, uses it and then
     * resets it to -1, so it is acted on at most once.
     */
    private int trackToSetPlaying = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingRingtoneType and pendingTrackIndex remember which sound type and which track the user
     * asked for while the write-settings and storage permission prompts are open. Every way out of
     * the chain (done, denied, cancelled) resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Text shown in the track info dialog. setTrackInfo fills these fields, and
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt
     * without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description. onSaveInstanceState reads it from the
     * scroll view, and onPrepareDialog applies it again after layout.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog is confirmed or cancelled. onPrepareDialog fills
     * the dialog view only while this is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The metadata fetch that is running, if any. The progress dialog's cancel listener or
     * onDestroy cancels it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose metadata is being fetched. It is saved as a parcelable, so after recreation
     * onPrepareDialog can start the fetch for it again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Created on first use in showToast and reused for every later message, which only changes its
     * text.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True when the track resource arrays describe a playlist that must be expanded by the
     * playlist manager. It selects load versus build in onCreate, and it gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;

    private AudioCacheService audioCacheService;
    /**
     * Started when the cache service connects and cancelled in onStop, so reconciliation of cache
     * state never outlives the bound cache service.
     */
    private CacheSyncTask syncTask;

    private boolean cacheServiceBound;

    /**
     * Tint for the transport controls and for active indicators; secondaryIconColor tints inactive
     * indicators. Both keep these starting values only when applyThemeColors finds no toolbar
     * theme and is given no explicit colour.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and a disconnect or onStop. Until it is true, playTrack
     * binds instead of refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection arrives does
     * not bind again. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * Feature switches: they decide which entries onCreateItemContextMenu adds, whether
     * onContextItemSelected acts on them, and whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    volatile String lastBad7Html;

    /**
     * Flips on every blink tick, so the current-time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is being constructed on the main thread, so it is bound to the
     * main looper. Runnables that showTrackInfo and the asset-failure path post through it
     * therefore run where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Binding callbacks for the playback service. On connect, the activity's playlist and the
     * service's playlist are reconciled, and any pending autoplay is started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be the app's ServiceBinder; the later code checks
            // audioService for null before each use of the service it yields.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // init ui after connection to service
            updatePlayerUi();

            // If the service is already paused on this playlist, the current-time view starts
            // blinking at once, so a paused track looks paused right after reconnecting.
            if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // if the service already holds an equivalent playlist, adopt it; otherwise hand ours to the service
            if (playlist != null && audioService != null) {
                // An empty service list counts the same as none: ours is handed over. A non-empty
                // list that isSamePlaylist with ours is adopted instead, so the activity and the
                // service then share one object. A different non-empty list is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When adopting, the adapter is pointed at the service's instance as well, so
                    // the rows show that instance's current index and state.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // startPosition 0 and autoplay off make the handover itself start nothing;
                    // playback starts only through the explicit playTrack calls below.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch-requested track plays only when the service is stopped, or paused on
                // some other playlist. Example: launched with AutoPlayTrack=3 while the service
                // plays another list, nothing starts, but the index is still cleared to -1.
                if (trackToSetPlaying >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(trackToSetPlaying);
                    }
                    trackToSetPlaying = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Refreshes the shuffle and repeat indicators once connected; when no preferences are
            // available the modes fall back to the playlist or the service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the download cache service. On connect, the cache file is switched and
     * merged, then CacheSyncTask reconciles the playlist's cache records on a background thread.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The file switch and the merge of "Audio460675_cache.dat" happen before the sync task
            // starts, so the task reads the merged records.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460675_cache.dat");
            // The task reads the playlist and both services through its activity field, so that
            // field is set before execute.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio460675.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(
                ComponentName className) {
            cacheServiceBound = false;
            // A lost cache service also drops the loader reference.
            playlistLoader = null;
        }
    };

    /**
     * One blink tick: it toggles the time view's visibility and does nothing until currentTimeView
     * has been looked up.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and current-time text from the service, then posts itself again one
     * second later while the service reports playing. When playback stops the chain ends, and
     * updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is given -1 and the text reads
                    // "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // resubmit if still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view to show work in progress. Before the options menu
     * exists the item is null, so only refreshPending is recorded and onCreateOptionsMenu calls
     * this again.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            // the menu item is not there yet; start once it is created
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh action view if the item exists. refreshPending is cleared either way,
     * so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Rebuilds the control strip from the service's state. The seek bar is looked up again on each
     * call because onStop drops the cached reference. Without a service on this playlist the strip
     * is reset to an idle state; otherwise range, position, title and buttons are copied from the
     * service.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When nothing from this playlist is loaded, the strip is idle: bar disabled at 0,
            // both times "0:00", the no_track title and no blinking. The list rows are redrawn so
            // no row still shows a playing state.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // Duration, position and totals are read only once the service reports prepared;
                // before that the bar is enabled but held at 0.
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text is used only when no real title is showing
                    // yet. A title already set by a broadcast is therefore not overwritten on each
                    // refresh.
                    if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // set progress text and handler to update it
                    String s;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        s = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);

                    int currentTotal = audioService.getDuration();
                    if (currentTotal != -1) {
                        s = TimeFormatter.format(currentTotal);
                    }
                    else {
                        s = "0:00";
                    }
                    setTotalTimeText(s);

                    // Starts the one-second progress chain only while playing; paused or stopped
                    // playback leaves the bar where it is.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh of the active state.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist.
                        // Otherwise the time text follows the thumb and the service is left alone.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to "Audio460675_playlist.json". The
     * playlist object does not travel in the intent: setLoadedPlaylist hands it over first, and
     * the manager picks it up from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.action.SAVE",
                null,
                this,
                Audio460675_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460675_playlist.json");
        Audio460675_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink timer and forces the time view visible, because the last tick may have left
     * it hidden. Nothing happens before currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Builds the share sentence for one item. With a title, any album, artist and year follow in
     * parentheses in that order, and remote items add their uri after a space. Without a title,
     * the uri alone is used. The text is then put into the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String playlistAlbum = item.album;
                String playlistArtist = item.artist;
                String playlistYear = item.year;

                boolean album = playlistAlbum != null && playlistAlbum.length() > 0;
                boolean artist = playlistArtist != null && playlistArtist.length() > 0;
                boolean year = playlistYear != null && playlistYear.length() > 0;
                // Example: title "Song", album "A", no artist, year "2001" gives "Song (A, 2001)".
                // With only an artist "B" it gives "Song (B)". With none of the three, no
                // parentheses are added.
                if (album || artist || year) {
                    title += " (";
                    if (album) {
                        title += playlistAlbum;
                        if (artist) {
                            title += ", " + playlistArtist;
                        }
                        if (year) {
                            title += ", " + playlistYear;
                        }
                    } else if (artist) {
                        title += playlistArtist;
                        if (year) {
                            title += ", " + playlistYear;
                        }
                    } else {
                        if (year) {
                            title += playlistYear;
                        }
                    }
                    title += ")";
                }
                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // With no title, a non-empty uri becomes the whole text and nothing else is added.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to read the saved playlist file, but not one older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; for the
     * latter, PlaylistManagerReceiver expands the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.action.LOAD",
                null,
                this,
                Audio460675_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460675_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from an item and optional stream metadata. Artist, album and
     * year are always cleared, so onPrepareDialog hides those sections for every item this method
     * fills.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // != compares references, so metadata counts as empty only when it is the very object
        // TrackMetadata.empty() returned; any other instance is formatted.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String ls = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after two line separators, e.g.
            // "Radio X" + "\n\n" + "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + ls + ls + metadata.getSongTitle() : item.title;
            // A non-zero status reads as online. The lines that follow give current and unique
            // listeners, peak, maximum and bitrate, one per line.
            String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText =
                    status
                            + ls + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + ls + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + ls + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + ls + getString(R.string.metadata_bitrate, metadata.bitrate);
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
     * Receives finished metadata from an info task. The fetch state is cleared at once; the dialog
     * work is posted to the main-thread handler, which removes the progress dialog, fills the
     * fields, resets the scroll and shows the info dialog.
     */
    private void showTrackInfo(
            final AudioItem item,
            final TrackMetadata metadata) {

        // clear status
        trackInfoTask = null;
        // gettingTrackInfoItem is cleared together with the task, so onSaveInstanceState no longer
        // saves the item and a recreated activity does not fetch it again.
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // must run on UI thread
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(item, metadata);
                    // A new result always opens at the top; only the saved-state path restores a
                    // non-zero offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the primary colour. Sequential and
     * any other mode restore the plain shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, updates the indicator, saves the mode under
     * "PLAYLIST_MODE" and shows an optional toast. Menu paths pass null, so they change the mode
     * without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Only switching to SHUFFLE reorders; switching to SEQUENTIAL changes the flag but not the
        // current order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder says its order differs
                // from ours after our shuffle; a list already in the new order is not shuffled a
                // second time.
                boolean doShuffle = true;
                if (playlist != null) {
                    doShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so the new mode is already stored when getShuffleMode is
        // called next.
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat-one gets its own icon with the primary tint. Repeat-all uses the plain icon with the
     * primary tint, and off uses the plain icon with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio460675.this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the playlist, updates the indicator and saves the
     * mode under "REPEAT_MODE"; a toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing with back or outside touch goes to the cancel listener instead, so callers reset
     * their pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause: pause while playing, play otherwise. The two buttons
     * are looked up lazily if onCreate did not find them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The flag counts as playing only if the service holds this playlist, so playback of
        // another list still shows the play button here.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise the cache
     * service turns the name into a file path and the file's existence decides.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * True for any non-null value that differs from lastBad7Html; while lastBad7Html is null,
     * every non-null value counts as new.
     */
    private boolean isNewBad7Html(String newVal) {
        return newVal != null && !newVal.equals(lastBad7Html);
    }

    /**
     * Second step of the sound-assignment chain: external storage write permission. The request is
     * stored first, because the rationale dialog's OK handler reads pendingRingtoneType and
     * onRequestPermissionsResult reads pendingTrackIndex.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {

        // remember the request until permission is answered
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        // Without the permission, the method either shows the rationale dialog or requests
        // directly. Both paths return, and the grant result arrives later in
        // onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog's OK button asks for the permission with the stored code.
            // Cancel, back and any other button clear the pending request, so a later result
            // cannot apply an old choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio460675.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }

            // see onRequestPermissionsResult for callback when user chooses to allow or deny
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // With the permission already granted, the sound is assigned at once. Codes 1, 2 and 3 map
        // to ringtone, notification and alarm; any other code does nothing.
        switch (requestCode) {
            case PERMISSIONS_CAN_DO_EXTERNAL_READWRITE_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_CAN_DO_EXTERNAL_READWRITE_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_CAN_DO_EXTERNAL_READWRITE_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared after acting, so onActivityResult cannot replay the same request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Gives a freshly loaded playlist to the service, keeping the service's current track selected
     * in it. Callers assign the loaded list to the playlist field first, so the matches test
     * compares the service's list with that same loaded list.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Nothing is handed over when the service's list neither matches the new one nor
                // isSamePlaylist with it; the service is then on some other playlist and keeps it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // keep the track the service is on selected in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually on. Otherwise the item is looked up in the loaded list, first by
                    // equality, then by uri. Example: index -1 and current uri "u" at position 2
                    // of the loaded list gives 2.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            trackIndex = loaded.indexOf(selectedItem);
                            if (trackIndex == -1) {
                                trackIndex = loaded.indexOfUri(selectedItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or lies outside the loaded list leaves the
                    // loaded list's own current index unchanged.
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list takes over the service's playback state, so rows show playing or
                // paused correctly.
                loaded.playerState = audioService.getState();
            }
            // A service with no playlist at all skips the matching above and simply receives the
            // loaded list.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created with empty text because the message is applied just below through setText.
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
     * First step of the sound-assignment chain: the system permission to change settings. The
     * request is stored, then a confirm dialog is shown. OK opens the system screen for this
     * package, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // wait for permission to write settings
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        // see onActivityResult for callback when user chooses to allow or deny
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri limits the settings screen to this app's own entry.
                        Uri uri = Uri.parse("package:com.mivorio.dev717264.app887919");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The total-time view is looked up on first use and cached; nothing is set while it is missing
     * from the layout.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Resolves the icon colours and tints the controls. -1 means derive the primary colour from
     * the toolbar theme's text colour. If no toolbar theme attribute resolves (id 0), the previous
     * primary colour stays.
     */
    private void applyThemeColors(int primaryIconColor) {
        if (primaryIconColor == -1) {
            int usedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (usedTheme != 0) {
                primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, usedTheme));
                this.primaryIconColor = primaryIconColor;
            }
        }
        else {
            this.primaryIconColor = primaryIconColor;
        }

        // The secondary colour starts equal to the primary and changes only when a toolbar theme
        // can supply a separate secondary colour.
        this.secondaryIconColor = this.primaryIconColor;

        int usedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (usedTheme != 0) {
            this.secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, usedTheme), this.primaryIconColor);
        }

        // Play, pause, previous, next and both time texts take the primary colour. The shuffle and
        // repeat indicators take the secondary colour until their update methods retint them for
        // the active mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryIconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        currentTime = (TextView) findViewById(R.id.time_total);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryIconColor);
        }
    }

    /**
     * Validates a sound assignment and starts SetRingtoneService for it. The checks run in order:
     * storage mounted, playlist present, valid item, not a live stream, and a phone radio for
     * ringtones. Each failure shows a long toast, and only the first failure is reported.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no fixed file, so it cannot be any of the three sound
                    // types.
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds still go ahead.
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist's folder and the sound type; its
                    // outcome arrives as a local broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only when external storage is not mounted.
        String typeName = getRingtoneTypeName(type);
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
    }

    /**
     * Lazily finds and caches the current-time view; the blink timer and stopBlinking also work
     * only after this has found it.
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
     * Plays the track at index from this playlist. The current index is set before the handover,
     * so the service receives the list already pointing at the track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent unless the adapter has an item at index and a service reference exists;
        // a stale or out-of-range row is ignored.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The play intent names the service's own class and action, and TRACK_INDEX repeats
            // the index for the service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(intent);
            // Drops the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // Without a live binding, the play intent is reused to bind, and onServiceConnected
            // refreshes the UI later; with one, the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Stores the title even when the view is missing, so onSaveInstanceState can still save it and
     * the no_track comparisons elsewhere see the latest value.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Every caller in this class passes one of
     * the three constants, so the exception path is never reached from them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Lowercasing "Audio" and adding "_event" gives "audio_event".
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A skeleton playlist is built first with the name, the current modes and this
     * class as owner, and handed over through the static slot; the track data travels as array
     * resource ids.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio460675_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460675/playlist_115";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The skeleton is built without tracks; the manager adds the tracks from the array ids in
        // the intent.
        Audio460675_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460675_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460675_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460675_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460675_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460675_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist again.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation runs until PlaylistManagerReceiver receives PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list and then handles a pending autoplay. Nothing happens
     * before onCreate has found the RecyclerView.
     */
    private void setupPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as both listeners; later calls only
            // point it at the new playlist, so row views and listeners are kept.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460675));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the first row saved by saveListPosition, or to 0 if none was saved.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (trackToSetPlaying >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on another list",
                // the same rule onServiceConnected uses. A service playing anything, or paused on
                // this list, is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(trackToSetPlaying);
                }
                trackToSetPlaying = -1;
            }
            else if (autoPlayPending) {
                // Without a requested index, autoplay starts from the first track under the same
                // stopped-or-paused-elsewhere rule.
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending, the method returns here and autoPlayPending is left
                // untouched.
                return;
            }
            // Cleared after either branch ran, whether or not a track actually started.
            autoPlayPending = false;
        }
    }

    /**
     * Zeroes the seek bar and the time text; used when the service reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A preference file with a fixed name holds the shuffle and repeat modes. The list position
     * lives separately in the per-activity file from getPreferences.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. getString has an OFF default, so the result is non-null whenever the
     * preference file is available, and the playlist, service and OFF fallbacks apply only when
     * getPreferences3 returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name; the
        // same holds for the shuffle mode.
        Playlist.RepeatMode mode = getStoredRepeatMode();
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
     * Same order as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Null only when no preference file is available; otherwise the stored name or OFF.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPreferences3();
        if (prefs == null) {
            return null;
        }
        return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getPreferences3();
        if (prefs == null) {
            return null;
        }
        return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Reads "listIndex" (default 0) and scrolls there; no scroll happens before the layout manager
     * exists.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index, so
     * they can be restored.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (nothing fully visible, e.g. an empty list) is stored as 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstPosition);

                    if (playlist != null) {
                        // playerState.name() is called without a null check, so the playlist must
                        // carry a state before the position is saved.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so onPause finishes the write before returning.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Refreshes both indicators from the effective modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Despite the name, this tests only that the service's playlist isSamePlaylist with ours. It
     * is true whether the service is playing, paused or stopped, and false when either side is
     * missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * The runtime check exists only from API 23 (M); on older versions changing settings needs no
     * runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Counts the device as having telephony unless a TelephonyManager reports PHONE_TYPE_NONE;
     * without a manager it is assumed true.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            hasTelephony = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Storage counts as usable only in the mounted, writable state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Header and tint colours from the base activity. A header of -1 leaves the controls
     * background unchanged; a tint of -1 reaches applyThemeColors, which then derives the colour
     * from the theme.
     */
    @Override
    protected final void applyColors(int headerColor, int tintColor) {
        if (headerColor != -1) {
            backgroundColor = headerColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(tintColor);
    }

    /**
     * Builds the long-press menu for one row. Every entry's item id is the row index, so
     * onContextItemSelected knows the track.
     */
    @Override
    public final void onCreateItemContextMenu(
            ContextMenu menu,
            int index) {
        // An invalid index produces an empty menu, with no header and no entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when an item exists; the sound and share entries are
                // added even if the item is null.
                menu.add(TRACK_INFO_MENU_GROUP, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, matching the refusal in
            // setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(ALARM_MENU_GROUP, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP, index, Menu.NONE, R.string.audio_context_menu_share);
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
     * The adapter reports row taps here; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio460675_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460675_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The shared static gate decides, given this activity and the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // After the base reload, the banner in contentAdLayout is loaded again.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Resumes the sound-assignment chain after the system write-settings screen closes. The
     * permission is checked again rather than the result code being read.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // The chain continues only if both parts of the pending request survived; if the
                // grant is still missing, the request is dropped.
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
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
     * Dispatches the transport buttons and mode indicators. Play and pause talk to the service
     * directly; previous and next talk to the service only when it holds this playlist, and
     * otherwise move the selection locally.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play gives this playlist to the service even if it was on another one, then
                    // plays this playlist's current index (0 without a playlist).
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio460675_activity_title);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // the selection moves locally, and the rows are redrawn so the highlight follows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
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
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, with a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles long-press menu choices. The item id is the row index, and the group picks the
     * action. A recognised group returns true; unknown groups and an id of -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index != -1) {
            Intent intent = null;
            int group = menuItem.getGroupId();
            switch (group) {
                // The item is stored before showDialog, because onPrepareDialog reads
                // gettingTrackInfoItem to start the fetch.
                case TRACK_INFO_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            gettingTrackInfoItem = item;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case RINGTONE_MENU_GROUP:
                    if (ringtoneEnabled) {
                        // If settings may already be changed, the chain skips to the storage
                        // permission step; otherwise it starts at the write-settings step.
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSIONS_CAN_DO_EXTERNAL_READWRITE_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_CAN_DO_EXTERNAL_READWRITE_RINGTONE, index);
                        }
                    }
                    break;
                case NOTIFICATION_MENU_GROUP:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSIONS_CAN_DO_EXTERNAL_READWRITE_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_CAN_DO_EXTERNAL_READWRITE_NOTIFICATION, index);
                        }
                    }
                    break;
                case ALARM_MENU_GROUP:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSIONS_CAN_DO_EXTERNAL_READWRITE_ALARM, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_CAN_DO_EXTERNAL_READWRITE_ALARM, index);
                        }
                    }
                    break;
                case SHARE_MENU_GROUP:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String shareText = buildShareText(item);
                                // An empty share text falls back to the app name inside the
                                // listening_to string.
                                if (shareText.length() == 0) {
                                    String title = AppTheme.getAppName(this, this.themeStyle);
                                    shareText = getString(R.string.listening_to, title);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                // Downloads a track and plays it when the download finishes. A PendingIntent for
                // the play action carries the index, playlist id, manager prefix, title and a
                // nested PendingIntent for reloading the playlist. The service can therefore start
                // playback and rebuild the list after the download, without this activity.
                case DOWNLOAD_AND_PLAY_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code from IdGenerator. With
                            // flags 0, an equal intent under a reused code would return the
                            // existing PendingIntent with its old extras.
                            int requestCode = IdGenerator.next();

                            Playlist myPlaylist = playlist;

                            String description = item.title;

                            Intent pintent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                            pintent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                            pintent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (myPlaylist != null) {
                                pintent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", myPlaylist.playlistId);
                            }
                            pintent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460675_PlaylistManager.getPrefsName());
                            if (description != null && !description.isEmpty()) {
                                pintent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", description);
                            }
                            // create playlist loading pending intent
                            Intent loadintent = Audio460675_PlaylistManager.createLoadIntent(this, "Audio460675_playlist.json");
                            // The nested PendingIntent wraps the manager's load intent for the
                            // same playlist file.
                            pintent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadintent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, pintent, 0);
                            if (pendingIntent != null) {
                                // When bound, the cache service gets the uri and the play
                                // PendingIntent directly; otherwise a DOWNLOAD intent with
                                // autoplay on carries them.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                }
                                else {
                                    // let the cache service start playback when the download is done
                                    Intent cacheintent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheintent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                                    cacheintent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    cacheintent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheintent);
                                }
                                getEventName();
                                getString(R.string.Audio460675_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download of a downloadable, non-live track: queued directly when the cache
                // service is bound, otherwise sent as a DOWNLOAD intent with autoplay off.
                case DOWNLOAD_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.queueDownload(item.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without one the choice does nothing.
                case CANCEL_DOWNLOAD_MENU_GROUP: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case PLAY_MENU_GROUP:
                case PLAY_TRACK_MENU_GROUP:
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio460675_activity_title);
                    break;
                // Pause and stop act only when the chosen row is the current track of a service
                // holding this playlist; for other rows they do nothing.
                case PAUSE_MENU_GROUP: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case STOP_MENU_GROUP: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Resets a track's cached progress. For the track the service is on, it also seeks
                // to 0. The stored size is zeroed whenever the cache service is bound, and the
                // rows are redrawn only if something changed.
                case RESET_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean hasBeenUpdated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            hasBeenUpdated = true;
                        }
                        else if (audioCacheService != null) {
                            // For a row other than the current one, only the cache record is
                            // reset, and only when the cache service is bound.
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            hasBeenUpdated = true;
                        }
                        if (hasBeenUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the bound service or with a DELETE
                // intent that starts it.
                case DELETE_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen in order: control strip, click wiring, list, restored dialog and menu
     * state, launch extras, then the playlist. An expandable playlist is requested from the
     * manager and arrives later by broadcast; a fixed one is built here from resources and shown
     * at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460675_activity_title);

        // The controls are inflated from a stub, so the layout's music_controls slot receives the
        // music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id it has in its own layout, which later
            // lookups such as applyColors rely on.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The list layout is required: recyclerView is used without null checks below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improves performance if items do not change
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout manager; its first fully visible position is what
        // saveListPosition stores.
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        // Only resolved when still at -1.
        if (themeStyle == -1) {
            themeStyle = AppTheme.getThemeId(this);
        }

        // whether track info was being shown or fetched before recreation
        boolean done = false;
        // done becomes true if the info dialog was showing or a fetch was in progress before
        // recreation. Either forces a max age of 0 on the playlist load below.
        if (savedInstanceState != null) {
            done = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = done;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item means onPrepareDialog will fetch its metadata again when the
            // progress dialog is restored.
            if (gettingTrackInfoItem != null) {
                done = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is applied at once, so the strip is not blank while the service
            // reconnects.
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }

            // The menu and expandability flags come back from the bundle, so they survive
            // recreation without recomputing.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; a recreated activity does not replay the
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            trackToSetPlaying = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here; only the launch index in trackToSetPlaying can start playback on its own.
        autoPlayPending = false;
        // If the manager is not already loading or expanding, the playlist is requested or built
        // now. Otherwise a request is already in flight and its broadcast will deliver the
        // playlist.
        if (!Audio460675_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460675_track_types,
                    R.array.Audio460675_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis = ONE_DAY_MS;
                // When the track info dialog or a fetch is being restored, a max age of 0 is
                // passed instead of one day.
                if (showingTrackInfo || done) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // current modes and shown immediately; no manager round trip and no refresh action
                // are involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460675/playlist_115";
                expander = expander.addTracks(this, R.array.Audio460675_track_files,
                        R.array.Audio460675_track_titles, R.array.Audio460675_track_descriptions,
                        R.array.Audio460675_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandability is computed here; after recreation the bundle
            // already restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460675_track_types,
                        R.array.Audio460675_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already in progress gets its refresh animation back;
            // onCreateOptionsMenu applies it once the menu exists.
            if (Audio460675_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // -1 stays if the window manager has no default display.
        int deviceRotation = -1;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            deviceRotation = display.getRotation();
        }

        displayRotation = deviceRotation;

        // -1 makes the colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog to fill; the progress dialog can be cancelled, which abandons the fetch.
     */
    @Override
    protected Dialog onCreateDialog(
            int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not restored after recreation.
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
            // Indeterminate, because the tasks report only a finished result.
            case GET_TRACK_INFO_DIALOG_ID: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Cancelling stops the task and forgets the item, so the fetch does
                            // not restart. removeDialog drops the cached instance, so the next
                            // request builds a fresh dialog.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu and applies the feature and refresh state. Share is forced into
     * the action bar. The refresh item is kept only when needRefresh is set, and it is removed
     * otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(
            Menu menu) {
        MenuInflater menuInflator = getMenuInflater();
        menuInflator.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeping the item lets startRefreshAnimation reach it; a pending refresh is replayed now
        // that it exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            // With no refresh action, refreshMenuItem is nulled so later animation requests only
            // set refreshPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflator, menu);
    }

    /**
     * Cancels a running metadata fetch and stops blinking, so neither keeps running after the
     * activity is gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // The service reference is dropped here, not on unbind.
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that leave handled false, including both shuffle choices and
     * unknown ids, are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows the no_current_track message; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding, so setupPlaylistAdapter can return to
            // it after the rebuild.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460675_activity_title);
                handled = true;
                break;

            // The three repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            // Share prefers whatever the prepared service is playing, even from another playlist.
            // Otherwise it uses this playlist's current item, and finally the app name.
            case R.id.share: {
                String shareText = "";
                // The service's text counts only when it is non-empty and not the no_track
                // placeholder; a remote item adds its uri after a space.
                if (audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only without a prepared service and with a current index set.
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String title = AppTheme.getAppName(this, themeStyle);
                    shareText = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices apply the mode without a toast, and handled stays false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is marked handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the scroll position and player state whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For info, each section is shown only
     * when its text is non-empty. For progress, the item's kind selects the fetch: a stream task
     * for live streams, an asset task for bundled files, a remote task for everything else.
     */
    @Override
    protected void onPrepareDialog(
            int id,
            Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Filled only while showingTrackInfo is set and the view exists; otherwise the
                // dialog keeps what it showed last.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty title falls back to the track_has_no_title string.
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }
                    // Each section has a heading, a divider and a text view, and all three are
                    // shown or hidden together.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description is the only section whose scroll position is restored.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted because the new text has no layout yet;
                            // scrolling at once would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // restore the scroll position once laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the metadata fetch for gettingTrackInfoItem. Each listener passes the result
            // to showTrackInfo, which closes this dialog.
            case GET_TRACK_INFO_DIALOG_ID: {
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is fetched only if isNewBad7Html accepts its uri;
                        // otherwise the info dialog opens with empty metadata and no network work.
                        if (isNewBad7Html(item.uri)) {
                            gettingTrackInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            // The task is stored before execute, so the cancel listener and
                            // onDestroy can always reach it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        gettingTrackInfoItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        // Bundled assets are opened here on the calling thread, and the task
                        // receives only the file descriptor.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String asset = item.uri;
                                // The asset path is the playlist folder plus the uri, e.g. folder
                                // "music" and uri "a.mp3" give "music/a.mp3". Without a playlist
                                // the fixed "Audio460675/playlist_115" folder is used, and an
                                // empty folder leaves the uri unchanged.
                                String pathToUse = playlist != null ? playlist.folder : "Audio460675/playlist_115";
                                if (pathToUse != null && !"".equals(pathToUse)) {
                                    asset = pathToUse + "/" + item.uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(asset);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Anything neither live nor an asset is treated as a remote file and
                            // fetched by uri.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to fetch, the dialog has nothing to wait for, so its removal is
                    // posted to run after this preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle menu
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem foundItem = shuffleSubMenu.findItem(itemId);
                if (foundItem != null) {
                    foundItem.setChecked(true);
                }
            }
        }
        // repeat menu
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Off is the default check; only ONE_TRACK and ALL_TRACKS select another entry.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem foundItem = repeatSubMenu.findItem(itemId);
                if (foundItem != null) {
                    foundItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step. A grant assigns the stored track as the sound type given by the
     * request code. An empty result array (interrupted request) or a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_CAN_DO_EXTERNAL_READWRITE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_CAN_DO_EXTERNAL_READWRITE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_CAN_DO_EXTERNAL_READWRITE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes this class did not request go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including ones handled by the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists only, the saved status decides what to fetch again. EXPANDED
     * expands again from resources, SAVED reloads a file up to one day old, and any other status
     * fetches nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio460675_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MS);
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

    /**
     * Saves the info dialog, the in-flight fetch and the menu state so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The fetch item is saved only while a fetch is pending; onCreate reads its presence as a
        // reason to restore the progress dialog.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the
        // earlier value is saved.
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
        // Menu state is saved so a refresh animation requested before recreation is replayed.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", trackTitle);
    }

    /**
     * Binds both services and registers the three local receivers, each once per start. onStop
     * undoes all of it and clears the flags and fields, so the next onStart runs the same steps
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both bindings are made together under one guard, and onStop likewise unbinds both
        // together.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls it.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Refreshes the strip with whatever service reference is present now; onServiceConnected
        // refreshes it again when the binding completes.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds, unregisters the receivers and
     * drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio460675_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task reads cache service state, so it is cancelled before that service is
        // unbound below.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding runs only when binding was started, and it releases both services.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            unbindService(audioCacheServiceConnection);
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
        // The cached views are dropped, so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Stops the refresh animation and clears refreshPending.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: adopt a loaded playlist, expand when nothing was
     * loaded, adopt an expanded playlist, or stop the animation on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // only hand the new playlist to the service if it is playing ours or nothing
                boolean updateService = true;
                // This is decided before the playlist is replaced, so it compares the service's
                // list with the previous playlist. A null service gives false; a service with no
                // playlist gives true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // The modes are read before the replacement; when preferences are unavailable they
                // fall back to the outgoing playlist's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves the result in its static slot; a null there leaves everything
                // as it was.
                Playlist loaded = Audio460675_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the service's current track with the new list before the adapter is
                    // rebuilt, so the highlighted row is right.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist, now with the preferred modes, is written back at once.
                    savePlaylist();
                    // The service receives the new list only if it was holding our old one or none
                    // at all.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // The time display blinks straight away if the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved playlist within the allowed age, so it is rebuilt from resources.
            if ("com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as PLAYLIST_LOADED, without the save and the strip refresh.
            if ("com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio460675_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even if no playlist was delivered.
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED does nothing. For ERROR, valueOf on the STATUS extra picks the
            // status, and only ERROR_EXPANDING stops the animation.
            if (!"com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.broadcast.ERROR".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
        }
    }

    /**
     * Reflects playback service broadcasts in the strip and the list, but only while the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist, so its titles and
            // positions never show here.
            if (!isPlayingThisPlaylist()) {
                // ignore broadcasts that belong to another playlist
                return;
            }

            // The STATE extra must be a PlaybackState name; valueOf throws for anything else.
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String playmode = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playmode)) {
                    // Preparing shows pause at once, clears any blink and resets the progress, so
                    // the strip looks active before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress and blanks a real title, but keeps the no_track
                    // placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the one-second progress
                    // chain.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their playing indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The bar and the text follow the broadcast position; a missing extra reads as
                    // 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, an incoming text replaces a real title with an empty string
                    // rather than showing it.
                    if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot; TRACK_CHANGED needs no handling here.
                String error = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the playlist's cache records with the files on disk and the player state, on a
     * background thread. The result says whether any record changed, and a change makes the list
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The task reads the activity's playlist and services through this field, from the
         * background thread.
         */
        Audio460675 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a playback service, download flags are reconciled and playing states
                // corrected; without one, only the download flags.
                if (activity.audioService != null) {
                    boolean itemInActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list, a placeholder from AudioItem.empty() stands in for the
                    // playing item; the itemInActivePlaylist checks below keep it from selecting
                    // any row.
                    AudioItem playingItem = itemInActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Marked downloaded, but caching is off or the file is gone: the
                                // mark is cleared. Marked DOWNLOADED but not flagged: the flag is
                                // set if the file exists, otherwise the state goes to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items that may be downloaded are
                                // queued again. PLAYING or STREAMING marks on any item other than
                                // the one being played become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!itemInActivePlaylist || !isPlayingItem)) {
                                    // no longer the playing item
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // This runs even without a cache record, so the item being played
                            // always gets STREAMING, PLAYING or PAUSED.
                            if (itemInActivePlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the downloaded flags are reconciled; records
                    // that are already consistent are skipped with continue.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // True if any record was changed, which is all onPostExecute needs to decide on a
            // redraw.
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled, something changed and the list exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
