/*
 * Plays a bundled or service-expanded track list. onCreate either builds the Playlist straight
 * from resource arrays or asks the Audio460652_PlaylistManager service to load or expand it, and
 * that service answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * AudioService and AudioCacheService and registers three local receivers; onStop saves an
 * expandable list, unbinds the services and unregisters the receivers. Nearly every method shares
 * the playlist field and the bound audioService, and isPlayingThisPlaylist decides whether service
 * state appears in the seek bar, buttons and title. Row context menus lead through permission
 * steps to SetRingtoneService, to cache actions or to a track-info dialog filled by background
 * lookup tasks.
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
 * The activity is its own click listener for the transport buttons and passes itself three times
 * to PlaylistAdapter in refreshPlaylistView. Row taps therefore arrive in onItemClick, and
 * long-press menus are built in onCreateItemContextMenu. The menu choices are then dispatched by
 * onContextItemSelected, which decodes the group id as the action and the item id as the row
 * position.
 */
public class Audio460652 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
     * key "none" on each call.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    /**
     * These flags gate which context-menu entries onCreateItemContextMenu adds and which entries
     * onContextItemSelected acts on. The ringtone entry additionally needs isPhone to be true.
     * shareMenuAllowed decides whether the share action bar item is kept or removed in
     * onCreateOptionsMenu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * The view inflated for the track-info dialog in onCreateDialog. It stays null until that
     * dialog is first created. onPrepareDialog fills its sections, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView = null;
    /**
     * -1 means not yet resolved. onCreate replaces it with AppTheme.getThemeId, and the share
     * paths later pass it to AppTheme.getAppName for their fallback text.
     */
    int trackIndex = -1;
    /**
     * The trackInfo fields hold the content of the track-info dialog between the lookup callback
     * and onPrepareDialog. They are written to the instance-state bundle and read back in
     * onCreate, so a recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the row item whose info lookup is in progress. onContextItemSelected sets it before
     * showing the progress dialog, and onPrepareDialog reads it to pick the lookup task. It is
     * saved as "GettingTrackInfo", so an interrupted lookup makes onCreate treat the dialog as
     * still wanted.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * completion paths clear it.
     */
    TrackInfoTask currentInfoTask;
    /**
     * Holds the URI of the last live stream whose status lookup returned empty metadata, so
     * hasNewHtml can skip asking that stream again. Being volatile, a write made from a lookup
     * callback on another thread is visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list must go through the playlist manager instead of being
     * built directly. It selects the load path in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView and the service connection start track 0 under the same
     * stopped-or-paused-elsewhere rule used for requestedTrack.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem hosts the progress spinner as its action view. progressActive records that
     * the spinner was requested before the menu existed. needRefreshAction decides whether the
     * refresh item is kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressActive;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playlistAdapterHolder;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The text last put in the title view. It is saved across recreation and compared with the
     * no_track string to decide whether service text may replace it.
     */
    private String statusText;
    /**
     * pendingStorageRequest holds the requested sound kind as the menu group code: 1 ringtone, 2
     * notification, 3 alarm. pendingSettingsRequest holds the row position. Both are -1 when no
     * request is in flight, and every cancel, deny or finish path resets both together.
     */
    private int pendingStorageRequest = -1;
    private int pendingSettingsRequest = -1;
    private int backgroundColor;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * File name sent as the FILENAME extra on every load, save and expand request to the playlist
     * manager.
     */
    private static final String PLAYLIST_FILE = "Audio460652_playlist.json";
    /**
     * 86,400,000 ms is 24 hours, the max age passed to loadPlaylist. onCreate passes 0 instead
     * while track info is shown or being fetched.
     */
    private static final long DEFAULT_EXPANDED_ITEM_AGE_MS = 86400000L;
    /**
     * When the cache service connects it switches to CACHE_FILE and then merges CACHE_FILE_OLD
     * into it.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CACHE_FILE_OLD = "Audio460652_cache.dat";

    /**
     * Ids for the managed dialogs: DIALOG_WEBVIEW shows track info and DIALOG_PROGRESS_WEBVIEW
     * shows the lookup spinner.
     */
    private static final int DIALOG_WEBVIEW = 2;
    private static final int DIALOG_PROGRESS_WEBVIEW = 3;

    /**
     * Used as the expander's playlist name. It is also the asset folder prefix when no playlist is
     * loaded at lookup time.
     */
    private static final String DEFAULT_PLAYLIST_TAG = "Audio460652/playlist_93";

    /**
     * Start values only; applyThemeColors replaces both. accentColor tints the transport controls,
     * and activeColor tints the shuffle and repeat indicators in their idle state.
     */
    private int accentColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;

    /**
     * One reused Toast, so a new message from showToast replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    private LoadTrackStatesTask loadTask;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * null means not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * bindRequested is set as soon as bindService is called, before the connection callback sets
     * serviceBound. onStart checks both flags so it does not bind twice while a connection is
     * pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread constructing the activity, which is the main thread, so
     * posted runnables may touch views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Refreshes the seek bar and elapsed time from the service position once a second. It reposts
     * itself only while the service reports playing, so the chain ends on pause or stop until
     * updateControls starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {

            if (audioService == null || 
                    seekBar == null) {
                return;
            }

            int progress = audioService.getCurrentPosition();

            // A position of -1 means the service has none to report, so the label falls back to
            // "0:00" instead of a formatted time.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            }
            else {
                seekBar.setProgress(progress);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible, so paused playback
     * blinks. stopBlinking stops the timer and forces the label visible, so it never ends up
     * hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView == null) {
                return;
            }
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * On connection, the cache service first switches to CACHE_FILE and then absorbs and deletes
     * the old cache file, so the state check reads merged records. A new LoadTrackStatesTask then
     * reconciles cache records with files and playback. If the playlist is not loaded yet, that
     * task returns without changes.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCache(CACHE_FILE);
            audioCacheService.mergeAndDelete(CACHE_FILE_OLD);
            loadTask = new LoadTrackStatesTask();
            loadTask.activity = Audio460652.this;
            loadTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistAdapterHolder = null;
        }
    };

    /**
     * On connection, the controls are refreshed first, then the activity playlist is reconciled
     * with the service playlist, and then any pending autoplay request runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateControls();

            // Paused playback of this playlist resumes blinking, because blinking state does not
            // survive the activity being rebuilt.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds no tracks, it receives this playlist without autoplay, so
                // the list is ready for the play button.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // requestedTrack comes from the "AutoPlayTrack" launch extra. It plays only when
                // the service is stopped, or paused on a different playlist, so ongoing playback
                // is never interrupted. It is reset to -1 either way so it runs once.
                if (requestedTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(requestedTrack);
                    }
                    requestedTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            // The indicators read the saved modes here because the service may have been started
            // with other modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    private PlayerType podcastPrefsState = PlayerType.STREAM;
    /**
     * Track index requested by the launching intent; -1 means none. The service connection and
     * refreshPlaylistView consume it.
     */
    private int requestedTrack = -1;

    /**
     * The spinner lives in the refresh item's action view. If onCreateOptionsMenu has not created
     * that item yet, progressActive is set instead, and onCreateOptionsMenu calls this again once
     * the item exists.
     */
    private void startProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        else {
            progressActive = true;
        }
    }

    private void stopProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop drops the reference. If this
     * playlist is the one the service holds, the controls mirror the service. Otherwise everything
     * is reset to the no-track state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // Service text replaces the title only when no title view is cached yet or the
                // title is empty or no_track. This keeps an error message set by a broadcast.
                // playTrack and onStop null the view reference to force a refresh here.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeString;
                int duration;
                int progress = audioService.getCurrentPosition();

                // -1 from the service means no position, shown as "0:00". Any other value is in
                // milliseconds-style units passed to TimeFormatter.format.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    timeString = TimeFormatter.format(progress);
                }
                else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);

                duration = audioService.getDuration();

                if (duration != -1) {
                    timeString = TimeFormatter.format(duration);
                }
                else {
                    timeString = "0:00";
                }
                setTotalTime(timeString);

                // Starts the once-a-second progress chain; it reposts itself only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener is installed on each call. Only user drags seek, and only when this
            // playlist is the one playing, but the elapsed label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar arg0, int progress, boolean userSeeking) {
                            if (userSeeking && audioService != null) {

                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar arg0) { }

                        @Override
                        public final void onStopTrackingTouch(SeekBar arg0) { }
                    }
            );
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name; the list itself travels through the static
     * setLoadedPlaylist, which must be set before startService so the manager sees the current
     * list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.action.SAVE", null, this, Audio460652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio460652_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        if (blinkTimer == null || timeCurrentView == null) {
            return;
        }

        blinkTimer.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Builds share text from an item. A null item gives listening_to with an empty argument. A
     * title with album "A", no artist and year "Y" becomes "T (A, Y)". For remote items a space
     * and the URI are appended.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item == null) {
            return getString(R.string.listening_to, nowPlayingText);
        }
        String title = item.title;
        String album;
        String artist;
        String year;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        boolean true2;

        // Without a title, only the URI is used, even for local items, and album, artist and year
        // are ignored.
        if (title == null || title.length() <= 0) {

            title = item.uri;
            if (title != null && title.length() > 0) {
                nowPlayingText += item.uri;
            }
            return getString(R.string.listening_to, nowPlayingText);
        }

        album = item.album;
        artist = item.artist;
        year = item.year;

        hasAlbum = album != null && album.length() > 0;
        hasArtist = artist != null && artist.length() > 0;
        hasYear = year != null && year.length() > 0;

        // The parenthesis opens only if at least one of album, artist or year is non-empty. Parts
        // are joined with ", " in album, artist, year order.
        if (hasAlbum || hasArtist || hasYear) {
            title += " (";
            if (hasAlbum) {
                title += album;
                if (hasArtist) {
                    title += ", " + artist;
                }
                if (hasYear) {
                    title += ", " + year;
                }
            }
            else if (hasArtist) {
                title += artist;
                if (hasYear) {
                    title += ", " + year;
                }
            }
            else if (hasYear) {
                title += year;
            }
            title += ")";
        }

        true2 = item.isRemote();

        if (true2) {
            if (title.length() > 0) {
                title += " ";
            }
            title += item.uri;
        }

        nowPlayingText += title;
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the manager to load PLAYLIST_FILE if it is no older than maxAgeMs. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter
     * triggers expansion.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.action.LOAD", null, this, Audio460652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Shows the info dialog for a live stream or for a lookup that failed. The task and pending
     * item are cleared at once, and the dialog work is posted to the main handler so it runs on
     * the main thread whatever thread called this.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS_WEBVIEW);

                        String width;
                        boolean hasSubtitle;
                        StringBuilder textBuffer;
                        String lineSeparator;

                        // Empty metadata leaves the status text empty, which makes onPrepareDialog
                        // hide the stream section, and the title falls back to the item title.
                        if (metadata == null || metadata == TrackMetadata.empty()) {
                            trackInfoTitle = item.title;
                            width = "";
                        }
                        else {
                            lineSeparator = System.getProperty("line.separator");
                            textBuffer = new StringBuilder();
                            // A non-empty song title is shown under the item title after a blank
                            // line, for example "Station", a blank line, then "Song".
                            hasSubtitle = metadata.getSongTitle().length() > 0;
                            if (hasSubtitle) {
                                textBuffer.append(item.title);
                                textBuffer.append(lineSeparator);
                                textBuffer.append(lineSeparator);
                                textBuffer.append(metadata.getSongTitle());
                                trackInfoTitle = textBuffer.toString();
                            }
                            else {
                                trackInfoTitle = item.title;
                            }
                            textBuffer = new StringBuilder();
                            // Any non-zero status counts as online. The listener counts, peak, max
                            // and bitrate follow on separate lines.
                            textBuffer.append(metadata.status != 0 ? getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline));
                            textBuffer.append(lineSeparator);
                            textBuffer.append(getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
                            textBuffer.append(lineSeparator);
                            textBuffer.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
                            textBuffer.append(lineSeparator);
                            textBuffer.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
                            textBuffer.append(lineSeparator);
                            textBuffer.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
                            width = textBuffer.toString();
                        }
                        trackInfoShoutcast = width;
                        // Artist, album and year are blanked so values from an earlier file lookup
                        // do not show for a stream.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_WEBVIEW);
                        hasNewHtml(item.uri);
                    }
                }
        );
    }

    /**
     * SEQUENTIAL and unknown modes restore the plain shuffle drawable with the idle colour.
     * SHUFFLE only retints the current drawable with the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to both the activity and the service playlists. The service list is
     * shuffled only when its order differs from the activity list, so a shared instance, as
     * adopted in onServiceConnected, is not shuffled twice. The mode is committed to preferences
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist.ShuffleMode savedMode;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        savedMode = mode;
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", savedMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the repeat icon in the idle colour, ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS shows the repeat icon, both of the last two in the accent
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat == null) {
            return;
        }
        switch (mode) {
            case OFF:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets the mode on the service and the playlist, updates the indicator and stores the mode
     * under REPEAT_MODE, so getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        Playlist.RepeatMode savedMode;
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        savedMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", savedMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the whichButton value. Back
     * or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String title, final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Audio460652.this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. "Playing" counts only when the service is playing
     * this playlist, so playback of another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * the file at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null URI other than the last one whose stream lookup failed; null gives
     * false.
     */
    private boolean hasNewHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Records the request, then, when storage permission is missing, either explains first or asks
     * the system directly. The sound code 1, 2 or 3 is reused as the permission request code, so
     * onRequestPermissionsResult can map it back. With permission already held it calls setAsSound
     * at once and clears the pending values.
     */
    private void requestStoragePermission(int typeOfSound, int pos) {
        pendingStorageRequest = typeOfSound;
        pendingSettingsRequest = pos;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the confirm dialog asks first. OK then
            // requests the permission using the stored code, and cancel or back clears both
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio460652.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingStorageRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel dialog
                                pendingStorageRequest = -1;
                                pendingSettingsRequest = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingStorageRequest = -1;
                        pendingSettingsRequest = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);

            }
            else {
                ActivityCompat.requestPermissions(Audio460652.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        typeOfSound);
            }
            return;
        }
        // We already have permission, so handle as normal
        switch (typeOfSound) {
            case 1:
                setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(pos, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingStorageRequest = -1;
        pendingSettingsRequest = -1;
    }

    /**
     * Hands a freshly loaded list to the service while keeping its playing position. If the
     * service plays a list unrelated to both the old and the new one, it is left untouched.
     * Otherwise the playing index is carried over, re-found by item or URI when the service's
     * index no longer matches its current item, and the player state is copied.
     */
    private void syncServicePlaylist(Playlist nextList) {
        if (audioService == null || nextList == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(nextList)) {
                    return;
                }
                // If the service's index is -1 or points at a different item than the one playing,
                // the playing item is searched in the new list, first by identity and then by URI.
                // For example, an item at index 4 that moved to 2 after expansion ends up at 2.
                int playingTrackNumber = servicePlaylist.getCurrentIndex();
                if (playingTrackNumber == -1 ||
                        ! AudioItem.areSame(servicePlaylist.getItem(playingTrackNumber), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        playingTrackNumber = nextList.indexOf(currentItem);
                        if (playingTrackNumber == -1) {
                            playingTrackNumber = nextList.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        playingTrackNumber = -1;
                    }
                }
                // An index of -1, or one outside the new list, leaves the new list's current index
                // unchanged.
                if (nextList.isValidIndex(playingTrackNumber)) {
                    nextList.setCurrentIndex(playingTrackNumber);
                }
            }
            nextList.playerState = audioService.getState();
        }
        audioService.setPlaylist(nextList);
        audioService.startPosition = 0;
    }

    /**
     * Below Android M no runtime grant for system settings exists, so the answer is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ! Settings.System.canWrite(this)) {
            return false;
        }
        return true;
    }

    /**
     * Stores the pending request and asks the user to allow writing system settings. OK opens the
     * system screen for this package, and onActivityResult resumes with the storage step on
     * return.
     */
    private void requestWriteSettingsPermission(int typeOfSound, int pos) {
        pendingStorageRequest = typeOfSound;
        pendingSettingsRequest = pos;

        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // cancel dialog
                        pendingStorageRequest = -1;
                        pendingSettingsRequest = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingStorageRequest = -1;
                pendingSettingsRequest = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * The view is looked up lazily and kept; a missing view skips the update.
     */
    private void setTotalTime(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    /**
     * A themeColor of -1 means "derive from theme": the accent becomes the text colour of the
     * toolbar_theme context, when that attribute exists. The active colour is the theme's
     * secondary colour relative to the accent. Every control present in the layout is then tinted.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor != -1) {
            accentColor = themeColor;
        }
        else {
            int attributeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attributeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attributeId));
            }
        }
        activeColor = accentColor;
        int attributeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attributeId), accentColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, ringtone
     * only on a phone. Each failure shows a toast and stops. On success the item, its folder and
     * the RingtoneManager type go to SetRingtoneService, which answers by broadcast.
     */
    private void setAsSound(int pos, int type) {
        boolean onWifi;
        if (! isStorageMounted()) {
            Toast.makeText(Audio460652.this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
        if (audioItem == null) {
            Toast.makeText(Audio460652.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(Audio460652.this,
                    getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // onWifi is true when the device reports no phone radio and the request is for a ringtone;
        // notification and alarm sounds pass.
        onWifi = ! isPhone() && type == RingtoneManager.TYPE_RINGTONE;
        if (onWifi) {
            Toast.makeText(Audio460652.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setCurrentTime(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * The item is read from the adapter at pos, and the playlist is handed to the service without
     * autoplay before the play intent with TRACK_INDEX starts it. If the service is not bound, the
     * same intent binds it, and onServiceConnected refreshes the controls. Nulling trackTitleView
     * lets updateControls take the new track's title.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (audioItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", pos);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else {
            updateControls();
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it can still be saved and
     * compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts RingtoneManager types only. Anything else throws, including the menu code 3.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " +type);
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Matches the value Environment reports for mounted external storage; any other state, such as
     * removed or read-only, gives false.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A background colour of -1 keeps the current background. The text colour goes to
     * applyThemeColors, where -1 means theme-derived.
     */
    @Override
    protected final void applyColors(int color, int textColor) {
        if (color != -1) {
            backgroundColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Each entry encodes its action as the group id and the row as the item id, which
     * onContextItemSelected decodes. The track-info entry needs a non-null item. Invalid positions
     * or a missing playlist yield an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhone()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        eventName();
        getString(R.string.Audio460652_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460652_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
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
     * Returning from the write-settings screen: if the grant is now present and a request is
     * pending, the flow continues to the storage permission step with the stored values; otherwise
     * the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingStorageRequest != -1 && pendingSettingsRequest != -1) {
                    requestStoragePermission(pendingStorageRequest, pendingSettingsRequest);
                }
            }
            else {
                pendingStorageRequest = -1;
                pendingSettingsRequest = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state, then picks one of three
     * playlist paths: wait for a manager already busy, load or expand through the manager, or
     * build directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean savedShowingTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460652_activity_title);

        // The controls layout is inflated into the stub at creation, and the stub is hidden if
        // inflation returns nothing.
        ViewStub bottomStub = (ViewStub) findViewById(R.id.music_controls);
        if (bottomStub != null) {
            bottomStub.setLayoutResource(R.layout.music_controls);
            bottomStub.setInflatedId(View.NO_ID);
            View bottomBody = bottomStub.inflate();

            if (bottomBody == null) {
                bottomStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; later calls use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (trackIndex == -1) {
            trackIndex = AppTheme.getThemeId(this);
        }

        if (savedInstanceState != null) {
            // savedShowingTrackInfo also becomes true when a lookup was interrupted. The playlist
            // load below then uses max age 0.
            showingTrackInfo = savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState exactly,
            // including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                savedShowingTrackInfo = true;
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // The autoplay extra is read only on first creation, so rotation does not restart the
        // requested track.
        if (intent != null && savedInstanceState == null) {
            requestedTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; its result
        // arrives by broadcast once onStart registers the receiver. On a fresh start the flags are
        // computed here, and while expanding the spinner is requested.
        if (Audio460652_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio460652_track_types, R.array.Audio460652_track_files);
            }
            if (Audio460652_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460652_track_types, R.array.Audio460652_track_files);
            // Expandable lists are loaded from the saved file, which the manager may answer with
            // NOT_LOADED and so trigger expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DEFAULT_EXPANDED_ITEM_AGE_MS;
                if (showingTrackInfo || savedShowingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable lists are built synchronously from the track resource arrays with
                // the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = DEFAULT_PLAYLIST_TAG;
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audio460652_track_files, R.array.Audio460652_track_titles, R.array.Audio460652_track_descriptions, R.array.Audio460652_track_types);

                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();

                playlist = filled.build();
                refreshPlaylistView();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyThemeColors use the theme text colour until applyColors supplies one.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Creates the adapter the first time, passing this activity as its three listeners, and later
     * only swaps the playlist in. Then it restores the scroll position. Pending autoplay follows
     * the same rule as in onServiceConnected: play only if the service is stopped or paused on
     * another list.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460652));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (requestedTrack >= 0) {
                boolean currentService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentService)) {
                    playTrack(requestedTrack);
                }
                requestedTrack = -1;
            }
            else if (autoPlayPending) {
                boolean currentService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentService)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing pending, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reconciles cache records with files on disk and with what the service is playing, off the
     * main thread. The activity field must be set before execute. It returns true when any record
     * changed, and onPostExecute then redraws the rows.
     */
    final class LoadTrackStatesTask extends AsyncTask<Void,Void,Boolean> {
        Audio460652 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... ignored) {
            boolean modified = false;
            Playlist currentPlaylist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // result is false.
            if (currentPlaylist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                return modified;
            }
            // With the cache disabled, every downloaded record counts as missing and is cleared.
            boolean enabled = CacheSettings.isCacheEnabled();
            boolean enableAutoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another list, an empty item stands in as the current
                // item, so sameItem is false for every row.
                AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                modified = false;
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String fromUri = audioItem.uri;
                        boolean sameItem = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.hasCacheItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            // A record marked downloaded whose file is gone is unmarked.
                            if (cacheItem.downloaded) {
                                boolean exists = enabled && activity.isCachedFilePresent(cacheItem.fileName);
                                if (! exists) {
                                    activity.audioCacheService.setItemDownloaded(fromUri, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = enabled && activity.isCachedFilePresent(cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setItemDownloaded(fromUri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            // The state is read from the snapshot fetched before the updates
                            // above. Queued items are resubmitted when auto-download is on.
                            CacheItem.CacheState engineState = cacheItem.state;
                            if (enableAutoDownload && engineState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                            else if (engineState == CacheItem.CacheState.PLAYING || engineState == CacheItem.CacheState.STREAMING) {
                                if (!matches || !sameItem) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The row the service is playing gets STREAMING or PLAYING from the
                        // service's streaming flag, or PAUSED when paused.
                        if (matches && sameItem) {
                            if (activity.audioService.isPlaying()) {
                                boolean streaming = activity.audioService.isStreaming();
                                activity.audioCacheService.setItemStatus(fromUri,
                                        streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                modified = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without the audio service, only disk reconciliation happens. The continue
                // statements skip records that need no change, so modified stays accurate.
                int count = activity.playlist.size();
                modified = false;
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String fromUri = audioItem.uri;
                        if (activity.audioCacheService.hasCacheItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.downloaded) {
                                boolean exists = enabled && activity.isCachedFilePresent(cacheItem.fileName);
                                if (exists) {
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(fromUri, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = enabled && activity.isCachedFilePresent(cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setItemDownloaded(fromUri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                continue;
                            }
                            modified = true;
                        }
                    }
                }
            }
            return modified;
        }

        /**
         * Runs on the main thread; a cancelled task or no changes leave the list as is.
         */
        @Override
        protected final void onPostExecute(Boolean modified) {
            if (! isCancelled() && modified) {
                RecyclerView.Adapter adapter;
                if (activity.recyclerView == null) {
                    return;
                }
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One private preferences file keyed by the activity name holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist and service
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * As with shuffle: the stored value, defaulting to OFF, wins, and the later fallbacks apply
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Uses getPreferences, the activity's own file and not the getPrefs file, with default row 0.
     */
    private void restoreListPosition() {
        int savedPosition;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            savedPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", position);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Play needs a bound service: the playlist is handed over and started at its current
        // index, or 0 with no playlist. Before binding completes, a tap does nothing.
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                Intent intent;
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getString(R.string.Audio460652_activity_title);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return;
        }
        else if (id == R.id.prev) {
            // Prev and next are handled by the service while it plays this list. Otherwise only
            // the local current index moves and the rows redraw.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The list position is saved on every pause, so restoreListPosition finds it when the list is
     * rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Returns OFF when nothing is stored. A stored name must be a RepeatMode constant, because
     * Enum.valueOf throws IllegalArgumentException otherwise.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored; a stored name must be a ShuffleMode constant for
     * Enum.valueOf to succeed.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    /**
     * The gate for mirroring service state: it needs a bound service, a loaded list, and the
     * service holding the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is forced into the action bar or removed. The refresh item is kept only when
     * needRefreshAction is set. A spinner requested before the menu existed is started now that
     * the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startProgressIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
     * opens; unknown repeat modes check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int subId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int subId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                    default:
                        subId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }

            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Without a TelephonyManager the type is -1, which differs from PHONE_TYPE_NONE (0), so such
     * devices count as phones; only a reported type of NONE gives false.
     */
    private boolean isPhone() {
        boolean result;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int phoneType = telephonyManager != null ? telephonyManager.getPhoneType() : -1;
        if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * didWork stays false for the shuffle entries, so those selections are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        boolean didWork = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didWork = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio460652_activity_title);
                didWork = true;
                break;
            // Prefers the service's now-playing text while it is prepared, appending the URI for
            // remote items. Otherwise the text is built from the playlist's current item. An empty
            // result falls back to the app name.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppTheme.getAppName(Audio460652.this, trackIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                didWork = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                didWork = true;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    didWork = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    didWork = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    didWork = true;
                }
                break;
            default:
                break;
        }
        return didWork || super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the row position; -1 means the entry did not come from a row. Group 6
     * stores the item and shows the progress dialog, whose onPrepareDialog starts the lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent intent;
        boolean runOnPlaylist;
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                audioItem = playlist.getItem(pos);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_PROGRESS_WEBVIEW);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound requests first need permission to write system settings on Android M and
            // above, and then storage permission; both steps carry the sound code and row forward.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, pos);
                    } else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, pos);
                    } else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, pos);
                    } else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;
            // Shares the row's own description built by buildNowPlayingText, not what is currently
            // playing.
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppTheme.getAppName(Audio460652.this, trackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
            // Downloads the track and hands the cache service a PendingIntent that starts playback
            // of this row when done. Each PendingIntent gets its own request code from
            // IdGenerator, so intents differing only in extras are not merged by the system. A
            // load intent for the playlist file rides along as a further PendingIntent.
            case 11:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460652_PlaylistManager.keyPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio460652_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // When bound, the cache service is called directly; otherwise it is
                            // started with the same data as intent extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getString(R.string.Audio460652_activity_title);
                        }
                    }
                }
                break;
            // Queues the download without autoplay, for downloadable non-stream items only.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(pos);
                eventName();
                getString(R.string.Audio460652_activity_title);
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            case 16:
                if (audioService != null && playlist != null) {
                    runOnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (runOnPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    runOnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (runOnPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // For the playing row, playback is sought back to 0 and the cached size is reset. For
            // other rows, only the cached size is reset. Rows redraw when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    runOnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (runOnPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(pos), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(pos), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, directly when bound or by a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteCacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(deleteCacheIntent);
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
     * Binds both services once per start and registers the three local receivers, then shows the
     * idle controls until the audio service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        podcastPrefsState = PodcastPreferences.getPlayerType(this);

        // The cache service is bound in the same step as the audio service, which is why onStop
        // unbinds both whenever either flag is set.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache check, unbinds the services, unregisters the receivers and drops cached views, so
     * onStart starts from a clean state.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio460652_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            unbindService(audioCacheServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The seek bar and title references are dropped here; updateControls and setTrackTitle
        // look them up again.
        trackTitleView = null;
        seekBar = null;
        stopProgressIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running info lookup and stops the blink timer, so neither runs after the activity
     * is gone.
     */
    @Override
    public void onDestroy() {
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Request codes 1 to 3 are the sound codes from requestStoragePermission, mapped to ringtone,
     * notification and alarm. A denial or empty result does nothing. The pending values are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSettingsRequest, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSettingsRequest, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSettingsRequest, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingStorageRequest = -1;
        pendingSettingsRequest = -1;
    }

    /**
     * If the list was expanded but not yet saved, it is expanded again. If it was saved, it is
     * reloaded with the 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460652_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_EXPANDED_ITEM_AGE_MS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys read back in onCreate. The dialog's scroll offset is captured only while
     * track info is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Managed dialogs are built once per id until removeDialog. The progress dialog is removed
     * after each use, so every lookup builds a fresh one and passes through onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_PROGRESS_WEBVIEW:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup and removes the dialog, but only while
                // a lookup task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_WEBVIEW);
                        }
                    }
                });
                break;
            case DIALOG_WEBVIEW:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its
                // sections and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Audio460652.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = dialogBuilder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. The info dialog fills every section from the trackInfo fields,
     * hiding heading, rule and text when a field is empty. The progress dialog starts the lookup
     * for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_WEBVIEW) {
            if (showingTrackInfo && trackInfoView != null) {
                View headingView;
                View lineView;
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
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
                        // The saved scroll offset is applied after layout by posting to the scroll
                        // view, since scrolling before layout has no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_PROGRESS_WEBVIEW) {
            // With no item to look up, the spinner is closed in a posted runnable that runs after
            // this callback returns.
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            pendingTrackItem = null;
                            currentInfoTask = null;
                            removeDialog(DIALOG_PROGRESS_WEBVIEW);
                        }
                    });
                }
                return;
            }
            if (item.type.isLiveStream()) {
                // Skip the stream status lookup for a stream whose status page failed before
                if (hasNewHtml(item.uri)) {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            if (metadata == TrackMetadata.empty()) {
                                lastBadHtml = item.uri;
                                metadata = TrackMetadata.empty();
                            }
                            showTrackInfo(item, metadata);
                        }
                    };
                    StreamInfoTask task = new StreamInfoTask(streamListener);
                    currentInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // A stream whose lookup failed before shows basic info at once.
                showTrackInfo(item, TrackMetadata.empty());
                return;
            }
            pendingTrackItem = item;
            // For files, the tag title replaces the item title when non-empty, and album, artist
            // and year come from the tags. The stream section is blanked so it is hidden.
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(TrackMetadata metadata) {
                    final String title = metadata.getSongTitle();
                    final String album = metadata.album;
                    final String artist = metadata.artist;
                    final String year = metadata.year;
                    currentInfoTask = null;
                    pendingTrackItem = null;
                    removeDialog(DIALOG_PROGRESS_WEBVIEW);
                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_WEBVIEW);
                }
            };
            // Asset paths are prefixed with the playlist folder unless it is null or empty.
            // Without a playlist, DEFAULT_PLAYLIST_TAG serves as the folder. If the asset cannot
            // be opened, basic info is shown instead.
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                currentInfoTask = assetTask;
                try {
                    String assetPath = item.uri;
                    String folder = playlist != null ? playlist.folder : DEFAULT_PLAYLIST_TAG;
                    if (! (folder == null || "".equals(folder))) {
                        assetPath = folder + "/" + assetPath;
                    }
                    AssetFileDescriptor assetFd = this.getAssets().openFd(assetPath);
                    assetTask.execute(new AssetFileDescriptor[]{assetFd});
                } catch (IOException exception) {
                    exception.printStackTrace();
                    currentInfoTask = null;
                    pendingTrackItem = null;
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        });
                    }
                }
                return;
            }
            // Any other item is looked up by its URI in the background, and the result goes to the
            // same listener.
            RemoteInfoTask info = new RemoteInfoTask(listener);
            currentInfoTask = info;
            info.execute(new String[]{item.uri});
        }
    }

    /**
     * Mirrors service broadcasts into the controls, and ignores all of them while the service
     * plays another playlist. The STATE extra must hold a PlaybackState name, because Enum.valueOf
     * fails on anything else.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new track title and a reset position. Playing refreshes
                    // everything from the service. Paused blinks the elapsed time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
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
                        stopBlinking();
                        // On stop, a real title is blanked, while no_track is left in place.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so their playing markers follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the seek bar and label to the reported position, defaulting to 0, when
                    // the seek bar is present.
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. After a stop, new text replaces a real title with a
                // blank, consistent with the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                // Errors replace the title, and updateControls keeps them since the title is no
                // longer no_track.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists replace the current playlist but
     * keep the saved modes, are synced to the service and redrawn. Failed loads trigger expansion,
     * and expand errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or holds
                // the old one, so it can be moved to the new list afterwards.
                boolean inService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep the repeat and shuffle modes before resetting playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist nextList = Audio460652_PlaylistManager.getLoadedPlaylist();
                if (nextList != null) {
                    playlist = nextList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The newly loaded list is saved straight back to the playlist file.
                    savePlaylist();
                    if (inService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, or it was too old, so the list is rebuilt from the
                // resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, but without saving here, because the expand request asked the
                // manager to save after expanding; the spinner stops either way.
                boolean inService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist nextList = Audio460652_PlaylistManager.getLoadedPlaylist();
                if (nextList != null) {
                    playlist = nextList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (inService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopProgressIndicator();

            } else if ("com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved

            } else if ("com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // needs a UI change.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Seeds the manager, through the static setLoadedPlaylist, with an empty list that carries the
     * name, source, modes and owner. The manager then fills it from the four resource arrays,
     * saves it to PLAYLIST_FILE and broadcasts PLAYLIST_EXPANDED or ERROR. The spinner runs until
     * one of those arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460652_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = DEFAULT_PLAYLIST_TAG;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio460652_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460652_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460652_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460652_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460652_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressIndicator();
    }

}
