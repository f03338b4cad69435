/*
 * Runs one audio player screen: a list of tracks with play, pause, seek, previous, next, shuffle
 * and repeat controls, plus per-track context actions. onStart binds an audio playback service and
 * an audio cache service and registers local broadcast receivers; onStop undoes all of these. The
 * screen keeps its own playlist in step with the service's playlist. It gets the playlist either
 * by asking a playlist manager service to load or expand it, with results coming back as
 * broadcasts, or by building it directly from resource arrays. Playback state reaches the screen
 * through broadcasts that drive the seek bar, time labels and title. Side tasks include setting a
 * track as a ringtone, notification or alarm sound after permission checks, sharing, fetching
 * track info into dialogs, and a background task that reconciles cache entries with files on disk.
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
import android.text.format.DateUtils;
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

import com.mivorio.dev717264.app887919.AudioService.PlaybackState;
import com.mivorio.dev717264.app887919.CacheItem.CacheState;
import com.mivorio.dev717264.app887919.Playlist.AdvanceReason;
import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistSource;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one playlist screen. It is also the click listener for the player buttons and the
 * context-menu and item-click listener for the playlist adapter, so nearly every user action
 * enters through a method of this class.
 */
public class Audio460555 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen consults the same gate in shouldShowAds.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    
    /**
     * The three receivers are non-null only between registration in onStart and unregistration in
     * onStop. The null checks there keep a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Every receiver is registered with this LocalBroadcastManager, so only broadcasts sent inside
     * this app's process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Started when the cache service connects and cancelled in onStop. Holds the only reference
     * used to cancel the reconciliation pass.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last primary color passed to applyColors, painted behind the music controls container.
     */
    private int controlsBackgroundColor;
    
    /**
     * Root view of the track info dialog (dialog 2), inflated in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset; it is null until that dialog has
     * been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description scroll view in the track info dialog. It is saved
     * and restored across recreation and reset to 0 each time fresh info is shown, so a new track
     * opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts of the track info dialog sections. setTrackInfo writes
     * them and onSaveInstanceState and onCreate carry them across recreation. An empty or null
     * value hides that section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (dialog 3) shows. It is saved as
     * a parcelable, so after recreation onCreate sees that a fetch was under way. showTrackInfo
     * and a cancel of the progress dialog reset it to null.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch for pendingTrackItem. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and set to null once results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info request came back empty. hasNewHtml compares against
     * it so the same stream is not queried again. It is volatile because a task listener writes it
     * and main-thread code reads it, and volatile makes that write visible across threads.
     */
    volatile String lastBadHtml;

    // The integer index of the current theme, used to show the theme name when sharing
    int themeIndex = -1;

    // Pending permission request information
    private int pendingPermissionType = -1;
    /**
     * The pair is set together by the two ensure methods and reset together to -1.
     * onActivityResult and onRequestPermissionsResult use it to resume the action after the user
     * answers, and it is cleared after any answer, grant or denial.
     */
    private int pendingPermissionTrack = -1;
    
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * True when the track resources need expanding through the playlist manager rather than direct
     * building. It decides whether onRestart reloads and onStop saves, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This screen's playlist, null until built or loaded. When the service already holds an equal
     * playlist, this field is replaced by the service's own instance, so both sides then share one
     * object and its current index.
     */
    private Playlist playlist;
    private PlaylistLoader cacheRecord;

    /**
     * The refresh action item. It is null before the menu is created and whenever the refresh
     * action was removed, and in those cases the spinner methods only record the wish in
     * refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run while no menu item exists yet.
     * onCreateOptionsMenu starts it once the item is found. It is also saved across recreation
     * under the key StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    
    /**
     * True from the moment showTrackInfo shows the info dialog until the user presses OK or
     * cancels it. While true, onCreate loads the playlist with a zero max age and
     * onSaveInstanceState stores the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    
    /**
     * One Toast reused by showToast, so a new message replaces the visible text instead of
     * queueing a second toast behind it.
     */
    private Toast statusToast = null;

    // The color used for the player controls and for active mode indicators
    private int accentColor = -536870913;

    // The dimmed color used for inactive mode indicators
    private int dimColor = -536870913;
    
    // The text shown in the track title view
    String statusText;

    // The audio service and whether it is currently bound
    private AudioService audioService;
    /**
     * serviceBound turns true only in the connection callback. bindRequested turns true as soon as
     * bindService is called, so onStart does not bind again while a connection is pending. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Connection for the playback service. On connect it adopts or hands over the playlist, runs
     * any pending auto-play and refreshes the controls; order matters because auto-play needs the
     * playlist already set in the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceRef. Everything below checks
            // audioService for null before using it, so a cleared reference only skips the work.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            
            // Refresh first so the seek bar, times and buttons reflect the service as found,
            // before any playlist swap or auto-play changes it.
            updateControls();

            // When this playlist is loaded but paused, the blink timer is started, matching what
            // the Paused broadcast does.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }
            
            // The remaining steps need both the playlist and the service; without a playlist they
            // wait for the playlist manager broadcast, which does its own hand-off.
            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                
                // Three cases: the service holds an equal non-empty playlist, so the service's
                // instance is adopted; it holds none or an empty one, so this screen's list is
                // handed over; or it holds a different non-empty list, which is left alone so
                // another screen's playback is not replaced.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Sync with the service playlist
                        playlist = servicePlaylist;
                        // Restart position 0 and auto-play off make a later play command start
                        // from the beginning without the service starting on its own.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update the playlist view adapter
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter is re-pointed at the adopted instance so rows show the
                        // service's current index and order.
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Set our playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                
                // An auto-play track from the launching intent starts only when the service is
                // stopped, or paused on some other playlist. Playback already running, or paused
                // on this same list, is not interrupted. Setting autoPlayTrack to -1 makes the
                // request run at most once.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            // The indicators are redrawn now that getShuffleMode and getRepeatMode can fall back
            // on the bound service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value, so code guarded by
            // audioService != null still reaches the old reference.
            serviceBound = false;
        }
    };

    // The cache service and whether it is currently bound
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Connection for the cache service. On connect it arranges the cache data and then starts the
     * reconciliation task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            
            // The merge runs before the sync task starts, so the task reads the combined cache
            // entries.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460555_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task is not an inner instance bound implicitly to this activity, so its activity
            // field has to be set before execute; doInBackground dereferences it at once.
            cacheTask.activity = Audio460555.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Cleared together with the flag so nothing keeps cache state from a service that is
            // gone.
            cacheRecord = null;
        }
    };
    
    /**
     * Current phase of the blink. Each tick shows the time label when true and hides it when
     * false, then flips the phase, which makes the current time flash while paused.
     */
    private boolean blinkPhase = false;
    /**
     * Ticks the blink Runnable while playback is paused. The Paused broadcast and the connection
     * callbacks start it; restartBlink stops it and forces the label visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkPhase ?  View.VISIBLE : View.INVISIBLE);
                blinkPhase = !blinkPhase;
            }
        }
    });
    
    /**
     * Created with the no-argument constructor during activity construction, so it posts to the
     * main thread's looper. Task callbacks use it to run dialog work on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cached view references. seekBar and trackTitleView are set to null in onStop, and the
     * setters look views up again whenever a reference is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    // The display rotation when the activity was created
    private int displayRotation = -1;

    /**
     * All five flags are true here. Each gates one context or options menu entry and the matching
     * action handler.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    // Index within the playlist of the track to start playing, or -1 for none
    private int autoPlayTrack = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Receives playback service broadcasts: state changes, seek position, now-playing text and
     * errors. All of them are ignored unless the service holds this screen's playlist, so another
     * screen's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            
            // Checked first, before the action is read, so even error text from other playback
            // stays off this title.
            if (!isPlaylistPlaying())
            {
                return;
            }
            
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                
                // stateText must name a PlaybackState constant. Enum valueOf throws for unknown
                // text and for null.
                final PlaybackState state = PlaybackState.valueOf(stateText);

                switch (state)
                {
                    // Preparing resets the progress to 0:00, shows the pause button and stops any
                    // blink, so the controls look active while the track loads.
                    case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            restartBlink();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast after a restart
                        // looks it up again before resetting it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        restartBlink();
                        
                        // Clears the title after a stop unless it already shows the no_track text.
                        // That leaves the no_track text in place rather than blanking it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                        
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        restartBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the time label blinking; the
                        // blink keeps running until restartBlink or onDestroy stops it.
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;
                        
                    default:
                        break;
                }
                
                // After any state change all rows are redrawn, since the adapter's rows can depend
                // on which track is playing.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar's max, which
                    // updateControls sets from the service's duration, and TimeFormatter renders
                    // it for the time label.
                    final int pos = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string. If the service is stopped and the title
                // shows something other than no_track, the new text is replaced by an empty
                // string, so a stopped player leaves the title blank, matching the Stopped case.
                String s = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                
                if (s == null || s.length() == 0)
                {
                    s = getString(R.string.no_track);
                }
                else if (audioService != null
                    && audioService.getState() == PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track)))
                {
                    s = "";
                }
                setTrackTitle(s);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))
            {
                // Error text replaces the title only when present; a null message leaves the title
                // as it was.
                final String msg = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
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

    /**
     * Receives playlist manager results. Loaded and expanded both install the manager's playlist;
     * not loaded starts an expansion; an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed from the old playlist before it is replaced. The service takes the new
                // list only if it has no playlist or was already playing this screen's list, so
                // playback from another screen is left alone.
                final boolean updateService;
                
                if (audioService == null)
                {
                    updateService = false;
                }
                else
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                
                // The modes are read before the swap and copied onto the new playlist, so a loaded
                // list keeps the user's current shuffle and repeat settings instead of whatever
                // was stored with it.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                
                // The manager hands the playlist over through its static getter rather than
                // through the intent. A null result leaves everything unchanged.
                final Playlist p = Audio460555_PlaylistManager.getPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list, now carrying the current modes, is written back
                    // through the manager.
                    savePlaylist();
                    
                    // This can repeat the hand-off that syncWithServicePlaylist just did. It
                    // guarantees the service holds the new instance with start position 0.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    
                    // Same paused-blink rule as in onServiceConnected, applied now that the new
                    // playlist may be the one the service holds.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was usable, so the track resources are expanded from scratch;
                // expandPlaylist also starts the spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Follows the same steps as the loaded case except for the save, because
                // expandPlaylist already asked the manager to save after expanding.
                final boolean updateService;
                
                if (audioService == null)
                {
                    updateService = false;
                }
                else
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                
                final Playlist p = Audio460555_PlaylistManager.getPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // Runs even when the manager returned no playlist, so the spinner never stays on
                // after an expansion ends.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect here, ending the spinner that expandPlaylist
                // started. PlaylistStatus.valueOf throws for text that is not one of its
                // constants.
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    
                    switch (s)
                    {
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
    
    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign the field before calling, so playlist and newPlaylist are the same
        // object in the comparisons below. Without a service playlist, the new list goes straight
        // to the service.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist))
                {
                    // A service playlist that differs and is not the same list belongs to other
                    // playback, so the method returns without handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's current index is trusted only if the item at that index is
                    // still the service's current item. Example: index 4 holding the playing item
                    // gives index 4 in the new list. Index -1 or a mismatch falls back to
                    // searching the new list for the playing item.
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    
                    if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        
                        if (currentTrack != null)
                        {
                            newTrackIndex = newPlaylist.indexOf(currentTrack);

                            // The item search can fail when the reloaded list holds new item
                            // objects, so a second search matches on the uri alone.
                            if (newTrackIndex == -1)
                            {
                                // Try looking up the current track by URL instead
                                newTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            newTrackIndex = -1;
                        }
                    }
                    
                    // An index of -1, or one past the end of the new list, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                // Copies the service's play state so the new list, and saveScrollPosition after
                // it, report what is really happening.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Expands the refresh item's action view while it exists. Without a menu item it only records
     * the wish, and onCreateOptionsMenu calls this method again once the item is found.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }
    
    /**
     * Collapses the action view if present. The flag is always cleared, so a later menu creation
     * does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }
    
    /**
     * Rebuilds every player control from the service. Enabled controls require a bound service
     * holding this playlist; otherwise everything resets to an idle look with the no_track title.
     * It is safe to call before the layout has a seek bar, because it returns early.
     */
    private void updateControls()
    {
        if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) == null)
            return;
            
        if (audioService != null && isPlaylistPlaying())
        {
            seekBar.setEnabled(true);
            
            // Duration and position are read only once the service reports the track prepared;
            // before that the bar sits at 0.
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                
                // The title is taken from the service only when nothing meaningful is shown. Text
                // set by a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null ||  statusText.equals(getString(R.string.no_track)))
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                final int position = audioService.getCurrentPosition();
            
                // A position of -1 means unknown and is shown as 0:00. For example, 75000 is
                // formatted by TimeFormatter and set as progress directly.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            
                int n = audioService.getDuration();
                setTotalTime((n != -1) ?  TimeFormatter.format(n) : "0:00");

                if (audioService.isPlaying())
                {
                    // Starts the one-second refresh loop in progressUpdater, which keeps
                    // re-posting itself for as long as the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
        
            // A new listener replaces the old one on every call. Only user drags act: they seek in
            // the service when this playlist is playing and update the time label either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlaylistPlaying())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });

            // Play versus pause visibility follows the service's live state rather than the last
            // broadcast.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            restartBlink();
            
            // Rows are redrawn so no row keeps the look of a track playing under this screen.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }            
        }
    }
    
    /**
     * Asks the playlist manager service to write this playlist. The playlist is passed through the
     * manager's static setter before startService, because the intent carries only the file name,
     * so the setter must run first.
     */
    private void savePlaylist()
    {
        Intent i = new Intent("com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.action.SAVE", null, Audio460555.this, Audio460555_PlaylistManager.class);
        i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460555_playlist.json");
        Audio460555_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }
    
    /**
     * Stops the blink and forces the time label visible, so a stop or resume never leaves it
     * hidden mid-blink. Nothing happens before the label has been found.
     */
    private void restartBlink()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Moves the seek bar and time label to the service's position, then re-posts itself one second
     * later while the service is still playing. It ends when the service is gone, playback stops,
     * or onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {   
                return;
            }
            
            if (seekBar == null)
            {
                return;
            }
            
            int n = audioService.getCurrentPosition();
            if (n != -1)
            {
                seekBar.setProgress(n);
                setCurrentTime(TimeFormatter.format(n));
            }
            else
            {
                seekBar.setProgress(n);
                setCurrentTime("0:00");
            }
            
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    /**
     * Builds share text for an item. Example: title Song, artist A, year 1999 and no album give
     * Song (A, 1999). A remote item gets a space and its uri appended. With no title the uri alone
     * is used, and a null item gives empty text. The result is always passed through the
     * listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        
        if (item != null)
        {
            String title = item.title;
            
            if (title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                
                // The parentheses are added only when at least one of artist, album or year is
                // present, and within them the parts appear in that fixed order, separated by
                // commas.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title + " (";
                    
                    if (hasArtist)
                    {
                        text += artist;
                        
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    
                    text += ")";
                    title = text;
                }
                
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    final String url = item.uri;
                    text = title + url;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                final String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }
    
    /**
     * Asks the playlist manager to load the saved playlist. A saved copy older than cacheTimeout
     * milliseconds is refused by the manager; onCreate passes 0 while track info is involved, and
     * a day otherwise.
     */
    private void loadPlaylist(long cacheTimeout)
    {
        Intent i = new Intent("com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.action.LOAD", null, Audio460555.this, Audio460555_PlaylistManager.class);
        i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460555_playlist.json");
        i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeout);
        startService(i);
    }
    
    /**
     * Fills the dialog texts from an item and optional stream metadata. Metadata is treated as
     * absent when it is null or is the very object returned by TrackMetadata.empty(). Artist,
     * album and year are always emptied, so those sections stay hidden for a freshly fetched item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            final String nl = System.getProperty("line.separator");
            
            // With a song title the dialog title gets two line breaks and the song title after the
            // item title. Example: Radio One plus Tune gives Radio One, a blank line, then Tune.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata.getSongTitle() : item.title;
            // Five lines of stream server statistics: online or offline, current with unique
            // listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch listeners when info arrives. The task and pending item are cleared
     * first, since the fetch is over. The dialog work is posted to the main-thread handler because
     * the listener may run elsewhere; it removes the progress dialog and then shows the info
     * dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    // A new item starts at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and the service's list, updates the indicator,
     * persists the mode and optionally toasts. Shuffle mode reorders this screen's list
     * immediately.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        
            // The service's list is shuffled only if its order differs from this screen's, so when
            // both already hold the same order it is not shuffled a second time.
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                final boolean serviceNeedsShuffle;

                if (playlist == null)
                    serviceNeedsShuffle = true;
                else
                    serviceNeedsShuffle = !servicePlaylist.hasSameOrder(playlist);
            
                if (serviceNeedsShuffle)
                    servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIcon(shuffleMode);
        
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name under PLAYLIST_MODE; readShuffleMode later parses it
                // with valueOf, so renaming a constant would make old stored values fail to parse.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Tints the shuffle indicator: accent color when shuffling, dim color for sequential. Any
     * other mode is drawn with the dim tint and returns early.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies a repeat mode to the service and this screen's list, redraws the indicator, stores
     * the mode under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Chooses the repeat icon and its tint: the repeat-one icon in accent color for ONE_TRACK, the
     * plain icon in accent for ALL_TRACKS, and dimmed for OFF. Any other value is dimmed and
     * returns early.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            int color;
            
            switch (repeatMode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog without a button goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * Exactly one of play and pause is visible. The playing look is forced off unless this
     * playlist is the one the service holds.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlaylistPlaying();
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            if (isPlaying)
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
     * True for a non-null uri that differs from the last stream with no info. Example: with
     * lastBadHtml u1, u1 gives false, u2 gives true, null gives false.
     */
    private boolean hasNewHtml(String html)
    {
        if (html != null && !html.equals(lastBadHtml))
        {
            return true;
        }
        return false;
    }

    /**
     * Runs a set-as-sound action once external storage write permission is held. type 1, 2 or 3
     * selects ringtone, notification or alarm, and the same number is used as the permission
     * request code, so onRequestPermissionsResult can finish the job. The type and track are
     * remembered first so every path can resume or clear them.
     */
    private void ensureStoragePermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When the system says a rationale should be shown, the user confirms here first.
                // A negative answer or a cancel drops the pending action.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio460555.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
            {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // We already have permission, simply execute the action
            switch (type)
            {
                // Permission already held, so the action runs at once and the pending values are
                // cleared right after.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the user to allow modifying system settings. Confirming opens the system settings page
     * for this package with request code 50, and onActivityResult then continues to the storage
     * permission step. Declining clears the pending action.
     */
    private void ensureWriteSettingsPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Send the user to the settings screen to allow us to write settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }
    
    /**
     * Ignores null or empty messages. Otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }
    
    /**
     * Looks the total time label up lazily on first use and silently skips it if the layout has
     * none.
     */
    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }
    
    /**
     * A customAccentColor of -1 means the accent is taken from the text color of the toolbar
     * theme; if that theme attribute is missing, the previous accent stays. The dim color starts
     * equal to the accent and is replaced by the theme's secondary color derived from it, when a
     * theme is available.
     */
    private void applyThemeColors(int customAccentColor)
    {
        if (customAccentColor == -1)
        {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                customAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                accentColor = customAccentColor;
            }
        }
        else
        {
            accentColor = customAccentColor;
        }
        
        dimColor = accentColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }
        
        // Player buttons, title and times get the accent color. Shuffle and repeat start dimmed
        // here, and their icon updaters retint them by mode.
        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        final TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(accentColor);
        }
        
        final TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(accentColor);
        }
        
        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(accentColor);
        }
    }
    
    /**
     * Checks in order, stopping with a toast at the first failure: storage mounted, playlist
     * present, index valid, not a live stream, and a phone present when a ringtone is wanted. Only
     * then does it ask SetRingtoneService to apply the item, passing the item, the playlist folder
     * and the sound type.
     */
    private void setAsSound(int trackIndex, int type)
    {
        if (!isStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Send a request to the service to set the selected item as the sound
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);

        startService(i);
    }
    
    /**
     * statusText is updated even when no title view exists yet, so instance-state saving and the
     * no_track comparisons still see the latest text.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }
    
    /**
     * Lazy lookup as for the total time label; the blink timer reads this same cached view.
     */
    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than alarm, notification or
     * ringtone throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int stringResId;
        
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return getString(stringResId);
    }

    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Plays one playlist position. The current index is set on this screen's list and the item is
     * fetched through the adapter, so nothing is sent when the adapter or service is missing. The
     * playlist goes to the service before the play command carrying the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(intent);
            // Set to null so the next setTrackTitle looks the view up again.
            trackTitleView = null;
                        
            // When the service is not bound, binding with the same intent makes onServiceConnected
            // refresh the controls later. When it is bound, the refresh happens right away.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }
    
    /**
     * Asks the playlist manager to expand this screen's track resources into a playlist. An empty
     * playlist carrying name, source, modes and owner is given to the manager first through its
     * static setter; the intent then carries only resource array ids and the file name. The
     * spinner runs until an EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460555_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Audio460555/playlist_1";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460555_PlaylistManager.setPlaylist(expander.build());

        i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460555_track_files);
        i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460555_track_titles);
        i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460555_track_descriptions);
        i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460555_track_types);
        i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460555_playlist.json");
        i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        
        startRefreshAnimation();
    }
    
    /**
     * Shows the playlist in the list, creating the adapter on first use and swapping its playlist
     * after that, then restores the saved scroll position. Finally it runs a pending auto-play
     * with the same stopped, or paused on another list, rule as onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460555));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        restoreScrollPosition();
        
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Check whether we are already playing this playlist
                final boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(autoPlayTrack);
                }
                
                autoPlayTrack = -1;
            }
            else
            {
                // Without either kind of auto-play request the method ends here and the pending
                // flag stays as it is.
                if (!autoPlayPending)
                {
                    return;
                }

                // Check whether we are already playing this playlist
                final boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }
    
    /**
     * Modes live in a fixed, named preferences file, apart from the per-activity preferences that
     * hold scroll position.
     */
    private SharedPreferences getAudioPrefs()
    {
        return this.getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The stored mode wins; it defaults to OFF whenever preferences exist. The playlist, then the
     * service, then OFF are used only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = readRepeatMode();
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
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last resort.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = readShuffleMode();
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
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stored names are parsed with valueOf, so a value that is not a constant name throws.
     */
    private RepeatMode readRepeatMode()
    {
        final SharedPreferences prefs = getAudioPrefs();
        return (prefs != null) ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }
    
    private ShuffleMode readShuffleMode()
    {
        final SharedPreferences prefs = getAudioPrefs();
        return (prefs != null) ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }
    
    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition()
    {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final int index = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * Saves the first fully visible row, using 0 when none is fully visible. It also records the
     * playlist's play state and current index, in one synchronous commit.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True when the service holds a playlist equal to this screen's, whatever the actual play
     * state. Most controls treat it as meaning this screen owns playback.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Before Android 6.0 the permission is granted at install time, so the check passes there
     * without asking the system.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * No TelephonyManager is treated as having a phone. Only a reported PHONE_TYPE_NONE blocks the
     * ringtone option.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A primary color of -1 leaves the controls background alone. The accent is passed on, where
     * -1 makes applyThemeColors derive one from the theme.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor)
    {
        if (primaryColor != -1)
        {
            controlsBackgroundColor = primaryColor;

            final LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null)
            {
                container.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position and its group id names
     * the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected decodes the pair. An invalid position or missing playlist gives an
     * empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
            return;
        
        if (!playlist.isValidIndex(position))
        {
            return;
        }
        
        AudioItem item = playlist.getItem(position);
        
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
            
        // Ringtone is offered only on devices with phone service, matching the check in
        // setAsSound.
        if (showRingtoneOption && hasPhoneService())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row that has no adapter position, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        buildEventName();
        getString(R.string.Audio460555_activity_title);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio460555_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }
    
    //--------------------------------------------------------------------------------------------------
    // Android lifecycle-related methods
    //--------------------------------------------------------------------------------------------------
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request code 50 is the write-settings screen opened by ensureWriteSettingsPermission. If
        // the user granted the right, the remembered action continues to the storage permission
        // check; otherwise it is dropped.
        switch (requestCode)
        {
            case 50:
            {
                // Come here when user returns from system screen to enable modify system settings
                
                if (canWriteSettings())
                {
                    // If we already had a pending request, execute it now
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    {
                        ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                
                break;
            }

            default:
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and indicators. Play always hands this screen's playlist to the
     * service, even if the service held another one, and starts the current index, or 0 without a
     * playlist. Pause and stop just forward commands.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        
        int id = v.getId();
        
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);
                
                buildEventName();
                getString(R.string.Audio460555_activity_title);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service only when it holds this playlist. Otherwise they
            // move the selection within this screen's own list and redraw it, without playing
            // anything.
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between sequential and shuffle, each with a confirming toast.
            final ShuffleMode shuffleMode = getShuffleMode();
            String message;
            
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(ShuffleMode.SHUFFLE, message);
            }
            else
            {
                message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(ShuffleMode.SEQUENTIAL, message);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            final RepeatMode repeatMode = getRepeatMode();
            String message;
        
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
            switch (repeatMode)
            {
                // OFF --> ONE_TRACK
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(RepeatMode.ONE_TRACK, message);
                    break;
            
                // ONE_TRACK --> ALL_TRACKS
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(RepeatMode.ALL_TRACKS, message);
                    break;
            
                // ALL_TRACKS --> OFF
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(RepeatMode.OFF, message);
                    break;
            
                default:
                    break;
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids carry the playlist position and group ids carry the action, as set up in
        // onCreateItemContextMenu. An id of -1 is not one of this menu's items.
        int position = item.getItemId();
        
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        
        // Group ids 11 to 19 are handled as well; they download, queue, cancel, play, pause, stop,
        // rewind or delete the cached copy for the row.
        int groupId = item.getGroupId();

        // Track info shows the progress dialog. Its onPrepareDialog starts the fetch for
        // pendingTrackItem, so the item must be set before showDialog.
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem a = playlist.getItem(position);
                if (a != null)
                {
                    pendingTrackItem = a;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                // Ringtone
                if (showRingtoneOption)
                {
                    // Sound actions need two rights in order: modifying system settings, which may
                    // require a trip to the settings screen, and then storage write permission.
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(1, position);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(1, position);
                    }
                }
                break;
                
            case 2:
                // Notification sound
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(2, position);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(2, position);
                    }
                }
                break;
                
            case 3:
                // Alarm sound
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(3, position);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(3, position);
                    }
                }
                break;
                
            case 4:
                // Share selected item
                if (showShareOption)
                {
                    Intent intent = null;
                
                    if (playlist != null)
                    {
                        AudioItem a = playlist.getItem(position);
                        
                        if (a != null)
                        {
                            String text = describeItem(a);
            
                            if (text.length() == 0)
                            {
                                // Falls back to the app name for the current theme when the
                                // description is empty.
                                text = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
                            }
                            
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 11:
            {
                // Download the item, then play it
                if (playlist != null)
                {
                    AudioItem t = playlist.getItem(position);

                    // Only downloadable, non-live items are downloaded. The play command is
                    // prepared now and attached to the download, so playback starts once the file
                    // is cached.
                    if (t != null && t.isDownloadable() && !t.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in extras match an existing one, so
                        // without distinct codes a later download would reuse an earlier play
                        // command.
                        final int playIntentId = IdGenerator.next();
                        final Playlist activePlaylist = playlist;
                        final String trackTitle = t.title;
                        
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, Audio460555.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        
                        if (activePlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", activePlaylist.playlistId);
                        }
                        
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460555_PlaylistManager.getKeyPrefix());
                    
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
                        }

                        // The play intent also carries a PendingIntent that reloads the saved
                        // playlist, so the service can get the list by itself after the download.
                        Intent loadIntent = Audio460555_PlaylistManager.createLoadIntent(Audio460555.this, "Audio460555_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audio460555.this, IdGenerator.next(), loadIntent, 0));
                        
                        // The intent to run once the cache service has downloaded the item
                        PendingIntent playCommand = PendingIntent.getService(Audio460555.this, playIntentId, playIntent, 0);

                        if (playCommand != null)
                        {
                            // A bound cache service is called directly. Otherwise the service is
                            // started with a DOWNLOAD intent carrying the uri, the auto-play flag
                            // and the play command.
                            if (audioCacheService != null)
                            {
                                // Use the local binding to execute the command
                                audioCacheService.download(t.uri, false, true, playCommand);
                            }
                            else
                            {
                                // Start the service with the download command and the intent to run afterwards
                                Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", t.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playCommand);
                                startService(intent);
                            }
                            
                            buildEventName();
                            getString(R.string.Audio460555_activity_title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12:
            {
                // Queue the item for download
                if (playlist != null)
                {
                    AudioItem a = playlist.getItem(position);
                    if (a != null && a.isDownloadable() && !a.type.isLiveStream())
                    {
                        // Queueing goes through the bound service when available and through a
                        // started DOWNLOAD intent without auto-play when not.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", a.uri);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.queueDownload(a.uri);
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancel the download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem a = playlist.getItem(position);
                    if (a != null)
                    {
                        audioCacheService.cancelDownload(a.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                playTrack(position);
                buildEventName();
                getString(R.string.Audio460555_activity_title);
                break;
            }

            case 16:
            {
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; other rows are ignored.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18:
            {
                // Rewind
                if (audioService != null && playlist != null)
                {
                    // Rewind seeks the playing track to 0 when the row is current, and resets the
                    // cached item size to 0 when the cache service is bound. Rows are redrawn only
                    // if something changed.
                    boolean updateList = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }

                        updateList = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        updateList = true;
                    }

                    if (updateList)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
            {
                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem a = playlist.getItem(position);
                    if (a != null)
                    {
                        // Deleting the cached copy goes through the bound service when possible
                        // and otherwise through a started DELETE intent.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", a.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteCache(a.uri);
                        }
                    }
                }
                break;
            }
                
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen in a fixed order: controls inflated, buttons wired, list set up, saved
     * state restored, then the playlist loaded or built. The list must exist before
     * refreshPlaylistView runs, and the controls must exist before applyThemeColors tints them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
 
        setActivityTitle(R.string.Audio460555_activity_title);
        
        // Turn the playlist controls placeholder view into the actual playlist controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than renaming
            // it to the stub's id.
            stub.setInflatedId(View.NO_ID);

            final View inflated = stub.inflate();
            final boolean hide = inflated == null;
            
            if (hide)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // The buttons live in the inflated controls layout, so they can only be found after the
        // stub is inflated.
        if ((playButton = (ImageButton) findViewById(R.id.play)) != null)
        {
            playButton.setOnClickListener(this);
        }
        if ((pauseButton = (ImageButton) findViewById(R.id.pause)) != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if ((ImageButton)findViewById(R.id.prev) != null)
        {
            ((ImageButton)findViewById(R.id.prev)).setOnClickListener(this);
        }
        if ((ImageButton)findViewById(R.id.next) != null)
        {
            ((ImageButton)findViewById(R.id.next)).setOnClickListener(this);
        }
        if ((ImageButton)findViewById(R.id.indicator_shuffle) != null)
        {
            ((ImageButton)findViewById(R.id.indicator_shuffle)).setOnClickListener(this);
        }
        if ((ImageButton)findViewById(R.id.indicator_repeat) != null)
        {
            ((ImageButton)findViewById(R.id.indicator_repeat)).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Default to the current default theme
        if (themeIndex == -1)
            themeIndex = AppTheme.getThemeId(this);
        
        boolean gettingTrackInfo = false;
        
        // Restores the dialog texts, the last stream with no info, the title and the menu flags. A
        // saved pending item means an info fetch was running, which changes the load max age
        // below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        final Intent intent = getIntent();
        // The auto-play track is read only on a fresh start, so recreating the screen, for example
        // after rotation, never restarts a track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        
        // Only load or expand the playlist when the playlist manager is not already doing so
        if (!Audio460555_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460555_track_types, R.array.Audio460555_track_files);
                
            if (playlistExpandable)
            {
                needRefreshAction = true;
                
                // Accept a playlist up to a day old, unless track info is being shown or fetched
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Audio460555/playlist_1";
                PlaylistExpander withResources = expander.addTracks(this, R.array.Audio460555_track_files, R.array.Audio460555_track_titles, R.array.Audio460555_track_descriptions, R.array.Audio460555_track_types);
                withResources.source = PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is busy, so its result arrives by broadcast once onStart registers the
            // receiver. Only the flags are recomputed on a fresh start, and the spinner resumes if
            // an expansion is running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460555_track_types, R.array.Audio460555_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            if (Audio460555_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // By default let the system route volume controls to the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // Called last so the tint reaches the controls inflated above; -1 derives the accent from
        // the theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info is
     * fetched. Their contents and the fetch itself are set up in onPrepareDialog, which runs each
     * time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog out = null;
        
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
                out = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create(); 
                
                break;
            }
            
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                out = progressDialog;
                
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next request builds a fresh one. With no task running, the cancel does
                // nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });                        
                break;
            }
            
            default:
                out = super.onCreateDialog(id);
                break;
        }
        
        return out;
    }

    /**
     * Share is pinned as an always-visible action. The refresh item is kept only when the playlist
     * can be refreshed. If a spin was requested before the menu existed, it starts now that the
     * item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareMenu)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (refreshSpinning)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.createOptionsMenu(inflater, menu);
    }
    
    /**
     * Cancels any info fetch, drops the service reference and stops the blink before the activity
     * goes away.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackItem = null;
        
        audioService = null;
        
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            
            case R.id.refresh:
                {
                    // The scroll position is saved before the refresh so the reloaded list can
                    // return to it.
                    saveScrollPosition();
                    expandPlaylist();
                    buildEventName();
                    getString(R.string.Audio460555_activity_title);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            
            case R.id.share:
                {
                    String text = "";
        
                    // Share text prefers the service's now-playing text, with the uri appended for
                    // remote items. Failing that it uses a description of the current item, and
                    // finally the app name.
                    if (audioService != null && audioService.isPrepared())
                    {
                        final String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, title);
                        }
            
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote())
                        {
                            if (text.length() > 0)
                                text += " ";
                            text += current.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = describeItem(playlist.getCurrentItem());
                    }
            
                    if (text.length() == 0)
                    {
                        text = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
                    }
                    
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(share);
                    handled = true;
                }
                break;
            
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // Both shuffle items report unhandled after applying the mode, so the superclass
                // handler also sees them.
                handled = false;
                break;
            
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
                
            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        // Saved on every pause, so the list returns to the same row after restart or recreation.
        saveScrollPosition();

        retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        // Dialog 2: each section is shown with its text, or hidden with its heading and divider
        // when the text is empty. Dialog 3: starts the right info fetch for pendingTrackItem.
        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Show the track's title
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Show the artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    
                    // Show the album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    
                    // Show the year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    
                    // Show the Shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    
                    // Show the description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null)
                            {
                                // Posted so the scroll runs after the dialog has laid out its
                                // description; an immediate scroll would be cut to the
                                // not-yet-measured height.
                                scrollview.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                
                break;
                
            case 3:
            {
                final AudioItem p = pendingTrackItem;

                // Without a pending item there is nothing to fetch. The dialog is removed in a
                // posted Runnable rather than inside this prepare call.
                if (p == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                // Live streams are queried only if the uri was not the last to return no info;
                // otherwise the dialog opens at once with empty metadata.
                if (p.type.isLiveStream())
                {
                    if (hasNewHtml(p.uri))
                    {
                        pendingTrackItem = p;

                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata)
                            {
                                // An empty result marks this uri as bad, and the dialog is still
                                // shown with whatever came back.
                                if (metadata == null || metadata == TrackMetadata.empty())
                                {
                                    // Don't ask the same stream again for this bad response
                                    lastBadHtml = p.uri;
                                }
                                showTrackInfo(p, metadata);
                            }
                        };

                        StreamInfoTask t = new StreamInfoTask(listener);
                        trackInfoTask = t;
                        t.execute(new String[] { p.uri });
                    }
                    else
                    {
                        showTrackInfo(p, TrackMetadata.empty());
                    }
                    break;
                }

                pendingTrackItem = p;

                final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata)
                    {
                        showTrackInfo(p, metadata);
                    }
                };

                // Assets are read from a file descriptor opened in the app's assets; other items
                // are fetched by uri through RemoteInfoTask.
                if (p.isAsset())
                {
                    final AssetInfoTask t = new AssetInfoTask(listener);
                    trackInfoTask = t;

                    try
                    {
                        // Set up the asset name
                        String name = p.uri;
                        // Asset names are relative to the playlist's folder when one is set. For
                        // example, folder "f" and url "a.mp3" give "f/a.mp3". Before the playlist
                        // has loaded, as after recreation, the folder this screen's playlist uses is
                        // taken.
                        String folder = playlist != null ? playlist.folder : "Audio460555/playlist_1";
                        
                        if (folder != null && !"".equals(folder))
                        {
                            name = folder + "/" + name;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(name);
                        t.execute(new AssetFileDescriptor[] { afd } );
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
                                public void run()
                                {
                                    showTrackInfo(p, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                }
                else
                {
                    RemoteInfoTask t = new RemoteInfoTask(listener);
                    trackInfoTask = t;
                    t.execute(new String[] { p.uri });
                }
                break;
            }
                
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Playlist shuffle mode
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu sm = shuffleMode.getSubMenu();
            if (sm != null)
            {
                ShuffleMode pm = getShuffleMode();
                int id = pm == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem m = sm.findItem(id);
                if (m != null)
                {
                    m.setChecked(true);
                }
            }
        }

        // Repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu sm = repeatModeItem.getSubMenu();
            if (sm != null)
            {
                RepeatMode pm = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (pm)
                {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:    id = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem m = sm.findItem(id);
                if (m != null)
                {
                    m.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type chosen in ensureStoragePermission, 1 ringtone, 2
     * notification, 3 alarm. The action runs only if the first result is a grant. The pending
     * values are cleared after every result, including denial and empty results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * An expandable playlist is refreshed on return: an EXPANDED status starts a new expansion, a
     * SAVED status loads the saved list with a one-day max age. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdManager.refresh();
            
            PlaylistStatus status = Audio460555_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores, under the same keys. The info dialog's scroll offset is
     * read live from its view, and only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
                
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services in one guarded step and registers all three receivers, each only if not
     * registered yet. The final updateControls shows the idle look until the connection callback
     * arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        playerMode = PodcastPreferences.getPlayerType(this);
        
        // Bind to the local service
        if (!serviceBound && !bindRequested)
        {
            // Set before binding so a second onStart during a pending connection does not bind
            // again.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register to receive information from the audio service
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // Register to receive information from the set ringtone service
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // Register for updates from the playlist manager
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460555.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        updateControls();
    }
    
    /**
     * Saves the playlist unless the manager is already saving or expanding. It then cancels the
     * cache task, unbinds both services, unregisters the receivers and drops the cached views,
     * undoing what onStart set up.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // If there is no save in progress, then save the playlist
            if (!Audio460555_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        
        // Stop any running cache task
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Unbind from the local service if it is currently bound so that we don't keep the service alive
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        // Unregister from the audio service
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        // Unregister from the ringtone setter service
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        // Unregister from the playlist manager
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Setting these to null makes later lookups find fresh views and ends the progress loop,
        // which stops when seekBar is null.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Reconciles cache entries for every item of the playlist on a background thread, then redraws
     * the list on the main thread if anything changed. It reads the activity's playlist and
     * services directly through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio460555 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With the playback service the pass also fixes play-state marks. Without it only
                // the download flags are checked against the files.
                final AudioService service = activity.audioService;
                
                if (service != null)
                {
                    final boolean servicePlaylistMatches = activity.playlist.isSamePlaylist(service.getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty()
                    // and the marking step for the current item is skipped, since
                    // servicePlaylistMatches is false.
                    final AudioItem currentItem = servicePlaylistMatches ? service.getCurrentItem() : AudioItem.empty();
                    final int n = activity.playlist.size();

                    // Stops early when cancelled, for example by onStop, checking before each
                    // item.
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        
                        final String key = item.uri;
                        final boolean isCurrentItem = item.isSameAs(currentItem);
                        
                        if (activity.audioCacheService.hasCacheItem(key))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                            // If the item was marked downloaded but its file does not exist, mark it as not downloaded
                            if (cacheItem.downloaded)
                            {
                                // A file counts only if caching is enabled and the named file
                                // exists under the cache path. With caching off, every downloaded
                                // flag is cleared.
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null && 
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemDownloaded(key, false);
                                    changed = true;
                                }
                            }
                            // If the item is in the downloaded state without the downloaded flag, set the flag or reset the state
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null && 
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (fileExists)
                                {
                                    activity.audioCacheService.setItemDownloaded(key, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheState.NONE);
                                }
                                changed = true;
                            }
                            
                            CacheState s = cacheItem.state;
                            // With auto-download on, queued entries are queued again, but only for
                            // downloadable items that are not live streams.
                            if (autoDownloadEnabled && s == CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if (s == CacheState.PLAYING || s == CacheState.STREAMING)
                            {
                                // An item marked as playing that is not the service's current item is stopped
                                if (!servicePlaylistMatches || !isCurrentItem)
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Mark the service's current item as streaming, playing or paused
                        if (servicePlaylistMatches && isCurrentItem)
                        {
                            if (service.isPlaying())
                            {
                                if (service.isStreaming())
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (service.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service, only the download flags are reconciled with
                    // the files on disk.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        
                        String key = item.uri;
                        if (activity.audioCacheService.hasCacheItem(key))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
        
                            // If the item was marked downloaded but its file does not exist, mark it as not downloaded
                            if (cacheItem.downloaded)
                            {
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null && 
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemDownloaded(key, false);
                                    changed = true;
                                }
                            }
                            // If the item is in the downloaded state without the downloaded flag, set the flag or reset the state
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null && 
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (fileExists)
                                {
                                    activity.audioCacheService.setItemDownloaded(key, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
            }
            
            // Autoboxed to Boolean for onPostExecute, which unboxes it.
            return changed;
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final void onPostExecute(Object changed0)
        {
            Boolean changed = (Boolean)changed0;
            // Runs on the main thread. Nothing is redrawn after a cancel, or when no entry
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
