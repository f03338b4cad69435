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
import android.graphics.Color;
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
 * Implements the click listener for the transport buttons and the adapter's row-click and
 * row-context-menu callbacks, so the adapter reports back to this activity for every row action.
 */
public class Audio460687 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Keeps the last non-white background colour handed to applyColors; a white background leaves
     * both this value and the controls' background unchanged.
     */
    private int musicControlsColor;

    /**
     * Static, so every instance shares one gate; shouldShowAds asks it with the key "none" each
     * time.
     */
    private static MivorioActivity.AdGate optionChecker = new MivorioActivity.AdGate();
    private static boolean firstRun = true;
    /**
     * Holds -1 until onCreate resolves the theme once through AppTheme; it is later used to look
     * up the app name for share text.
     */
    int themeId = -1;

    /**
     * Request codes for the storage permission; each value also serves as pendingPermissionType
     * and picks the sound type in requestStoragePermission and onRequestPermissionsResult, so the
     * three must stay distinct.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from the storage codes so the two result paths cannot collide.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for managed dialogs handled by onCreateDialog and onPrepareDialog; the value 2 also
     * appears among the permission codes, but dialog ids and request codes are separate
     * namespaces.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Remembers which sound type and which row are waiting on a permission across dialogs, the
     * settings screen and the permission callback; -1 in both means nothing is pending, and every
     * finishing path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences, so the default here only holds before the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colour for the controls until applyThemeColor, called from onCreate and
     * applyColors, replaces both values.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true only when the connection callback runs, while serviceBinding turns
     * true as soon as bindService is issued; onStart binds only when both are false, and onStop
     * unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected; with one set to
     * false its menu entry is neither added nor acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean showShareAction = true;
    private boolean showShareMenuItem = true;
    /**
     * Flipped by the blinker on every tick so the current-time label alternates between visible
     * and invisible.
     */
    private boolean titleVisible = false;
    /**
     * Copy of the last text sent to setTrackTitle, kept even when the view is missing; it is saved
     * in instance state and compared against the no_track string to decide whether a title may be
     * overwritten or cleared.
     */
    private String  statusText;
    /**
     * Created on the main thread, so runnables posted here run on the UI thread even when the
     * poster is a background task callback.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index taken from the launching intent's "AutoPlayTrack" extra, -1 for none; it is
     * consumed once, either in onServiceConnected or in refreshAdapter, whichever first finds both
     * a playlist and a service.
     */
    private int autoPlayTrack = -1;


    /**
     * Bridges the asynchronous bind started in onStart or playTrack; the callback is where the
     * service and this activity agree on which playlist object to use.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the result is stored before
            // serviceBound is set, and the calls below check it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons from the service before the playlist is
            // reconciled, so a paused or playing session shows at once.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist())
            {
                // A paused session of this playlist makes the current-time label blink, matching
                // what the Paused broadcast does.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Reconciliation needs both objects; without a playlist the service keeps whatever it
            // already has.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // An empty or absent service playlist receives ours, starting at position 0 and
                // without auto-play, so binding alone never starts sound.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds an equivalent playlist, this side adopts the
                    // service's instance so the current index and shuffle order are one shared
                    // object, and the adapter is pointed at it too.
                    if (playlist.isSamePlaylist(p))
                    {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }

                // The requested track starts only if the service is idle: stopped, or paused on a
                // different playlist. For example, launched with AutoPlayTrack 3 while the service
                // is stopped, track 3 plays; if the service is paused on this same playlist,
                // nothing starts. Either way the request is cleared so it is not replayed.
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

            // The icons are refreshed once the service is known, because the mode getters fall
            // back to the service when no preference file is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Polls the service once a second while it is playing and mirrors the position onto the seek
     * bar and the current-time label; updatePlaybackUi starts it, and it stops by not re-posting
     * once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means no valid position is known, so the label shows 0:00
                    // instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Listens for the audio service's state, position, title, track and error broadcasts and turns
     * them into screen updates; it is registered through the local broadcast manager in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service currently holds an equivalent of this
            // screen's playlist, so another playlist's playback never changes this screen.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // Enum valueOf requires the extra to hold an exact PlaybackState constant name;
                // anything else throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // While a track is preparing, the title is taken from the service, the pause
                    // button shows, blinking stops and position resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // A pause shows the play button and starts the blinking label; Playing and
                    // Stopped stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // updatePlaybackUi sets the new duration as the seek-bar maximum and restarts
                    // the once-a-second progress poll.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so it is looked up again before being
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked unless it already shows the no_track text,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the adapter can show the new play
                // state on the current row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    // A seek reported by the service moves the bar and label at once instead of
                    // waiting for the next one-second tick.
                    int pos = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no_track string. A non-empty title is
                // blanked only when the service is stopped and a real title is already on screen;
                // for example, stopped with "Song A" showing, a new "Song B" leaves the label
                // blank.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action))
            {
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


    /**
     * Set from the cache connection; the cache actions in the context menu check it for null and
     * fall back to starting the cache service with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is switched and the old per-activity cache merged in before the sync
            // task starts, so the task reads the merged state.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460687_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the activity's playlist and services through this field, so it is set
            // before execute.
            cacheTask.activity = Audio460687.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistTask = null;
        }
    };

    /**
     * Null until the audio connection delivers it and again after onDestroy; most callers check it
     * before use.
     */
    private AudioService audioService;

    /**
     * Obtained in onCreate; onStart and onStop depend on it for registering and removing all three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Implement color changes
    @Override
    protected final void applyColors(int bgcolor, int contrastColor) {
        // White leaves the controls' background as it is; any other colour is kept and applied,
        // and the contrast colour always goes on to the icons and text.
        if (bgcolor != Color.WHITE) {
            musicControlsColor = bgcolor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(musicControlsColor);
        }

        applyThemeColor(contrastColor);
    }

    /**
     * Shows the refresh spinner by expanding the refresh action view; if the menu does not exist
     * yet, progressActive remembers the request so onCreateOptionsMenu can start it later.
     */
    private void startProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        else
        {
            progressActive = true;
        }
    }

    /**
     * Collapses the spinner if the menu exists and always clears the deferred request, so a later
     * menu creation does not restart it.
     */
    private void stopProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Rebuilds the whole playback area from the service; it looks the seek bar up again on every
     * call because onStop drops the cached one.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                // Duration and position are read only from a prepared player; an unprepared one
                // just has its bar reset to 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no view yet, no text, or the
                    // no_track placeholder, so an error message or a blanked title shown by a
                    // broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());  // now playing song title
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int endpos = audioService.getDuration();
                    if (endpos != -1)
                    {
                        setTotalTime(TimeFormatter.format(endpos));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // The progress poll is started only while playing; a paused player keeps a
                    // frozen position.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh; only drags by the user seek the
                // service, and only when the service plays this playlist, while the time label
                // follows the drag in either case.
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
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // This branch is only reached with a non-null service, so the button state follows
                // the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With no service or a different playlist in the service, the controls are
                // disabled and reset to 0:00, the no_track title and a visible play button.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter before starting the SAVE
     * action, since the service reads the playlist from there; the file name must match the one
     * used by loadPlaylist.
     */
    private void savePlaylist()
    {
        Intent startIntent = new Intent("com.mivorio.dev717264.app887919.Audio460687.PlaylistManager.action.SAVE", null, this, Audio460687_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460687_playlist.json");
        Audio460687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Joins title, album, artist and year as "Title (Album, Artist, Year)" with only the parts
     * that are non-empty; a remote item then gets its uri appended after a space. For example,
     * title "Song", album "Live", year "1999" gives "Song (Live, 1999)". With no title, the uri
     * alone is used. The text is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0)
            {
                String songAlbum = item.album;
                String songArtist = item.artist;
                String songYear = item.year;

                boolean needAlbum = songAlbum != null && songAlbum.length() > 0;
                boolean needArtist = songArtist != null && songArtist.length() > 0;
                boolean needYear = songYear != null && songYear.length() > 0;

                // Show the song name, album, artist, and year.
                nowPlayingText = songTitle;

                if (needAlbum || needArtist || needYear)
                {
                    nowPlayingText += " (";
                    if (needAlbum)
                    {
                        nowPlayingText += songAlbum;
                        if (needArtist)
                        {
                            nowPlayingText += ", " + songArtist;
                        }
                        if (needYear)
                        {
                            nowPlayingText += ", " + songYear;
                        }
                    }
                    else if (needArtist)
                    {
                        nowPlayingText += songArtist;
                        if (needYear)
                        {
                            nowPlayingText += ", " + songYear;
                        }
                    }
                    else if (needYear)
                    {
                        nowPlayingText += songYear;
                    }
                    nowPlayingText += ")";
                }

                if (item.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0 )
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the manager to load the saved JSON playlist; maxAge is passed through in milliseconds,
     * and the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent startIntent = new Intent("com.mivorio.dev717264.app887919.Audio460687.PlaylistManager.action.LOAD", null, this, Audio460687_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460687_playlist.json");
        startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }


    /**
     * Texts shown by the track info dialog; showTrackInfo writes them, onPrepareDialog reads them,
     * and they are saved and restored with the instance state so the dialog survives recreation.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Vertical scroll of the dialog's scroll view, read when state is saved and reapplied after
     * the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach its
     * child views.
     */
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until it is dismissed with OK or cancelled;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Track whose info is being looked up; the context menu sets it before showing the progress
     * dialog, onPrepareDialog starts the lookup from it, and it is saved as a parcelable so a
     * recreated activity can resume.
     */
    AudioItem pendingTrackItem;

    /**
     * Lookup currently running; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    // The last page uri that didn't have valid track info.
    volatile String lastBadHtml;


    /**
     * Called by the lookup listener with the result; the task and pending item are cleared first,
     * then all dialog work is posted to the main handler so it runs on the UI thread.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata info)
    {
        // Once we have the track information lookup info, display it.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(DIALOG_PROGRESS);

                    // Real metadata is anything non-null that is not the shared empty instance,
                    // compared by reference.
                    if (info != null && info != TrackMetadata.empty())
                    {
                        String crlf = System.getProperty("line.separator");
                        // The stream's current song, if any, is shown under the item title after a
                        // blank line, for example "Radio" then "Tune" becomes "Radio", an empty
                        // line, "Tune".
                        trackTitle = info.getSongTitle().length() > 0 ? trackItem.title + crlf + crlf + info.getSongTitle() : trackItem.title;
                        trackAlbum = "";
                        trackArtist = "";
                        trackYear = "";
                        // Builds the status block, one line per value: online or offline from a
                        // non-zero status, current and unique listeners, peak, maximum and
                        // bitrate.
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        trackDescription = trackItem.description;
                    }
                    else
                    {
                        trackTitle = trackItem.title;
                        trackAlbum = "";
                        trackArtist = "";
                        trackYear = "";
                        trackShoutcast = "";
                        trackDescription = trackItem.description;
                    }

                    // The scroll position resets for each new result before the dialog is shown.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * In SHUFFLE only the tint changes to the active colour; every other mode restores the
     * standard shuffle drawable and the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, persists it under
     * PLAYLIST_MODE and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the local playlist at once; switching back to
            // SEQUENTIAL only changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
        {
            Playlist p = audioService.getPlaylist();
            if (p != null)
            {
                p.shuffleMode = mode;
                // The service's playlist is shuffled only if its order differs from the local one;
                // when both fields hold the same object, this keeps it from being shuffled a
                // second time.
                if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist)))
                    p.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before getShuffleMode
                // reads it back.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable and differ only in active versus inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else if (mode == Playlist.RepeatMode.OFF) {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } else {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service is told first, then the local playlist, then the icon and the REPEAT_MODE
     * preference, which getRepeatMode reads back ahead of either playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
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

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, so callers tell OK from Cancel by the which argument; the
     * cancel listener covers back or outside touches, where no button is pressed.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(this);
        ab.setMessage(msg);
        ab.setPositiveButton(android.R.string.ok, buttonListener);
        ab.setNegativeButton(android.R.string.cancel, buttonListener);
        ab.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = ab.create();
        alert.show();
    }

    /**
     * Exactly one of play and pause stays visible; pause shows only when the caller reports
     * playing and the service holds this playlist, so a session of another playlist always leaves
     * play visible here.
     */
    private void updatePlayPauseButtons(boolean forceVisible)
    {
        boolean isPlaying = forceVisible && isPlayingThisPlaylist();

        if (imageButtonPlay == null)
            imageButtonPlay = (ImageButton)findViewById(R.id.play);
        if (imageButtonPlay != null)
        {
            if (isPlaying)
                imageButtonPlay.setVisibility(View.GONE);
            else
                imageButtonPlay.setVisibility(View.VISIBLE);
        }

        if (imageButtonPause == null)
            imageButtonPause = (ImageButton)findViewById(R.id.pause);
        if (imageButtonPause != null)
        {
            if (isPlaying)
                imageButtonPause.setVisibility(View.VISIBLE);
            else
                imageButtonPause.setVisibility(View.GONE);
        }
    }


    /**
     * True whenever the service holds an equivalent playlist, whether playing, paused or stopped;
     * callers check the playback state separately.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null uri or the uri recorded in lastBadHtml counts as not new, which makes the live-stream
     * lookup skip the network query.
     */
    private boolean isNewHtml(String pageUri)
    {
        return pageUri != null && !pageUri.equals(lastBadHtml);
    }

    /**
     * A cache file name resolves to a path only through the bound cache service, so without the
     * service every file counts as absent.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens unless both the service and the new playlist exist; with no playlist in
        // the service, the new one is handed over directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // When the service's playlist does not match this screen's playlist, it is
                // replaced only if it is an equivalent of the new one; any other playlist in the
                // service is left alone and the method returns.
                if (!current.matches(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;

                    int index = current.getCurrentIndex();
                    // The service's index is kept unless it is -1 or no longer points at the item
                    // the service is playing; then the playing item is searched in the new list,
                    // first as an item and then by uri. For example, a playing item that moved
                    // from row 2 to row 5 yields index 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1 when the item is
                    // gone, leaves the new list's own current index untouched.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list inherits the service's playback state so rows show the right state
                // straight away.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stores the pending request, then either acts at once when storage writes are already
     * allowed, or asks for the permission, optionally after a rationale dialog; the answer arrives
     * in onRequestPermissionsResult with the type as request code.
     */
    private void requestStoragePermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is reused as request code so the result callback
                                // can tell ringtone, notification and alarm apart.
                                ActivityCompat.requestPermissions(Audio460687.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // With the permission already granted the sound is set immediately and the pending
            // pair cleared, as no callback will come.
            switch (type) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Explains, then opens the system screen that lets this package modify system settings; the
     * return lands in onActivityResult under REQUEST_WRITE_SETTINGS, which continues with the
     * storage step using the stored pair.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(writeSettings, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * The label is looked up once and cached; if the layout has no such view the call does
     * nothing.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }


    private PlaylistLoader playlistTask;


    /**
     * A white colour means no explicit colour was given, so the active colour is taken from the
     * text colour of the toolbar theme; if that theme attribute is missing, the previous active
     * colour is kept. The inactive colour is the theme's secondary shade of the active one.
     */
    private void applyThemeColor(int color) {
        final int attr = R.attr.toolbar_theme;
        if (color == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, attr);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                color = ThemeUtils.getTextColor(toolbarContext);
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, attr);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryColor(toolbarContext, activeColor);
        }

        // Play, pause, prev, next, the title and both times take the active colour; shuffle and
        // repeat start inactive and are recoloured by their update methods when switched on.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid row, a non-live item, and
     * telephony when a ringtone is requested; the first failing check shows its toast. Only when
     * all pass is the ringtone service started with the item, the playlist folder and the sound
     * type.
     */
    private void setAsSound(int index, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            // An index outside the playlist leaves item null, which leads to the
            // could-not-get-item toast rather than an exception.
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent startIntent = new Intent(this, SetRingtoneService.class);
                    startIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                    startIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    startIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", soundType);

                    startService(startIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Covers the three RingtoneManager types this screen uses; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row index, which onContextItemSelected decodes; nothing
     * is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the row has an item, because the lookup
                // needs it.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the switch and a telephony-capable device, matching
            // the check in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareAction)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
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
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio460687_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460687_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only if the shared gate allows them for this activity.
        return optionChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // After the superclass reload, the banner is loaded again into this layout's ad container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks the row as current, then plays it through the service with its index; nothing is sent
     * unless the adapter returns an item and the service is bound. The row position is used both
     * as the adapter position and as the playlist index, so the two must agree.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // The playlist is handed over before the play intent is sent, so the service resolves
            // TRACK_INDEX against this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
            startService(audioServiceIntent);

            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If the connection has not arrived yet, the same intent is bound so
            // onServiceConnected refreshes the screen; otherwise the screen is refreshed now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(audioServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * View references looked up lazily and cached; onStop clears the title view and seek bar so
     * they are looked up again after a restart.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton imageButtonPlay;
    private ImageButton imageButtonPause;

    /**
     * The text is stored in statusText before the view lookup, so state saving and later
     * comparisons see it even when no view exists.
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

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime check for writing system settings, so true is
        // returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it; empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // All transport buttons share this handler and are told apart by view id.
        if (v == null)
            return;

        final int id = v.getId();
        if (id == R.id.play) {
            // Play resumes at the playlist's current index, or 0 with no playlist, after handing
            // the playlist to the service; without a bound service the tap does nothing.
            if (this.audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.startPosition = 0;

                Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                audioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(audioServiceIntent);

                getEventName();
                getString(R.string.Audio460687_activity_title);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service; otherwise
            // only this screen's cursor moves and the rows are redrawn, without any playback
            // starting.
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
                Toast.makeText(Audio460687.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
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
                Toast.makeText(Audio460687.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Two-state toggle: SEQUENTIAL turns to SHUFFLE, and every other mode turns to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (currentRepeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Player type is read again on every start so a change in preferences takes effect after
        // returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens only when neither bound nor binding, so a start while a bind is still
        // pending does not bind twice; the cache service is bound under the same guard and unbound
        // with it in onStop.
        boolean setupIntent = !serviceBound && !serviceBinding;
        if (setupIntent) {
            serviceBinding = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, which keeps registrations paired.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // Registration goes through the local broadcast manager, so only broadcasts sent
                // within this app through it reach these receivers.
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460687.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes with whatever service reference remains from an earlier connection; with none,
        // the controls show their disabled, reset state until the connection arrives.
        updatePlaybackUi();
    }


    /**
     * Set while a configuration change is retaining state and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * True when the playlist comes from the manager's load or expand steps rather than being built
     * in onCreate; it decides whether onStop saves and onRestart reloads, and it is kept across
     * recreation.
     */
    boolean playlistExpandable;
    /**
     * Request to start the first track once both playlist and service exist; onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu is created or when the refresh item is removed; startProgress
     * and stopProgress skip the action view while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Deferred spinner request for when the refresh item does not exist yet; it is saved under
     * StartProgressWhenActionReady.
     */
    private boolean progressActive;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * This screen's playlist; after onServiceConnected or syncServicePlaylist it may be the very
     * same object the service plays from.
     */
    private Playlist playlist;

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Blinking may stop while the label is invisible, so stopping also forces the label visible;
     * nothing happens before the label has been looked up.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick sets the label from titleVisible and then flips it, so successive ticks alternate
     * hidden and shown.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                View view = currentTimeView;
                view.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });


    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding, which would race with this save.
        if (playlistExpandable && !Audio460687_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The cache sync task holds this activity, so it is cancelled before the services it reads
        // are unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Both connections are released together because onStart binds them together under the
            // same guard.
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so lookups after a restart hit the current layout.
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner is collapsed on stop, and the deferred request is cleared too.
        stopProgress();

    }

    private void restoreListPosition()
    {
        // Reads the per-activity preferences; without a saved value the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playlist's player state and current index are stored beside the
                        // scroll position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file holds the shuffle and repeat modes, separate from the
        // per-activity file used for the scroll position.
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins; readShufflePref returns null only when no preferences object
        // exists, and only then does the mode come from the playlist, the service or SEQUENTIAL,
        // in that order.
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as for shuffle: stored preference, then playlist, then service, then OFF.
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readShufflePref()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return result;
    }

    private Playlist.RepeatMode readRepeatPref()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460687_activity_title);

        {
            // The music controls are inflated from a stub on first creation; findViewById then
            // reaches the real buttons below.
            ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
            if (stub != null)
            {
                stub.setLayoutResource(R.layout.music_controls);
                // With NO_ID the inflated layout keeps its own root id. A null result from
                // inflate hides the stub.
                stub.setInflatedId(View.NO_ID);
                if (stub.inflate() == null)
                {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
        if (imageButtonPlay == null)
            imageButtonPlay = (ImageButton)findViewById(R.id.play);
        if (imageButtonPlay != null)
            imageButtonPlay.setOnClickListener(this);

        if (imageButtonPause == null)
            imageButtonPause = (ImageButton)findViewById(R.id.pause);
        if (imageButtonPause != null)
            imageButtonPause.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The list view is looked up without a null check, so the layout must contain the recycler
        // id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improve performance, since the audio_list_row_audio list should not change size
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme id is resolved only once, even if onCreate runs again on the same instance.
        if (themeId == -1)
            themeId = AppTheme.getThemeId(this);

        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // A restored pending lookup also counts as track info in progress, which later picks
            // the 0 max age for the playlist load.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The saved keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is put back before the service reconnects, so it is not replaced by
            // no_track while its text is known.
            if (statusText != null)
                setTrackTitle(statusText);
            // A restored spinner request and refresh flag let the rebuilt menu resume where the
            // old activity left off.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // See if we need to auto-play a track.
        Intent intent = getIntent();
        // The auto-play index is read only on a fresh launch, so a rotation or other recreation
        // never starts the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; the result
        // reaches this activity through the playlist broadcasts.
        boolean loadSaveList = Audio460687_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadSaveList) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460687_track_types, R.array.Audio460687_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal launch loads a saved playlist of up to 86400000 ms, that is 24 hours,
                // of age; while track info is shown or pending the max age passed is 0.
                long expandedMaxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(expandedMaxAge);
            } else {
                // A playlist that cannot be expanded is built here from the resource arrays with
                // the saved modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460687/playlist_125";
                expander = expander.addTracks(this, R.array.Audio460687_track_files, R.array.Audio460687_track_titles, R.array.Audio460687_track_descriptions, R.array.Audio460687_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // A fresh launch while the manager is busy has no saved flags, so the expandable and
            // refresh flags are worked out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460687_track_types, R.array.Audio460687_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a running load does not.
            if (Audio460687_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // White asks applyThemeColor to derive the colours from the toolbar theme.
        applyThemeColor(Color.WHITE);
    }

    /**
     * On return to the activity an expandable playlist is refreshed from the manager's status:
     * EXPANDED starts a new expansion, SAVED reloads the file with the 24-hour max age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio460687_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across the configuration change; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        //Save the list scroll position
        saveListPosition();
        // The flag holds only until the next pause.
        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled first so its listener finds no pending item; the service
        // reference is dropped and blinking stopped before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // The pending item is saved only while a lookup is running; onCreate treats its presence
        // as track info pending.
        if (pendingTrackItem != null) {
            out.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        out.putString("LastBad7Html", lastBadHtml);

        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is written and the restored value falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackTitle);
        out.putString("TrackInfoAlbum", trackAlbum);
        out.putString("TrackInfoArtist", trackArtist);
        out.putString("TrackInfoYear", trackYear);
        out.putString("TrackInfoShoutcast", trackShoutcast);
        out.putString("TrackInfoDescription", trackDescription);

        // Saved under the key onCreate reads, so a recreated activity can start the spinner once
        // its menu exists.
        out.putBoolean("StartProgressWhenActionReady", progressActive);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private CacheSyncTask cacheTask;

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Holds the activity whose playlist and services are reconciled; it is set before execute
         * and the task keeps it until finished.
         */
        Audio460687 activity;

        /**
         * Runs on a background thread and compares each playlist item's cache record with the file
         * on disk and with the player; it returns true when any record changed. Cancelling stops
         * the loops between items.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {

            boolean cacheUpdated = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean keepQueuedFiles = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a playlist that is not active in the service, the empty item stands in
                    // as current, which no real item is expected to match.
                    AudioItem currentTrack = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);

                        if (activity.cacheService.hasCacheItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            if (cacheItem.downloaded) {
                                // A record flagged downloaded but whose file is missing, or with
                                // caching turned off, is marked not downloaded.
                                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setItemDownloaded(fromUri, false);
                                    cacheUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(fromUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items are queued again if they can be
                            // downloaded and are not live streams, so downloads resume after a
                            // restart.
                            if (keepQueuedFiles && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!activePlaylist || !isCurrentTrack)) {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                cacheUpdated = true;
                            }
                        }

                        // The track the service is playing gets STREAMING or PLAYING from the
                        // service; a paused one gets PAUSED; a stopped one is skipped so its
                        // record keeps its state.
                        if (activePlaylist && isCurrentTrack) {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(fromUri, playState);
                            cacheUpdated = true;
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flag and file are reconciled;
                    // play states are left unchanged.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        if (activity.cacheService.hasCacheItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setItemDownloaded(fromUri, false);
                            } else {
                                // Records neither flagged downloaded nor in DOWNLOADED state need
                                // no change here and are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(fromUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheUpdated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return cacheUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean cacheUpdated) {

            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Starts a full rebuild of the playlist from the resource arrays by the manager; the expander
     * supplies name, source, modes and owner but no tracks. The manager saves the result to the
     * JSON file afterwards and reports PLAYLIST_EXPANDED or ERROR, and the spinner runs until
     * then.
     */
    private void expandPlaylist()
    {
        // The intent uses the application context, so it does not refer to this activity.
        Intent startIntent = new Intent("com.mivorio.dev717264.app887919.Audio460687.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460687_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460687/playlist_125";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio460687_PlaylistManager.setCurrentPlaylist(expander.build());
        startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460687_track_files);
        startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460687_track_titles);
        startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460687_track_descriptions);
        startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460687_track_types);
        startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460687_playlist.json");
        startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        startProgress();
    }

    /**
     * Gives the adapter the current playlist, creating it on first use; then restores the saved
     * scroll position and, if both playlist and service exist, handles a pending auto-play.
     * Without a service, auto-play waits for onServiceConnected.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460687));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: the requested track starts only when the service
            // is stopped, or paused on another playlist, and the request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean sameAsInSvc = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameAsInSvc) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no pending request there is nothing more to do.
                if (!autoPlayPending)
                    return;
                boolean sameAsInSvc = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !sameAsInSvc)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    protected RecyclerView recyclerView;

    /**
     * Creates each managed dialog once per id; the track info view is kept in a field because
     * onPrepareDialog fills it every time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.track_info_dialog_title);
                alertDialogBuilder.setView(trackInfoView);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dismiss paths clear the flag so a later save does not bring the
                        // dialog back.
                        showingTrackInfo = false;
                    }
                });
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return alertDialogBuilder.create();

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and clears the pending item, so
                // a late result does not open the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel the task if needed
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog; for track info it fills the sections from the stored texts, and
     * for progress it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is set, so a stale dialog is not
                // refreshed with old texts.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle
                                : getString(R.string.track_has_no_title));

                    View headingView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View lineView = trackInfoView
                            .findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when its text is
                    // non-empty and hidden together with GONE otherwise, so no empty heading
                    // remains; the same pattern repeats for every section below.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView
                            .findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView
                            .findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied after the description has been
                            // laid out, through a post on the scroll view, as scrolling earlier
                            // would be limited by the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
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
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // The lookup starts from pendingTrackItem when the progress dialog is prepared,
                // and the matching task type is picked from the item.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream())
                    {
                        // A live stream is queried through a stream info task only when its uri
                        // differs from lastBadHtml; a repeat of that uri shows empty info at once.
                        if (isNewHtml(trackItem.uri))
                        {
                            pendingTrackItem = trackItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata info)
                                {
                                    showTrackInfo(trackItem, info);
                                }
                            });
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { trackItem.uri });
                        }
                        else
                        {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                        break;
                    }

                    pendingTrackItem = trackItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata info)
                        {
                            showTrackInfo(trackItem, info);
                        }
                    };

                    // An asset is opened from the playlist's folder, with the fixed default folder
                    // used when there is no playlist. For example, folder
                    // "Audio460687/playlist_125" and uri "a.mp3" open
                    // "Audio460687/playlist_125/a.mp3"; an empty folder uses the uri alone.
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String filePath = trackItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : "Audio460687/playlist_125";
                            if (audioFolder != null && !"".equals(audioFolder))
                                filePath = audioFolder + "/" + filePath;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(trackItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }

                    // Any other item is looked up by uri through the remote info task.
                    RemoteInfoTask fileTask = new RemoteInfoTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[] { trackItem.uri });
                }
                else
                {
                    // Without a pending item there is nothing to look up, so the progress dialog
                    // is removed through a post on the handler.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is pinned to the action bar with its icon; otherwise it
        // is removed.
        if (showShareMenuItem) {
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
        // The refresh item is kept only when needRefreshAction is set; keeping it also fills
        // refreshMenuItem so a deferred spinner can start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Each case sets handled; the result is handled or whatever the superclass returns, so
        // unhandled items reach the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, then starts a full expansion with the
            // spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460687_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices act only with a playlist; without one the item is passed on to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String nowPlayingMessage = "";
                // A prepared service supplies the share text, with a remote item's uri appended;
                // otherwise the local current item is described, and an empty result falls back to
                // the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingMessage = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingMessage.length() > 0) {
                            nowPlayingMessage = nowPlayingMessage + " ";
                        }
                        nowPlayingMessage = nowPlayingMessage + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingMessage.length() == 0)
                    nowPlayingMessage = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle choices are applied but return false, so the superclass also receives
                // the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the menu shows, the checked radio entry is set from the saved shuffle and repeat
        // modes, with OFF checked for any unlisted repeat mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index placed there by onCreateItemContextMenu and the group id is
        // the action; -1 is treated as no row.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 6: {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // The pending item is set before showDialog because onPrepareDialog
                            // starts the lookup from it.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                case 1:
                    // Setting a sound first needs write-settings access on API 23 and later, then
                    // the storage permission, then setAsSound; each step carries the type and row
                    // in the pending fields.
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                        } else {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                        } else {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                        } else {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                        }
                    }
                    break;
                case 4:
                    // Sharing one row uses the same text builder as the options menu; a missing
                    // playlist or row shows an error toast instead.
                    if (showShareAction) {
                        Intent shareIntent = null;
                        int toastMessage = -1;
                        if (this.playlist != null) {
                            AudioItem itemToShare = this.playlist.getItem(position);
                            if (itemToShare != null) {
                                String nowPlayingMessage = buildNowPlayingText(itemToShare);
                                if (nowPlayingMessage.length() == 0)
                                    nowPlayingMessage = getString(R.string.listening_to, AppTheme.getAppName(Audio460687.this, themeId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingMessage);
                            } else {
                                toastMessage = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            toastMessage = R.string.error_no_playlist;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else if (toastMessage != -1) {
                            Toast errorMsg = Toast.makeText(this, toastMessage, Toast.LENGTH_LONG);
                            errorMsg.show();
                        }
                    }
                    break;
                case 11: {
                    // Cache and auto-play track.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist2 = playlist;
                            String title = item2.title;
                            Intent autoPlayTrackIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayTrackIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                            autoPlayTrackIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (playlist2 != null) {
                                autoPlayTrackIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist2.id);
                            }
                            autoPlayTrackIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460687_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayTrackIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                            }

                            Intent playlistLoadIntent = Audio460687_PlaylistManager.createLoadIntent(this, "Audio460687_playlist.json");
                            PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                            autoPlayTrackIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                            PendingIntent autoPlayTrackPendingIntent = PendingIntent.getService(this, requestCode, autoPlayTrackIntent, 0);

                            if (autoPlayTrackPendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent carries the same deferred play
                                // intent and the auto-play flag.
                                if (this.cacheService != null) {
                                    this.cacheService.download(item2.uri, false, true, autoPlayTrackPendingIntent);
                                } else {
                                    final Intent autoCacheAndPlayIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    autoCacheAndPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
                                    autoCacheAndPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    autoCacheAndPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoPlayTrackPendingIntent);
                                    startService(autoCacheAndPlayIntent);
                                }

                                getEventName();
                                getString(R.string.Audio460687_activity_title);
                            } else {
                                Toast.makeText(Audio460687.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Cache (download) track.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // Only downloadable, non-live items are queued, either directly or through
                        // a DOWNLOAD intent with auto-play off.
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(item2.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel Cache
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:{
                    // Audio.
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio460687_activity_title);
                    break;
                }
                case 16: {
                    // Pause the currently playing song.
                    if (audioService != null && playlist != null) {
                        final boolean playerIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isCurrentTrack = playerIsActive && playlist.isCurrentIndex(position);

                        if (playerIsActive && isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop the currently playing song.
                    if (audioService != null && playlist != null) {
                        final boolean playerIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isCurrentTrack = playerIsActive && playlist.isCurrentIndex(position);

                        if (playerIsActive && isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 18: {
                    // Clear bookmark.
                    if (audioService != null && playlist != null) {
                        boolean playerIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playerIsActive && playlist.isCurrentIndex(position);
                        boolean listItemsChanged = false;

                        if (playerIsActive && isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            listItemsChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            listItemsChanged = true;
                        }

                        if (listItemsChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19:
                    // Delete from cache.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            if (cacheService != null) {
                                cacheService.deleteCache(item2.uri);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the superclass; every handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean hasTelephony()
    {
        // A device with no telephony manager is treated as having telephony; only PHONE_TYPE_NONE
        // counts as without.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receives the playlist manager's results; loaded and expanded playlists replace this screen's
     * playlist, a missing save triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or an equivalent of the old one, false when there is no service or it holds
                // another playlist.
                boolean nowPlayingList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    nowPlayingList = false;
                // The saved modes are read before the swap and applied to the new playlist, so a
                // loaded file does not override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio460687_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the adapter is refreshed, so a pending
                    // auto-play sees the reconciled service; the loaded list is then saved back.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // The new list is handed to the service again when it was already playing the
                    // old one; nowPlayingList implies a non-null service.
                    if (nowPlayingList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved playlist, a full expansion is started instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handles an expansion like a load, without saving here, and stops the spinner
                // whether or not a playlist came back.
                boolean nowPlayingList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    nowPlayingList = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio460687_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (nowPlayingList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopProgress();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev717264.app887919.Audio460687.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status must be an exact PlaylistStatus name or valueOf throws; only
                    // ERROR_EXPANDING affects the screen, by stopping the spinner.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus)
                    {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted read-write, as setAsSound requires.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Back from the settings screen: with permission granted and a request pending,
                // the storage step follows; otherwise the pending pair is cleared.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the stored type, which picks the sound kind for the pending row; an
        // empty result array, as after an interrupted request, sets nothing.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, granted or not, so a stale row can't be
        // reused.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }
}
