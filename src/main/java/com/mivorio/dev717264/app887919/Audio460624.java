/*
 * Runs a music-player screen that lists a playlist in a RecyclerView and controls playback through
 * a bound AudioService, with a bound AudioCacheService for downloads. onStart binds both services
 * and registers local broadcast receivers. The audio connection reconciles the activity's playlist
 * with the one the service holds, and state broadcasts keep the seek bar, times, title and
 * play/pause buttons in step. The playlist is either built from resource arrays in onCreate or
 * loaded and expanded by Audio460624_PlaylistManager, whose broadcasts replace the playlist field
 * and rebind it to the service. Shuffle and repeat modes persist in shared preferences.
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
 * The activity registers itself as the click, context-menu and item-click listener.
 * refreshPlaylistView passes this activity three times to the PlaylistAdapter constructor, so row
 * taps arrive in onItemClick and row menus arrive in onCreateItemContextMenu and
 * onContextItemSelected.
 */
public class Audio460624 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean debugEnabled = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds consults it with
     * the key "none".
     */
    private static AdGate adGate = new AdGate();

    /**
     * Theme resource id, where -1 means not yet resolved. onCreate fills it from
     * AppTheme.getThemeId before any share action can read it for the fallback app-name text.
     */
    int artResId = -1;

    /**
     * True only after onServiceConnected runs. playIndex reads it to choose between binding again
     * and just refreshing the controls.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart binds only when
     * neither flag is set, so a bind already requested by playIndex is not repeated. onStop
     * unbinds when either flag is true and then clears both.
     */
    private boolean serviceBindRequested = false;
    /**
     * On connection, this callback adopts the service's playlist when it is the same playlist,
     * treating the service copy as newer. If the service has no playlist, it pushes the activity's
     * playlist to the service instead. It then consumes any pending auto-play request exactly once
     * and refreshes the controls and mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its binder gives direct access to it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Must be set before the playIndex calls further down. Otherwise playIndex would see
            // an unbound state and call bindService a second time from inside this callback.
            serviceBound = true;

            // Update the buttons to the current state
            updateControls();

            // Set up the blinking indicator if necessary
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // If the service is already paused on this playlist, the current-time label
                // blinks, matching what a Paused state broadcast would do.
                startBlinking();
            }

            // See if the service has a different playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist counts as no playlist, so the else branch
                // hands the activity's playlist to the service. A non-empty service playlist that
                // is a different playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service has the same playlist, so assume that it is more up to date
                        playlist = servicePlaylist;
                        // Clears the service's start offset and turns auto-play off, so adopting
                        // the playlist does not start a track by itself. Any playback below goes
                        // through playIndex.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update the status of the track
                        PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
                        // The adapter is null while the playlist is still loading and
                        // refreshPlaylistView has not created one yet.
                        if (pa != null) pa.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // No playlist currently defined, so update service with view
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack comes from the launching intent. It plays only when the service is
                // stopped, or paused on a different playlist, so a track that is currently playing
                // is not interrupted. For example, a stopped service plays the requested index,
                // while a service playing another playlist plays nothing. The field is reset to -1
                // either way so the request fires once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playIndex(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Play the first track
                    playIndex(0);
                    autoPlayPending = false;
                }
            }

            // Make sure that the shuffle and repeat icons are set correctly
            updateModeIcons();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The reference must be set before the task below starts, because PlaylistCacheTask
            // returns without doing anything while audioCacheService is null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Order matters: the cache switch and merge run before PlaylistCacheTask starts, so
            // the task checks entries against the cache state they leave behind.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460624_cache.dat");
            // A new task is created on each connection, and onStop cancels and drops it. The task
            // reaches the activity only through its activity field, which must be assigned before
            // execute.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio460624.this;
            cacheTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Null until the audio connection arrives and again after onDestroy. Callers check it either
     * directly or through isPlayingThisPlaylist.
     */
    private AudioService audioService;

    /**
     * Set true when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Each receiver is created and registered in onStart, then unregistered and nulled in onStop.
     * The null checks in onStart prevent a second registration of the same receiver type.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheService audioCacheService;
    private PlaylistLoader cacheObserver;

    /**
     * Obtained in onCreate, which runs before onStart and onStop use it to register and unregister
     * the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True while the track-info dialog is shown. It is saved in the instance state, and onCreate
     * passes a playlist max age of 0 when it comes back true.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * The last text passed to setTitleText, kept even when the title view is not found.
     * updateControls and the Stopped and now-playing handlers compare it with the no-track string
     * to decide whether to replace it.
     */
    private String currentTrackTitle;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Values shown by the track-info dialog. fillTrackInfo writes them and onPrepareDialog reads
     * them for dialog 2. All of them are saved and restored through the instance state so the
     * dialog can be rebuilt after recreation; trackInfoScrollY restores the description's scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata fetch is in flight behind progress dialog 3. It is cleared when a
     * result or failure arrives. If it survives into the saved state, onCreate restores it and
     * forces a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy both cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream URI whose last metadata query came back null or empty. Only one URI is
     * remembered: if stream A fails and then B fails, A is queried again the next time it is asked
     * for. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadUrl;
    private PlaylistCacheTask cacheTask;
    private int backgroundColor;
    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) and the playlist position, kept
     * while the user goes through a permission dialog or the system settings screen. A value of -1
     * in either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, which only changes its text before showing it again.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and enabled mode icons; applyThemeColors replaces the initial
     * value. secondaryColor tints the inactive mode icons.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    protected RecyclerView playlistView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    protected LinearLayoutManager layoutManager;

    /**
     * autoPlayPending asks for the first track to be played once the service and the playlist are
     * both ready; autoPlayTrack asks for a specific index, with -1 meaning none. Both are consumed
     * in onServiceConnected or in refreshPlaylistView, whichever runs with both pieces available.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * These flags gate both the context-menu entries offered and the actions performed when an
     * entry is chosen. All of them start true.
     */
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    /**
     * The current playlist. The PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers replace the whole
     * object, and onServiceConnected may swap in the service's instance.
     */
    private Playlist playlist;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread, where dialogs and toasts are shown.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; it stays -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * refreshMenuItem is set only while needRefreshAction keeps the refresh item in the menu.
     * refreshInProgress records a request to show the indicator that was made before the menu item
     * existed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    /**
     * Looked up lazily and cached; onCreate and updatePlayPauseButtons both fill them on first
     * use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * When the menu item is missing, the request is remembered. onCreateOptionsMenu calls this
     * method again once the item exists, and that call expands the action view and clears the
     * flag.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            // Show it once the menu item is available
            refreshInProgress = true;
        }
    }
    /**
     * Also clears any remembered request, so a later menu creation does not show the indicator.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }
    /**
     * Only PHONE_TYPE_NONE counts as not a phone; a device whose TelephonyManager is unavailable
     * is treated as a phone. The result hides and refuses the ringtone option on devices without
     * telephony.
     */
    private boolean isPhone()
    {
        // Determine if this is a tablet or a phone
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) return false;
        }
        return true;
    }
    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameResId = 0;

        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            nameResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(nameResId);
    }
    /**
     * setAsSound checks this before starting SetRingtoneService; any storage state other than
     * MEDIA_MOUNTED counts as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Re-syncs the whole control strip with the service. The seek bar is looked up again on each
     * call because onStop nulls it. When the service holds this playlist and playback is prepared,
     * max and progress come from the service, and the per-second progress loop starts while
     * playing. Otherwise every control is reset to the no-track state and the list is redrawn.
     */
    private void updateControls()
    {
        // Set up the seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when there is no title view
                    // yet, no recorded title, or the no-track placeholder. This keeps an error
                    // message or a newer title from a broadcast from being overwritten. playIndex
                    // nulls trackTitleView to force this refresh after starting a track.
                    if (trackTitleView == null || currentTrackTitle == null || currentTrackTitle.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String text;
                    // A value of -1 from getCurrentPosition means no position is available; the
                    // bar and the label then show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    else {
                        text = "0:00";
                    }
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh loop. progressUpdater re-posts itself only
                        // while isPlaying is true, so the loop ends on its own when playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The fromUser check filters out the programmatic setProgress calls made by
                // progressUpdater and the broadcast handlers. A drag seeks the service only when
                // it holds this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                // audioService is non-null here because isPlayingThisPlaylist checked it above.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                // Redraws the rows so none keeps showing a playing state. playlistView is assigned
                // in onCreate, before any caller can reach this code.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Finds the current-time view on first use and keeps it; later calls only set the text.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Blinking helper
    private boolean blinkVisible = false;
    /**
     * The runnable does nothing until setCurrentTime has found currentTimeView. BlinkTimer decides
     * when it runs; stopBlinking stops it and forces the label back to visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position, updates the bar and the label, then re-posts itself one
     * second later while the service is playing. Unlike updateControls, it does not check whether
     * the service holds this playlist.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private void startBlinking()
    {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }
    /**
     * If the label was never found, the blink runnable could not have hidden it, so there is
     * nothing to restore.
     */
    private void stopBlinking()
    {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Moves the playlist's current index first, so the list reflects the choice even without a
     * connected service. The item is taken from the adapter, so nothing plays before
     * refreshPlaylistView has created one. With a service, the playlist is handed over and a play
     * intent carrying TRACK_INDEX goes through startService, which keeps the service running
     * independently of the binding.
     */
    private void playIndex(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter pa = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = pa != null ? (AudioItem) pa.getItem(index) : null;
        if (item != null && audioService != null) {
            // Set the audio service to the current playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start playing the track
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio460624.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Forces updateControls to treat the title as stale and replace it with the service's
            // now-playing text.
            trackTitleView = null;

            // Binds when no connection is established yet. The connection callback calls
            // updateControls itself, so only the already-bound case refreshes here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }
    /**
     * The text is recorded even when the title view is missing, so updateControls and the
     * receivers can still compare against it.
     */
    private void setTitleText(String text)
    {
        currentTrackTitle = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Shows pause and hides play only when playing and the service holds this playlist, and does
     * the reverse otherwise. For example, a service playing another playlist still shows the play
     * button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingThis = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and, for ringtones, a telephony device. Each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the sound type, and it reports
     * back through the actions SetRingtoneReceiver listens for.
     */
    private void setAsSound(int position, int soundType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(ringtoneIntent);
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds share text from the title plus parenthesized details in artist, album, year order,
     * skipping empty ones. For example, title "Blue", artist "Ann", no album and year "1999" give
     * "Blue (Ann, 1999)"; a remote item then appends a space and its URI. With no title, only the
     * URI is used. The result is always passed through the listening_to format, even when the text
     * is empty.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the available details in parentheses, separated by commas
                    String details = "";
                    if (hasArtist) {
                        details = item.artist;
                    }
                    if (hasAlbum) {
                        details = details.length() > 0 ? details + ", " + item.album : item.album;
                    }
                    if (hasYear) {
                        details = details.length() > 0 ? details + ", " + item.year : item.year;
                    }
                    title = title + " (" + details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A named preference file that holds REPEAT_MODE and PLAYLIST_MODE. The scroll position uses
     * getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode yields the stored mode, or OFF when none is stored. The playlist and service
     * fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode rm = loadRepeatMode();
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            }
            else if (audioService != null) {
                rm = audioService.getRepeatMode();
            }
            else {
                rm = Playlist.RepeatMode.OFF;
            }
        }

        return rm;
    }

    /**
     * Same lookup as getRepeatMode: the stored mode, or SEQUENTIAL when none is stored, with the
     * playlist and service consulted only on a null result.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode sm = loadShuffleMode();
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            }
            else if (audioService != null) {
                sm = audioService.getShuffleMode();
            }
            else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return sm;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a name that is not a RepeatMode constant.
     * setRepeatMode stores name(), which keeps the stored values valid.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, under the PLAYLIST_MODE key written by setShuffleMode.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to the top when none was saved.
     * refreshPlaylistView calls it after each adapter update.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, returned when no row is fully visible, becomes 0.
     * The playlist's player state and current index go into the same file. commit writes
     * synchronously, so the values are stored before onPause returns.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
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
     * Ignores null or empty text; the single Toast is created lazily on first use.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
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
     * True whenever the service holds the same playlist, whatever its playback state, so paused
     * and stopped count too.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A value of -1 means no background colour; otherwise the colour is stored and applied to the
     * music_controls layout. The foreground is always passed on, and -1 there means deriving one
     * from the theme.
     */
    @Override
    protected final void applyColors(int backColor, int foreColor)
    {
        // Do we need to apply background color?
        if (backColor != -1) {
            backgroundColor = backColor;
            LinearLayout lowerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (lowerLayout != null) {
                lowerLayout.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(foreColor);
    }

    /**
     * Resolves accentColor from foreColor, or, when it is -1, from the text colour of the
     * toolbar_theme attribute; if that attribute is missing, accentColor keeps its earlier value.
     * secondaryColor is derived from accentColor through the same theme, or else equals it. This
     * must run before updateShuffleIcon and updateRepeatIcon, which read both fields.
     */
    private void applyThemeColors(int foreColor) {
        // If there are no theme colors, we may need to generate some
        if (foreColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themeColor = ThemeUtils.getThemedContext(this, themeResId);
                int contrastColor = ThemeUtils.getTextColor(themeColor);
                foreColor = contrastColor;
                accentColor = foreColor;
            }
        }
        else {
            accentColor = foreColor;
        }

        secondaryColor = accentColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeColor = ThemeUtils.getThemedContext(this, themeResId);
            secondaryColor = ThemeUtils.getSecondaryColor(themeColor, accentColor);
        }

        // Configure the buttons
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }

        // Others
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView2 = (TextView)findViewById(R.id.time_total);
        if (totalTimeView2 != null) {
            totalTimeView2.setTextColor(accentColor);
        }
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads a banner into contentAdLayout after the superclass reload, the same call onCreate
     * makes.
     */
    @Override
    public final void reloadAds()
    {
        super.reloadAds();

        LinearLayout mainAdAnchor = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, mainAdAnchor);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio460624_activity_title);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }

        playIndex(position);
        getEventName();
        getString(R.string.Audio460624_activity_title);
    }

    /**
     * Handles the return from the write-settings screen. If access was granted and a request is
     * pending, the flow continues with the storage-permission step; otherwise the pending request
     * is dropped. Every result is then passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent requestData)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestIndex);
                }
            }
            else {
                // Permission not granted
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, requestData);
    }

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Below VERSION_CODES.M, write access needs no runtime grant, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * First step of the sound-setting flow when system-settings access is missing. The request is
     * stored, then a confirm dialog either opens the system screen for this package or drops the
     * request on Cancel, back or any other button. The system screen's result returns to
     * onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int playlistIndex)
    {
        pendingRequestCode = requestCode;
        pendingRequestIndex = playlistIndex;

        // Ask user for permission
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int selected) {
                        switch (selected) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step of the flow. Without storage permission, it either explains first through a
     * confirm dialog or asks directly, and the answer arrives in onRequestPermissionsResult under
     * the same request code. With permission, it calls setAsSound at once and clears the pending
     * request. For example, code 2 and index 5 with permission granted run setAsSound(5,
     * TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(int requestCode, int playlistIndex)
    {
        pendingRequestCode = requestCode;
        pendingRequestIndex = playlistIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int selected) {
                                switch (selected) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingRequestCode still holds this call's requestCode
                                        // unless another request replaced it while the dialog was
                                        // open.
                                        ActivityCompat.requestPermissions(Audio460624.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Request codes map 1 to ringtone, 2 to notification and 3 to alarm, the same mapping
            // onRequestPermissionsResult uses.
            switch (requestCode) {
                case 1:
                    setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * The callback carries only the request code, so the playlist position comes from
     * pendingRequestIndex. An empty grantResults means the request was cancelled. The pending pair
     * is cleared afterwards for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Returns false for a null URI, so a null stream is never queried; otherwise returns true
     * unless the URI equals lastBadUrl.
     */
    private boolean isNewUrl(String url)
    {
        boolean result = false;
        if (url != null) {
            result = !url.equals(lastBadUrl);
        }

        return result;
    }

    /**
     * True only with the cache service bound, a non-empty file name, and an existing file at the
     * service's item path. PlaylistCacheTask calls it from its background thread.
     */
    private boolean isCachedFileValid(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Play, pause and stop go to the service as intents. Previous and next go to the service only
     * when it holds this playlist; otherwise only the local current index moves and the list
     * redraws, so the choice takes effect at the next play. The mode indicators toggle shuffle and
     * cycle repeat.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set the audio service to the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Start playing the track
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio460624.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getString(R.string.Audio460624_activity_title);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio460624.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio460624.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio460624.this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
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
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio460624.this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycle: off -> one track -> all tracks -> off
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
     * The menu item id carries the playlist position and the group id selects the action, as set
     * up in onCreateItemContextMenu. Group 6 (track info) stores the item and shows progress
     * dialog 3, whose onPrepareDialog starts the metadata fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 run the permission chain. For example, group 2 without write-settings
        // access goes to requestWriteSettingsPermission(2, position), then the settings screen,
        // then onActivityResult, then requestStoragePermission(2, position), and finally
        // setAsSound(position, TYPE_NOTIFICATION).
        switch (groupId) {
            case 1:
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the row's description as plain text, falling back to the app name when the
            // text is empty. Missing playlist or item shows an error toast instead.
            case 4:
                if (showShareItem) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackTitle = describeTrack(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, AppTheme.getAppName(this, artResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download, then play. The play intent gets the position, playlist id, manager prefix,
            // optional title and a PendingIntent wrapping the manager's load intent for the
            // playlist file. The play intent is itself wrapped in a PendingIntent and handed to
            // the download. Fresh request codes from IdGenerator keep these PendingIntents
            // distinct, because extras are not compared when PendingIntents are matched.
            case 11:
            {
                // Download and play afterwards
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The intent targets AudioService by class, so it works even when
                        // audioService is not bound at this point.
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460624_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio460624_PlaylistManager.createLoadIntent(this, "Audio460624_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // Without a bound cache service, the same request goes out as a
                            // DOWNLOAD intent through startService, which starts the service if
                            // needed.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio460624_activity_title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without auto-play. Only downloadable items that are not live streams
            // are accepted.
            case 12:
            {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it, this choice does nothing.
            case 13:
            {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playIndex(position);
                getEventName();
                getString(R.string.Audio460624_activity_title);
                break;
            // Pause and stop act only when the row is the service's current track on this same
            // playlist; for any other row they do nothing.
            case 16:
            {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17:
            {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Rewinds the row. For the service's current track, it seeks to 0 and sets the cached
            // item size to 0. For other rows, only the cached size is reset, which needs the cache
            // service. The list redraws only if something changed.
            case 18:
            {
                // Rewind to the start of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached download, through the bound service when one is available and
            // through a DELETE intent otherwise.
            case 19:
            {
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Unknown groups go to the superclass. Handled groups return true even when their show
            // flag is off.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the accent tint. SEQUENTIAL and any
     * other mode set the shuffle drawable with the secondary tint, so active and inactive differ
     * by colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling each when
     * shuffle is turned on. The service copy is reshuffled only when its order differs from the
     * local one, or when there is no local playlist. The mode is then saved under PLAYLIST_MODE,
     * which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        // Set both playlists
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist sp = audioService != null ? audioService.getPlaylist() : null;
        if (sp != null) {
            sp.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !sp.hasSameOrder(playlist) : true) {
                    sp.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the repeat drawable and
     * differ only in tint: secondary for OFF, accent for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its own setter, whereas shuffle writes the service
     * playlist's field directly. The mode is saved under REPEAT_MODE so getRepeatMode reads it
     * back first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Runs in this order: inflate the control strip, wire the listeners, set up the list, restore
     * saved state, and read the launch extras only on a fresh start. The playlist is then built at
     * once, loaded asynchronously, or left to a load the playlist manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460624_activity_title);

        // Show the fields required for music playing
        ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            if (controlsView.inflate() == null)
                controlsView.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Several methods use playlistView without a null check, so the layout must contain
        // R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (artResId == -1) {
            artResId = AppTheme.getThemeId(this);
        }

        boolean downloadOnStart = false;
        // Restores the fields written by onSaveInstanceState, under the same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a metadata fetch was cut short by recreation; it forces
            // the max age of 0 below.
            if (pendingTrackInfoItem != null) {
                downloadOnStart = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTrackTitle = savedInstanceState.getString("StatusText");
            if (currentTrackTitle != null) {
                setTitleText(currentTrackTitle);
            }

            // Restored so the refresh indicator reappears once the recreated menu exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only when there is no saved state, so a rotation does not restart
        // the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Ready to load playlist
        if (!Audio460624_PlaylistManager.isLoading(this)) {
            // When the manager is idle, an expandable playlist is loaded from its saved file with
            // a 24-hour limit (86400000 ms). Showing or restoring track info passes 0 instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460624_track_types, R.array.Audio460624_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The playlist is expandable, so load it now.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || downloadOnStart) {
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built straight from the four resource arrays with
                // the stored modes. It is shown at once, since no load broadcast will follow.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460624/playlist_66";
                Playlist.PlaylistExpander pe = expander.addTracks(this, R.array.Audio460624_track_files, R.array.Audio460624_track_titles, R.array.Audio460624_track_descriptions, R.array.Audio460624_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();

                refreshPlaylistView();
            }
        }
        else {
            // Playlist is loading in the background.
            if (savedInstanceState == null) {
                // While a load is running, the result arrives by broadcast. On recreation the
                // expandability flags already came from the saved state, so they are computed only
                // on a fresh start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460624_track_types, R.array.Audio460624_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh indicator when the running job is an expansion;
            // startRefreshIndicator defers it until the menu exists.
            if (Audio460624_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Volume can be controlled using volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ad);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 derives the control colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Group ids match onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm and
     * 4 share, each with the row position as its item id. Track info needs a non-null item, and
     * the ringtone entry appears only on telephony devices.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneItem && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 2 shows the track details and clears showingTrackInfo on OK or cancel. Dialog 3 is an
     * indeterminate progress dialog for the metadata fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case 2:
            {
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the task and forgets the
                                // item, so the fetch is not restarted after recreation.
                                // removeDialog drops the managed dialog so it is built fresh next
                                // time.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share action is either forced onto the action bar or removed. The refresh item stays
     * only when needRefreshAction is true, and a refresh request made before the menu existed is
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

            // Do we have an outstanding request to show the refresh indicator?
            if (refreshInProgress) {
                startRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running metadata task and drops the service reference and the pending item before
     * the superclass tears down. The blink timer is stopped as well.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
            {
                // Save the index of the first item in the list
                saveScrollPosition();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio460624_activity_title);

                handled = true;
                break;
            }
            // The repeat menu entries act only when a playlist exists; otherwise the item falls
            // through to the superclass.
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
            // The share text comes from the service's now-playing text when playback is prepared,
            // even on another playlist, plus the URI of a remote current item. Otherwise it
            // describes the local current track. With nothing found, it names the app.
            case R.id.share:
            {
                String trackTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }

                        trackTitle += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppTheme.getAppName(this, artResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // handled stays false for both shuffle entries, so the superclass also receives the
            // item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio460624.this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause so a later restore returns to the same row.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }
    /**
     * One listener serves both OK and Cancel and tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. Dismissing the dialog with back reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }
    /**
     * Runs before every showDialog. For dialog 2, each section (heading, divider and text) is
     * shown only when its value is non-empty, and a missing title falls back to a placeholder. For
     * dialog 3, it starts the metadata fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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

                        // Scroll to previous position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has been laid out and
                            // the description's height is known.
                            scrollView.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                            );
                        }
                    }
                }
                else {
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
        }
        else if (id == 3)
        {
            // Live streams whose URI has not failed before are queried by StreamInfoTask, and a
            // known bad stream skips the network and opens the dialog with empty metadata. Other
            // items use AssetInfoTask for packaged assets and RemoteInfoTask otherwise. Each
            // failure path posts a removal of dialog 3 and an error toast.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Only query streams that have not failed before
                    if (isNewUrl(item.uri))
                    {
                        pendingTrackInfoItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public final void onTrackInfo(TrackMetadata metadata)
                            {
                                // A null or empty result marks the URI as bad, so the next request
                                // for it skips the query. The dialog still opens with the item's
                                // own title and description.
                                if (metadata == null || metadata == TrackMetadata.empty()) {
                                    lastBadUrl = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public final void onTrackInfo(TrackMetadata metadata)
                    {
                        // A non-empty result opens the info dialog; an empty one clears the fetch
                        // state and posts the error toast.
                        final String[] trackInfo = metadata != TrackMetadata.empty() ? new String[] { metadata.getSongTitle(), metadata.artist, metadata.album, metadata.year } : null;
                        if (trackInfo != null)
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        else
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Audio460624.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                };

                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        String url = item.uri;
                        // Asset paths join the playlist folder to the item URI, so folder "sounds"
                        // and URI "a.mp3" give "sounds/a.mp3". An empty or null folder leaves the
                        // URI unchanged.
                        String folder = playlist != null ? playlist.folder : "Audio460624/playlist_66";
                        String uri = (folder != null && !"".equals(folder)) ? (folder + "/" + url) : url;
                        assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor. The fetch state is then cleared and the progress dialog is
                        // replaced by an error toast.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    Toast.makeText(Audio460624.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTrackInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[] {item.uri});
                return;
            }

            // With no pending item, for example after a cancellation, the progress dialog is
            // removed and the error toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio460624.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    /**
     * Marks the current shuffle and repeat modes as checked in their submenus, using the same
     * preference-first lookup as the toolbar icons. An unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Publishes a base playlist with the current modes to the manager, then asks the manager
     * service to expand it from the four resource arrays and save the result to the playlist file.
     * The answer arrives as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and either
     * one stops the indicator started here.
     */
    private void expandPlaylist()
    {
        Intent refreshIntent = new Intent("com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460624_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio460624/playlist_66";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio460624_PlaylistManager.setCurrentPlaylist(pe.build());

        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460624_track_files);
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460624_track_titles);
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460624_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460624_track_types);
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460624_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);

        startRefreshIndicator();
    }

    /**
     * The playlist is passed through the manager's static setter before the SAVE request, so it is
     * in place when the service handles the request.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.action.SAVE", null, this, Audio460624_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460624_playlist.json");
        Audio460624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist instead. onCreate passes a max age of 0 when track info must be
     * restored.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        // Load async. The loaded version will be processed by the receiver.
        Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.action.LOAD", null, this, Audio460624_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460624_playlist.json");
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(loadIntent);
    }

    /**
     * Only expandable playlists react here. A manager status of EXPANDED repeats the expansion,
     * SAVED reloads with a 24-hour limit, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460624_PlaylistManager.readStatus(this);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The description's scroll offset is taken
     * from the live view only while dialog 2 is showing; otherwise it is not saved at all.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save an item that is getting metadata
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTrackTitle);
    }

    /**
     * Creates the adapter on first use, passing this activity as all three listeners, or swaps the
     * playlist into the existing adapter, then restores the scroll position. With both a playlist
     * and a service available, it consumes a pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460624));
        }
        else {
            PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean service2CurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on a different playlist. For example, a service paused on this
                // playlist stays paused and autoPlayTrack is simply cleared.
                if (audioService.isStopped() || audioService.isPaused() && !service2CurrentPlaylist) {
                    playIndex(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean service2CurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !service2CurrentPlaylist) {
                    playIndex(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Used for the Stopped state. Unlike updateControls, it leaves the total time and the title
     * alone.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Carries playback over to a freshly loaded playlist before it replaces the service's copy. If
     * the service playlist differs from the old local one and is not the same playlist as the new
     * one, the service is left untouched. If it matches the old one, only the player state is
     * copied. Otherwise the service's current track is located in the new playlist and the
     * service's player state is copied.
     */
    private void applyPlaylistBinding(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry over the track that the service is currently on
                    int index = servicePlaylist.getCurrentIndex();
                    // Keeps the service's index only if its item is the one playing. For example,
                    // a service at index 4 whose item is not the playing one has a stale index, so
                    // the playing item is searched for in the new playlist, first as an item and
                    // then by URI. A result of -1 leaves the new playlist's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Binds the audio and cache services together, once per start, with a START action intent,
     * then registers the three receivers and refreshes the controls. updateControls runs before
     * the connection arrives, so it shows the no-track state unless a service reference survives
     * from an earlier connection.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Initialize player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Attach to the music service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen to the audio service through a local broadcast
        if (audioReceiver == null) {
            // Only these actions reach AudioServiceReceiver.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Listen to the ringtone service through a local broadcast
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save a playlist that can be refreshed, unless a save is already running
        if (playlistExpandable && !Audio460624_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) makes doInBackground stop at its next isCancelled check; a new task is
            // started on the next cache connection.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            // Both services are unbound together because onStart binds them under the same guard.
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are forgotten so the next onStart and updateControls look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    /**
     * With non-empty metadata, the title becomes the item title, a blank line and the song title:
     * "Radio" and "Tune" give "Radio", two line separators, then "Tune". A blank song title keeps
     * just the item title. The status block lists online state, listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are emptied so their sections stay hidden, and
     * the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + crlf + crlf + metadata.getSongTitle()) : item.title;

            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + crlf + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + crlf + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + crlf + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + crlf + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else {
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
     * Clears the fetch state at once so a recreation does not restart it. Then, on the main
     * thread, it swaps the progress dialog for dialog 2 filled with the new values, with the
     * description scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);

                    // Indicate that we're showing track info
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the track info
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles the cache entries for every playlist row with the files on disk and with the
     * service's playback state, off the main thread. It reads the activity through its activity
     * field rather than the enclosing instance. It returns whether any entry changed, and
     * onPostExecute redraws the list only in that case; cancellation is checked on each row.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio460624 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the service running, rows are also matched against the playing item. When
                // the service holds another playlist, AudioItem.empty() is used as the playing
                // item.
                if (activity.audioService != null) {
                    boolean isService2CurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isService2CurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean currentItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasCacheItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                                // A downloaded flag is cleared when its file is not valid or
                                // caching is disabled. The DOWNLOADED state without the flag is
                                // resolved the other way: a valid file sets the flag, and a
                                // missing one resets the state to NONE.
                                if (cacheItem.downloaded) {
                                    // Check that the downloaded file exists
                                    if (!(isCacheEnabled && activity.isCachedFileValid(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(itemUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemCacheState = cacheItem.state;

                                // If auto-download is set, return a queued item to the queue
                                if (isAutoDownload && itemCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((itemCacheState == CacheItem.CacheState.PLAYING
                                         || itemCacheState == CacheItem.CacheState.STREAMING)
                                         && (!isService2CurrentPlaylist || !currentItem)) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Is the item in the audio service the same as the item?
                            if (isService2CurrentPlaylist && currentItem) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(itemUrl, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // AudioService is not running
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.hasCacheItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    // Check that the downloaded file exists
                                    if (isCacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(itemUrl, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(itemUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Redraws only when something changed and the list view exists.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    /**
     * Ignores each broadcast unless the service holds this playlist, so playback of another
     * playlist never changes these controls. STATE_CHANGED updates the buttons, blinking and title
     * by state, then redraws the list. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED
     * sets the title, and ERROR shows its message as the title. TRACK_CHANGED matches no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure that the service is currently playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // Preparing resets the bar and the time and already shows the pause button.
                // Playing runs a full updateControls, which also restarts the progress loop.
                // Paused makes the time blink, and Stopped resets the bar and blanks a real title.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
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
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. A real text arriving while the service is
                // stopped blanks the title instead, but only when a real title is currently shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTitleText(nowPlayingText);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both replace the playlist, keep
     * the current modes, rebind it to the service, and refresh the list and icons; LOADED also
     * saves it again and restores the controls and blinking. NOT_LOADED starts an expansion, and
     * an ERROR with status ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the service without a playlist or on the same playlist?
                boolean isSameAudioPlaylist = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460624_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshPlaylistView, so a pending auto-play there sees the
                    // service already on the new playlist.
                    applyPlaylistBinding(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();

                    if (isSameAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // Set up the blinking indicator if necessary
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAudioPlaylist = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460624_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistBinding(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (isSameAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshIndicator();
            } else if (!"com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
