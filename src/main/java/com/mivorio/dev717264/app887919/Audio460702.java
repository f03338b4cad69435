/*
 * Runs an audio player screen that shows a playlist in a RecyclerView, sends playback commands to
 * a bound AudioService and mirrors its state in a control bar with seek bar, times, title and
 * play, pause, shuffle and repeat buttons. The playlist is either built directly from resource
 * arrays in onCreate or loaded or expanded by Audio460702_PlaylistManager, which answers with
 * local broadcasts that install it, sync it into the service and refresh the list. onStart binds
 * the audio and cache services and registers three local receivers, and onStop undoes all of that,
 * so service and view fields are valid only between those two calls. Shuffle and repeat choices
 * persist in a named preferences file, and list position in the activity's own preferences.
 * Context menu rows lead to track info dialogs filled by async metadata tasks, to a two-step
 * permission flow for setting ringtones, and to cache download commands.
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
 * Acts as click listener for the control bar buttons and as the playlist adapter's row-click and
 * context-menu callback, so one instance handles every user action on the screen.
 */
public class Audio460702 extends MivorioActivity
    implements View.OnClickListener,
                PlaylistAdapter.ContextMenuListener,
                PlaylistAdapter.ItemClickListener {
    
    /**
     * Static, so one instance serves every activity instance; shouldShowAds asks it with the key
     * "none".
     */
    private static AdGate adHelper  = new AdGate();
    private static boolean firstRun = true;
    
    /**
     * Inflated once in onCreateDialog for the track info dialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view offset, so it must be the view of the dialog
     * currently shown.
     */
    private View trackInfoView;
    /**
     * The metadata lookup now running, if any; cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The trackInfo strings are the contents of the track info dialog; a null or empty value hides
     * that section's heading, line and text. They go into the instance bundle so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Scroll offset of the description's ScrollView, captured in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog; reset to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Multi-line stream status block built in showTrackInfo from stream metadata; set to empty for
     * files and assets so that section stays hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * A live stream whose uri equals this value skips the metadata fetch and shows empty metadata.
     * In this class it is only read and carried through the instance bundle; volatile makes a
     * write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    
    /**
     * -1 means not yet resolved; onCreate fills it from AppTheme.getThemeId, and the share code
     * passes it to AppTheme.getAppName for fallback text.
     */
    int themeIndex = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be replaced or blanked,
     * and it is saved in the bundle.
     */
    private String statusText;
    private int backgroundColor;
    /**
     * Tint for play, pause, prev and next, for title and time text, and for an active shuffle or
     * repeat indicator; applyThemeColors overwrites it with the colour passed in or the toolbar
     * theme's text colour.
     */
    private int iconColor = (0xffffffff & ~(1 << 29));
    
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors sets it to a secondary
     * colour derived from iconColor, or to iconColor itself when the toolbar theme attribute is
     * absent.
     */
    private int indicatorColor = (0xffffffff & ~(1 << 29));
    /**
     * True when the resource arrays must be expanded by the playlist manager instead of being
     * built in place; then onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;  
    /**
     * When set, track 0 starts once both the playlist and the service are ready;
     * onServiceConnected and refreshList clear it after acting, and onCreate resets it to false.
     */
    private boolean pendingAutoPlay;   
    
    private boolean retainingConfig;
    
    /**
     * Refresh item whose action view is expanded as a busy indicator; null until
     * onCreateOptionsMenu runs or when the menu drops the item.
     */
    private MenuItem refreshMenuItem;   
    /**
     * Records that the refresh animation was asked for before the menu existed;
     * onCreateOptionsMenu replays startRefreshAnimation when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and carried through the instance bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onCreate uses it to pick a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;    
    
    /**
     * The playlist this screen shows and edits. After onServiceConnected or a manager broadcast it
     * may be the very object the service holds, so changes to its current index or modes can reach
     * playback directly.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects; not otherwise set in this class.
     */
    private PlaylistLoader pendingTask;
    
    /**
     * Together with pendingTrackIndex, remembers which sound type (group id 1 to 3) and which row
     * wait on a permission grant; -1 means nothing is pending. Every finished or refused flow
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a null field means not registered, which keeps onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * serviceBound is set by the connection callback, while bindRequested is set as soon as
     * bindService is called; onStart tests both so a bind still pending is not requested again,
     * and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;    
    /**
     * These switches gate the matching context and options menu entries and their handlers; all
     * start enabled and nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes; list position
     * lives instead in the activity's own getPreferences file.
     */
    private static final String PREFS_KEY =
        "com.mivorio.dev717264.app887919.AudioActivity";
    
    /**
     * Both mode keys store an enum constant name, read back with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    protected LinearLayoutManager layoutManager;

    /**
     * Keys for the activity-private preferences written by saveListPosition; only the list index
     * is read back, by restoreListPosition, with 0 when absent.
     */
    private static final int     DEFAULT_LIST_INDEX       = 0;
    private static final String  LIST_INDEX_KEY           = "listIndex";
    private static final String  PLAYER_STATE_KEY         = "playerState";
    private static final String  CURRENT_TRACK_KEY        = "currentTrack";
    
    /**
     * 86 400 000 ms is 24 hours (86 400 000 / 1000 / 3600); passed as the playlist max age when
     * loading on create or restart.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    
    protected RecyclerView recyclerView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Visibility the blink runnable applies next; flipped on each run.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread; task callbacks use
     * it to run dialog and view work there.
     */
    private final Handler handler = new Handler();
    
    /**
     * Item whose info is being fetched; set by the context menu before the progress dialog shows
     * and read in onPrepareDialog. It is saved as a parcelable so a fetch in progress is restarted
     * after recreation.
     */
    AudioItem pendingTrackInfoItem;
    
    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Request code for the system write-settings screen; kept apart from 1 to 3, which serve as
     * runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private int lastRotation = -1;
    /**
     * Row to play taken from the launching intent's AutoPlayTrack extra; -1 means none. It is
     * consumed once by onServiceConnected or refreshList, whichever first sees both playlist and
     * service.
     */
    private int autoPlayTrack = -1;
    
    // Context menu groups; the first three are also used as permission request codes.
    private static final int MENU_GROUP_CONTEXT_RINGTONE = 1;
    private static final int MENU_GROUP_CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_CONTEXT_ALARM_SOUND = 3;
    /**
     * Every context menu item uses the row index as its item id and one of these groups as its
     * action, so onContextItemSelected switches on the group.
     */
    private static final int MENU_GROUP_CONTEXT_SHARE = 4;
    private static final int MENU_GROUP_CONTEXT_TRACK_INFO = 6;
    
    /**
     * Set by the connection callback and cleared only in onDestroy; a disconnect leaves the old
     * reference, so callers test it for null but not for liveness.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder b) {
            // The binder carries a reference to the service; the result may be null, which is why
            // the following steps check audioService before use.
            audioService = (AudioService) ((ServiceBinder) b).serviceRef.get();
            
            serviceBound = true;
            
            // Draw the controls from the service's current state before any playlist exchange, so
            // a service already playing shows its position at once.
            updatePlaybackUi();
            
            // A service paused on this playlist gets the flashing time display, matching what the
            // Paused broadcast would have set.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            
            // Playlist exchange: if the service already holds a non-empty copy of this playlist,
            // the activity adopts the service's object so its current index and order win. If the
            // service holds nothing or an empty list, this playlist is handed over with autoplay
            // off. A non-empty different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter must be pointed at the adopted object or rows would render
                        // the old instance.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                
                // Auto play starts only when the service is stopped, or paused on another
                // playlist; for example autoPlayTrack 2 while the service already plays this list
                // is dropped and reset to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            
            // Indicators come from the getters, which prefer the saved preferences over the
            // playlist's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its stale reference until onDestroy.
            serviceBound = false;
        }
    };
    
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    
    /**
     * Once the cache service connects, it is pointed at the shared cache file, the old
     * per-activity cache file is merged in, and a CacheSyncTask reconciles the playlist's cache
     * records in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder b) {
            cacheService = (AudioCacheService) ((ServiceBinder) b).serviceRef.get();
            cacheBound = true;
            
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460702_cache.dat");
            // The task reads activity.cacheService, so it is created only after the reference
            // above is set.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460702.this;
            cacheTask.execute();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };
    
    /**
     * The runnable flips the current time view between visible and hidden each time BlinkTimer
     * runs it, which flashes the time while playback is paused; resetTimeBlink stops it and leaves
     * the view visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ?
                    View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    
    /**
     * Position poller: each run copies the service position to the seek bar and time text, then
     * reposts itself one second later while the service is playing. It ends when playback stops,
     * or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            
            if (seekBar == null) {
                return;
            }
            
            int position = audioService.getCurrentPosition();
            // -1 means the service has no position; the time text then reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    /**
     * With a refresh item present the action view is expanded now; otherwise the request is
     * recorded so onCreateOptionsMenu can start it once the item exists.
     */
    private void startRefreshAnimation() {
        boolean willBeReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            willBeReady = false;
        }
        startProgressWhenReady = willBeReady;
    }
    
    /**
     * Also clears the deferred request so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Re-finds the seek bar each call because onStop nulls it. When no service is bound or the
     * service plays another playlist, every control resets to the idle state and the method
     * returns early. Otherwise it copies duration, position, title and play state from the
     * service, installs the seek listener and starts polling if playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            // Rows are redrawn so no row keeps a playing mark once this playlist is idle.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        
        seekBar.setEnabled(true);
        // Duration and position are read only after the service reports prepared; before that the
        // bar stays enabled at 0.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when no view is cached, no text is set, or it still reads
            // no_track. playTrack nulls trackTitleView to force this refresh, while an error
            // message set by a broadcast otherwise survives.
            if (trackTitleView == null ||
                statusText == null ||
                statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        
        // Only drags by the user act: they seek the service when it plays this playlist, and the
        // time text follows the thumb even when they do not.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        updatePlayPauseButtons(audioService.isPlaying());
    }
    
    /**
     * The playlist is published through the manager's static setter before the SAVE intent starts,
     * because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev717264.app887919.Audio460702.PlaylistManager.action.SAVE",
            null, this, Audio460702_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
            "Audio460702_playlist.json");
        Audio460702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Needed whenever playback leaves the paused state; without it a blink could stop with the
     * time view hidden.
     */
    private void resetTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Builds share text from item fields: the title, then a parenthesised list of the non-empty
     * artist, album and year, then the uri for remote items. For title "Song", artist "A", no
     * album and year "1999" the middle becomes "Song (A, 1999)". With no title the uri alone is
     * used, and a null item yields an empty string; the result is always wrapped in the
     * listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        
        if (item != null && item.title != null &&
                item.title.length() > 0) {
            s = item.title;
            
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            
            if (hasArtist || hasAlbum || hasYear) {
                s += " (";
                if (hasArtist) {
                    s += artist;
                    if (hasAlbum) {
                        s += ", " + album;
                    }
                    if (hasYear) {
                        s += ", " + year;
                    }
                } else if (hasAlbum) {
                    s += album;
                    if (hasYear) {
                        s += ", " + year;
                    }
                } else if (hasYear) {
                    s += year;
                }
                s += ")";
            }
            
            // Remote items also get their uri so the recipient can open the stream; local items do
            // not.
            if (item.isRemote()) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += item.uri;
            }
        } else if (item != null && item.uri != null &&
                item.uri.length() > 0) {
            s = item.uri;
        }
        
        return getString(R.string.listening_to, s);
    }
    
    /**
     * Asks the manager to load the saved JSON playlist subject to the given max age. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
            "com.mivorio.dev717264.app887919.Audio460702.PlaylistManager.action.LOAD",
            null, this, Audio460702_PlaylistManager.class);
        
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
            "Audio460702_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
        
        startService(intent);
    }
    
    /**
     * Called from a metadata task's listener, so task fields are cleared at once and all dialog
     * and field work is posted to the main-thread handler. The progress dialog is removed before
     * the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    String shoutcast = "";
                    // TrackMetadata.empty() is compared by identity, as a sentinel meaning no
                    // metadata.
                    if (info != null && info != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // With a stream song title the dialog title becomes the item title, a
                        // blank line, then the song title; without one it is the item title alone.
                        trackInfoTitle = (info.getSongTitle().length() > 0 ?
                                item.title + lineSep + lineSep +
                                info.getSongTitle() :
                                item.title);
                        // One line each for online status (any non-zero status counts as online),
                        // current and unique listeners, peak listeners, max listeners and bitrate,
                        // joined with the platform line separator.
                        shoutcast =
                            getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                        lineSep +
                        getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) +
                        lineSep +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                        lineSep +
                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                        lineSep +
                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams carry no tag data, so these are blanked and their sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Shuffle on shows the icon in the active tint; sequential and any other mode reload the icon
     * and use the dimmer indicator tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * turning shuffle on. If both are the same object, hasSameOrder holds after the first shuffle,
     * so the list is not shuffled twice. The mode is then stored with commit, which writes before
     * returning, and the optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * Off shows the repeat icon dimmed, one track shows the repeat-one icon active, and all tracks
     * shows the repeat icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    // The later call with SRC_IN replaces this filter, so the visible tint is
                    // iconColor.
                    indicator.setColorFilter(
                        ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * The service is told first so the track playing now follows the new mode, then the local
     * playlist and the stored preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling by
     * back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);
        
        builder
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }
    
    /**
     * Exactly one of play and pause is visible: pause only while the service plays and is on this
     * playlist, otherwise play. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingCurrentPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * False when the cache service is unbound or the path is null or empty; otherwise checks the
     * service's item path on disk. CacheSyncTask calls it on its background thread.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 &&
            new File(cacheService.getItemPath(path)).exists();
    }
    
    /**
     * True for any non-null uri other than the one stored in lastBadHtml.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    
    /**
     * Second step of the ringtone flow, after write-settings access. The request is remembered
     * first, then storage write permission is checked. When missing, either a rationale dialog
     * whose OK asks for it or a direct request is made, with the group id as request code, and the
     * method returns; onRequestPermissionsResult finishes the job. When granted, the sound is set
     * now and the pending fields are reset.
     */
    private void setAudioWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener runs later, so it reads the stored
                                        // pendingRequestCode rather than the parameter.
                                        ActivityCompat.requestPermissions(
                                            Audio460702.this,
                                            new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        
        // Only the three sound groups act; any other code just clears the pending fields.
        switch (requestCode) {
            case MENU_GROUP_CONTEXT_RINGTONE:
                setRingtoneOrSound(trackIndex,
                    RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_CONTEXT_NOTIFICATION_SOUND:
                setRingtoneOrSound(trackIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_CONTEXT_ALARM_SOUND:
                setRingtoneOrSound(trackIndex,
                    RingtoneManager.TYPE_ALARM);
                break;
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service list
     * does not match and is a different playlist, nothing changes. If it is the same playlist, the
     * service's current item is located in the new list, by item and then by uri, and made
     * current; for example an item at index 4 in the old list found at index 2 makes 2 current.
     * Both callers assign playlist before calling, so matches compares against the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist(); 
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when its item equals the
                    // service's current item; otherwise the current item is searched for directly.
                    if (index == -1 || !AudioItem.areSame(
                            audioPlaylist.getItem(index), 
                            audioService.getCurrentItem())) {
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            index = newPlaylist.indexOf(serviceCurrent);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(
                                    serviceCurrent.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                
                // The new list takes the service's playback state so saved state and row display
                // agree with what is playing.
                newPlaylist.playerState = audioService.getState();
            }                
            // Also reached when the service holds no playlist, which simply installs the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * One Toast is reused so rapid toggles replace its text instead of queueing separate toasts.
     */
    private void showToast(String s) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(s);
            toast.show();
        }
    }
    
    /**
     * First step of the ringtone flow on API 23 and later. After the user agrees, the system
     * screen for modifying system settings opens for this package; onActivityResult with
     * REQUEST_WRITE_SETTINGS then continues from the stored pending values. Refusal or cancel
     * clears them.
     */
    private void requestWriteSettingsPermission(int requestCode,
            int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(
                                Uri.parse("package:com.mivorio.dev717264.app887919"));
                            startActivityForResult(intent,
                                REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
    
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }
    
    /**
     * Below API 23 no runtime grant exists for system settings, so access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }
    
    /**
     * A missing telephony service counts as available; only a device reporting PHONE_TYPE_NONE is
     * treated as phoneless.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tel = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
        return tel == null ||
            tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state != null && Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * An icon value of -1 means derive iconColor from the toolbar theme's text colour; if that
     * theme attribute is missing, iconColor keeps its current value. indicatorColor is then
     * derived from iconColor, and every control in the bar is tinted, indicators with the dimmer
     * colour.
     */
    private void applyThemeColors(int icon) {
        if (icon == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
            if (themeId != 0) {
                icon = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, themeId));
                iconColor = icon;
            }
        } else {
            iconColor = icon;
        }
        indicatorColor = iconColor;
        int indicatorId = ThemeUtils.getAttrResourceId(this,
            R.attr.toolbar_theme);
        if (indicatorId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, indicatorId),
                iconColor);
        }
        
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(iconColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(iconColor);
        }
        
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(iconColor);
        }
    }
    
    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and for ringtones a phone exists. Each failure shows a long toast;
     * success starts SetRingtoneService with the item, the playlist folder and the sound type. A
     * phoneless tablet can still set notification and alarm sounds.
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem track = null;
                
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (isPhoneAvailable() ||
                        type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, 
                            SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM",
                            track);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show(); 
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
    }
    
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }
    
    /**
     * Marks the row current locally, then, only if the adapter has an item at that row and a
     * service reference exists, hands the playlist to the service and starts its play action with
     * the row index. trackTitleView is nulled so the next updatePlaybackUi rewrites the title. If
     * the service has disconnected, the same intent is used to bind again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem contextTrack =
            adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (contextTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);        
            startService(audioIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    
    /**
     * statusText is recorded even when the view cannot be found, so later comparisons and the
     * saved bundle still see the text.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }
    
    /**
     * Only the three RingtoneManager types are accepted; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String s;
        
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + String.valueOf(type));
        }
        
        return s;
    }    
    
    /**
     * Lower-cases with the default locale and appends "_event".
     */
    private static String getEventName() {
        return "Audio"
            .toLowerCase() + "_event";
    }
    
    /**
     * Publishes a playlist shell that has name, modes and owner but no tracks, then sends the
     * manager the resource array ids to build tracks from, with saving after expansion requested.
     * The refresh animation runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev717264.app887919.Audio460702.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio460702_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.name = "Audio460702/playlist_140";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460702_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio460702_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio460702_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio460702_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio460702_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
            "Audio460702_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then restores the
     * saved scroll position. If the service is bound, it applies the same auto-play rule as
     * onServiceConnected: play only when the service is stopped, or paused on a different
     * playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio460702));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing to play; pendingAutoPlay is already false here.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }
    
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    }
    
    /**
     * getSavedRepeatMode returns OFF when no key is stored and null only when no preferences
     * object exists, so the stored choice wins over the playlist's and the service's own modes in
     * practice.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(
            prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }
    
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(
            prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
    
    /**
     * Reads the activity's own preferences file, not PREFS_KEY; 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, DEFAULT_LIST_INDEX);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Called from onPause and before a manual refresh, so the list can return to the same row.
     * Player state and current index are stored only when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, as with an empty list, 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True only when both the service and a local playlist exist and the service's playlist counts
     * as the same playlist; most playback UI updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Registered in onStart for the ringtone service's result and error actions.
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Every broadcast is ignored unless the service plays this playlist. State changes drive
     * buttons, blink and seek bar; position changes move the seek bar; now-playing text sets the
     * title; errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows pause, with position reset to 0, before audio
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time and blanks the title, unless the title reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh reads duration and starts the position poller.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused flashes the current time instead of resetting it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                
                // Rows redraw after any state change so the row marks follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra(
                        "com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                    "com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text arriving while the service is stopped and the
                // title shows something other than no_track becomes blank, matching the Stopped
                // handling.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                    "com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * LOADED and EXPANDED install the manager's playlist with the current modes, sync it into the
     * service and refresh list and indicators; LOADED also saves and redraws playback. NOT_LOADED
     * falls back to expanding from resources. EXPANDED and an ERROR with status ERROR_EXPANDING
     * stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service was on the
                // old list or on none.
                boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                    
                // Modes are read first and written onto the new list, so the stored preferences
                // override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist newPlaylist = Audio460702_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // A service that was on the old list, or on none, is pointed at the new
                    // object.
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Playback UI is redrawn against the new list, and a paused service gets the
                    // flashing time again.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                    
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist newPlaylist = Audio460702_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // Runs whether or not the manager had a playlist, so the spinner never stays on
                // after expansion ends.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev717264.app887919.Audio460702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460702.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra(
                    "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    /**
     * -1 for background keeps the current bar colour; the icon value goes to applyThemeColors,
     * where -1 means derive it from the theme.
     */
    @Override
    protected final void applyColors(int background, int icon) {
        if (background != -1) {
            backgroundColor = background;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(icon);
    }

    /**
     * Builds the per-row menu with the row index as item id and the action as group. An invalid
     * index or missing playlist shows nothing; track info is offered only for a real item.
     * Ringtone needs a phone, and the other entries follow their enable flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int contextIndex) {
        if (playlist == null || !playlist.isValidIndex(contextIndex)) {
            return;
        }
        
        AudioItem contextTrack = playlist.getItem(contextIndex);
        if (contextTrack != null) {
            menu.setHeaderTitle(contextTrack.title);
            menu.add(MENU_GROUP_CONTEXT_TRACK_INFO,
                contextIndex, 0,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        if (ringtoneMenuEnabled && isPhoneAvailable()) {
            menu.add(MENU_GROUP_CONTEXT_RINGTONE, contextIndex,
                0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_CONTEXT_NOTIFICATION_SOUND,
                contextIndex, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_CONTEXT_ALARM_SOUND,
                contextIndex, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextEnabled) {
            menu.add(MENU_GROUP_CONTEXT_SHARE,
                contextIndex, 0,
                R.string.audio_context_menu_share);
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
     * Negative indices come from rows without a position and are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        
        playTrack(index);
        getEventName();
        getString(R.string.Audio460702_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460702_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }
    
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Return from the write-settings screen: with access granted and an action pending, the flow
     * moves on to the storage permission step; without access the pending action is dropped. Other
     * request codes pass straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                    pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
     * Play sends the local current index, or 0 without a playlist, after handing the playlist to
     * the service. Pause and stop forward to the service. Prev and next go to the service when it
     * plays this playlist, otherwise they only move the local cursor and redraw rows. Shuffle
     * toggles, and repeat cycles off, one track, all tracks, off.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        
        int id = v.getId();
        
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                // The play action carries the row index explicitly, so the service starts from the
                // row the list shows as current.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio460702_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else  {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else  {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
     * The item id carries the row index; -1 marks an item not built by this activity and goes to
     * the superclass. The track info group returns early because it needs no permission or
     * service, and groups with no matching case fall to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        
        int group = item.getGroupId();
        
        // Only the item is stored here; showing the progress dialog makes onPrepareDialog start
        // the matching fetch.
        if (group == MENU_GROUP_CONTEXT_TRACK_INFO) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    pendingTrackInfoItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }               
            }
            return true;
        }
        
        // Each sound group runs the two-step permission flow: write-settings access first, then
        // storage access inside setAudioWithPermission.
        switch (group) {
            case MENU_GROUP_CONTEXT_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(group, trackIndex);
                    } else {
                        requestWriteSettingsPermission(group, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_CONTEXT_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(group, trackIndex);
                    } else {
                        requestWriteSettingsPermission(group, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_CONTEXT_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(group, trackIndex);
                    } else {
                        requestWriteSettingsPermission(group, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_CONTEXT_SHARE:
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String text = describeTrack(track);
                            // Falls back to the app name when the description comes out empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    AppTheme.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);  
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show(); 
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play: a PLAY intent carrying index, playlist id, manager prefix, title
            // and a PendingIntent that reloads the saved playlist is wrapped as a PendingIntent
            // for the cache service to fire when the download ends. Each PendingIntent gets a new
            // IdGenerator request code, since a matching request code and intent would reuse an
            // existing PendingIntent. Without a bound cache service the request goes out as a
            // DOWNLOAD intent.
            case 11: // download, then play when finished
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() &&
                            !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String title = track.title;           
                        
                        Intent intent = new Intent(
                            "com.mivorio.dev717264.app887919.audio.action.PLAY", null,
                            this, AudioService.class);
                        
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                            trackIndex);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        
                        if (playlistCopy != null) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
                                playlistCopy.id);
                        }
                        
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio460702_PlaylistManager.getActionPrefix());
                        
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        
                        Intent loadIntent = Audio460702_PlaylistManager.createLoadIntent(
                                this, "Audio460702_playlist.json");
                        
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        
                        PendingIntent autoPlayIntent = PendingIntent.getService(
                            this, requestCode, intent, 0);
                        
                        // A null PendingIntent aborts with a toast before any download starts.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            break;
                        }
                        
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, true,
                                autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                "com.mivorio.dev717264.app887919.extra.FROM_URI",
                                    track.uri);
                            downloadIntent.putExtra(
                                "com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                            downloadIntent.putExtra(
                                "com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getString(R.string.Audio460702_activity_title);
                    }
                }
                break;
            // Queue a download without auto play; direct to the bound cache service, otherwise
            // through a DOWNLOAD intent.
            case 12: // download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() &&
                            !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent =
                                new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                "com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra(
                                "com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(track.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the item is ignored.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem cancelTrack = playlist.getItem(trackIndex);
                    if (cancelTrack != null) {
                        cacheService.cancelDownload(cancelTrack.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio460702_activity_title);
                break;
            // Pause and stop act only when the row is the service's current track on this
            // playlist, so other rows cannot interrupt playback.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean isContextTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                    if (isContextTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean isContextTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                    if (isContextTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    }
                }
                break;
            // Rewinds the row's track when it is playing and resets its cached size to 0 in the
            // cache service; for other rows only the size reset applies. Rows redraw when anything
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isContextTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                    boolean needUiUpdate = false;
                    if (isContextTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(
                                playlist.getUri(trackIndex), 0);
                        }
                        needUiUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(
                            playlist.getUri(trackIndex), 0);
                        needUiUpdate = true;
                    }
                    if (needUiUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete the cached file, directly through the bound service or through a DELETE
            // intent.
            case 19: // delete download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent deleteIntent =
                                new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                "com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(track.uri);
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
     * Inflates the control bar, wires listeners and the list, then restores dialog and title state
     * from the bundle. Auto play is read from the launch intent only on a fresh start. The
     * playlist comes from the manager when it is busy or the arrays are expandable, otherwise it
     * is built in place from resource arrays. Volume keys, ads, rotation and theme colours are set
     * last.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setActivityTitle(R.string.Audio460702_activity_title);
        
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id set in the inflated layout, which applyColors later looks up.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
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
        ImageButton prev =
            (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next =
            (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        
        // The layout must contain the recycler; later calls use recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeIndex == -1) {
            themeIndex = AppTheme.getThemeId(this);
        }
        
        boolean showingInfo = false;
        
        if (icicle != null) {
            showingInfo = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as showing info, so the playlist load below uses
            // a max age of 0.
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                icicle.getBoolean("NeedRefreshAction");
            playlistExpandable =
                icicle.getBoolean("PlaylistIsExpandable");
        }
        
        Intent startingIntent = getIntent();
        // Read only on a fresh start so recreation after rotation does not replay the auto play.
        if (startingIntent != null && icicle == null) {
            autoPlayTrack =
                startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra(
                "fromNotification", false);
        }
        pendingAutoPlay = false;
        
        // A manager already loading or expanding is left alone; its broadcast will install the
        // playlist.
        if (!Audio460702_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio460702_track_types, 
                    R.array.Audio460702_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally saved playlists up to 24 hours old are accepted; while track info was
                // on screen, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !showingInfo ?
                    PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Non-expandable arrays are turned into a playlist right here with the stored
                // modes, and the list shows it immediately.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.name = "Audio460702/playlist_140";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, 
                    R.array.Audio460702_track_files, 
                    R.array.Audio460702_track_titles, 
                    R.array.Audio460702_track_descriptions, 
                    R.array.Audio460702_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // A recreated activity keeps the flags from its bundle; a fresh one recomputes them.
            if (icicle == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio460702_track_types, 
                        R.array.Audio460702_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the spinner for an expansion begun before recreation; the menu replays it
            // if it does not exist yet.
            if (Audio460702_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadBanner(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 asks applyThemeColors to take colours from the toolbar theme.
        applyThemeColors(-1);
    }
    
    /**
     * Creates the two managed dialogs. The progress dialog's cancel stops the running task. The
     * info dialog inflates a fresh layout, stored in trackInfoView, and both its buttons clear
     * showingTrackInfo. Callers use removeDialog so the next showDialog builds a new instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(
                    getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                
                return dialog;
            }
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info,
                    null);
                
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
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
        }
        return super.onCreateDialog(id);
    }

    
    /**
     * The share item is forced into the action bar or removed by its flag. The refresh item is
     * kept only when needRefreshAction is set, and an animation requested before the menu existed
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.createOptionsMenu(inflater, menu);
    }
    
    /**
     * Cancels any metadata fetch and stops blinking so no callback touches a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }
    
    /**
     * Shuffle items update the mode and still fall through to the superclass. Repeat items return
     * true only when a playlist exists; without one nothing changes. Refresh saves the list
     * position, then re-expands from resources.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460702_activity_title);
                return true;
            // Share text prefers the service: its now-playing text unless empty or no_track, plus
            // the uri for remote items. Without a prepared service it describes the local current
            // item, and with nothing to describe it names the app.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackInfo.uri;
                    }
                } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        AppTheme.getAppName(this, themeIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                return true;
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // Reset on every pause; set again only when a configuration change retains state.
        retainingConfig = false;
    }

    /**
     * The info dialog is filled from the trackInfo fields, each section's heading, divider and
     * text hidden together when empty. The progress dialog starts the fetch for
     * pendingTrackInfoItem: streams use StreamInfoTask, assets open a descriptor for
     * AssetInfoTask, and other items use RemoteInfoTask. With no item the progress dialog is
     * removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleTextView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackTitleTextView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : 
                        getString(R.string.track_has_no_title);
                    trackTitleTextView.setText(title);
                }
                
                View artistHeadingView = trackInfoView.findViewById(
                    R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(
                    R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(
                    R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                
                View albumHeadingView = trackInfoView.findViewById(
                    R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(
                    R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(
                    R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                
                View yearHeadingView = trackInfoView.findViewById(
                    R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(
                    R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(
                    R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeadingView = trackInfoView.findViewById(
                    R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(
                    R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(
                    R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeadingView = trackInfoView.findViewById(
                    R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(
                    R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(
                    R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                            R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // scrolling earlier would be clamped to an unmeasured height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO: {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri matches lastBadHtml gets empty metadata, so its dialog
                    // shows only title and description.
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            });
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener listener =
                        new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata tags) {
                                // File and asset tags fill artist, album and year; the stream
                                // block stays empty.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = tags != TrackMetadata.empty() ? tags.getSongTitle() : item.title;
                                trackInfoAlbum = tags != null ? tags.album : "";
                                trackInfoArtist = tags != null ? tags.artist : "";
                                trackInfoYear = tags != null ? tags.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                    
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        
                        try {
                            String itemUri = item.uri;
                            String assetPath = itemUri;
                            // Asset paths join the playlist folder and the item uri with a slash,
                            // for example folder "f" and uri "a.mp3" give "f/a.mp3"; an empty
                            // folder leaves the uri as is.
                            String folder = playlist != null ? playlist.folder : "Audio460702/playlist_140";
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + itemUri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            task.execute(fd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still appears with only
                            // title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            }
            break;
        }
    }

    /**
     * Checks the radio item for the current shuffle and repeat modes, as returned by the getters,
     * so the menu always reflects the stored preference.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(
                    shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        
        Playlist.RepeatMode repeatMode = getRepeatMode();
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Defaults to off so an unexpected mode still checks one item.
                int itemResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemResId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1 to 3 are the menu groups passed through setAudioWithPermission; on a grant
     * the remembered row gets that sound type. Pending values are cleared afterwards whatever the
     * outcome, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_CONTEXT_RINGTONE:
                if (grantResults.length > 0 &&
                    grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_CONTEXT_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_CONTEXT_ALARM_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * For expandable playlists, when returning to the screen the manager's status decides the
     * action: an expanded playlist is expanded again, and a saved one is reloaded under the
     * 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus status = Audio460702_PlaylistManager.getStatus(
                this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this teardown keeps state across a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Stores what onCreate reads back. The description scroll offset is taken from the live view
     * only while the info dialog is showing; otherwise the last known value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY",
                    trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
            needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
            playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds the audio and cache services once, with bindRequested guarding both, registers the
     * three local receivers for the actions they handle, then draws the playback state.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // playerType is refreshed from preferences, while the bind intent still sends 0 as the
        // player type.
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter audioIf = new IntentFilter(
                "com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            audioIf.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIf.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            audioIf.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            audioIf.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            audioIf.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver, audioIf);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIf = new IntentFilter(
                "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            ringtoneIf.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            ringtoneIf.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    setRingtoneReceiver, ringtoneIf);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIf = new IntentFilter(
                "com.mivorio.dev717264.app887919.Audio460702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIf.addAction(
                "com.mivorio.dev717264.app887919.Audio460702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIf.addAction(
                "com.mivorio.dev717264.app887919.Audio460702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIf.addAction(
                "com.mivorio.dev717264.app887919.Audio460702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIf.addAction(
                "com.mivorio.dev717264.app887919.Audio460702.PlaylistManager.broadcast.ERROR");
            playlistManagerIf.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistManagerReceiver, playlistManagerIf);
            }
        }
        
        updatePlaybackUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops cache
     * reconciliation, unbinds both services, unregisters receivers and drops cached views. Nulling
     * seekBar stops the position poller and makes onStart look the views up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Audio460702_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A requested bind is undone, connected or not; unbindService throws for one never bound.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(
                playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Background pass that brings the playlist's cache records in line with the files on disk and
     * with the service's playback state, and returns true when any record changed. onPostExecute
     * then redraws the list. It reads activity fields from the worker thread, and its loops stop
     * early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460702 activity;
        
        @Override
        protected final Object doInBackground(Object[] data) {
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            boolean cacheChanged = false;
            if (playlist == null || cacheService == null) {
                return cacheChanged;
            }
            boolean keepCache = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            AudioService service = activity.audioService;
            if (service != null) {
                // When the service plays another playlist the current track is AudioItem.empty(),
                // which row items are compared against instead.
                boolean started = playlist.isSamePlaylist(service.getPlaylist());
                
                AudioItem serviceTrack =
                    started ? service.getCurrentItem() : AudioItem.empty();
                
                int count = playlist.size();
                
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String itemUri = item.uri;
                        boolean currentTrack = item.isSameAs(serviceTrack);
                        if (cacheService.hasCacheItem(itemUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(
                                itemUri);
                            // Downloaded flag and disk must agree: a flagged item whose file is
                            // gone, or whose cache is disabled, is unflagged. An item in
                            // DOWNLOADED state without the flag is flagged if its file exists,
                            // else reset to NONE.
                            if (cacheItem.downloaded) {
                                if (!(keepCache &&
                                        activity.cachedFileExists(cacheItem.fileName))) {
                                    cacheService.setItemDownloaded(
                                        itemUri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                if (keepCache &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setItemDownloaded(
                                        itemUri, true);
                                } else {
                                    cacheService.setItemStatus(
                                        itemUri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, queued downloadable non-stream items are
                            // queued again. A PLAYING or STREAMING mark left on any track but the
                            // service's current one is set to STOPPED.
                            if (autoDownload &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!started || !currentTrack)) {
                                cacheService.setItemStatus(
                                    itemUri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                        // The current track gets its live state, streaming or playing while it
                        // plays, or paused; a stopped service writes nothing.
                        if (started && currentTrack) {
                            if (service.isPlaying()) {
                                CacheItem.CacheState currentState =
                                    service.isStreaming() ? CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                cacheService.setItemStatus(
                                    itemUri, currentState);
                                cacheChanged = true;
                            } else if (service.isPaused()) {
                                cacheService.setItemStatus(
                                    itemUri, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the downloaded-flag reconciliation runs; playback marks
                // stay as they are.
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String itemUri = item.uri;
                        if (cacheService.hasCacheItem(itemUri)) {
                            CacheItem cacheItem =
                                cacheService.getCacheItem(itemUri);
                            if (cacheItem.downloaded) {
                                if (!(keepCache &&
                                        activity.cachedFileExists(cacheItem.fileName))) {
                                    cacheService.setItemDownloaded(
                                        itemUri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                if (keepCache &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setItemDownloaded(
                                        itemUri, true);
                                } else {
                                    cacheService.setItemStatus(
                                        itemUri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }
        
        /**
         * The list redraws only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean flag = (Boolean)result;
            
            if (!isCancelled() && flag && activity.recyclerView != null) {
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
