/*
 * An Android activity that lists audio tracks and controls their playback through a bound
 * AudioService. The track list is either built at once from resource arrays or, when
 * Playlist.isExpandable reports it, loaded or expanded by the Audio460711_PlaylistManager service,
 * which answers with local broadcasts. onStart binds the audio and cache services and registers
 * three local receivers, and onStop undoes all of it; the ServiceConnection callbacks reconcile
 * this activity's playlist with the one the service already holds and fire any pending auto-play.
 * The seek bar, play and pause buttons, time labels and title are driven by the bound service and
 * by its broadcasts, and the seek bar is polled once a second while playing. Track context menus
 * lead to permission flows for setting ringtones, to sharing, to cache downloads and to a
 * track-info dialog filled by background tasks; shuffle and repeat modes are stored in shared
 * preferences, and those stored values take priority over the playlist's own.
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

public class Audio460711
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_GETTING_TRACK_INFO is
     * the progress dialog shown while a fetch runs; showTrackInfo removes it and opens
     * DIALOG_SHOW_TRACK_INFO with the result.
     */
    private static final int DIALOG_SHOW_TRACK_INFO=2;
    private static final int DIALOG_GETTING_TRACK_INFO=3;

    /**
     * Context-menu group ids. Each menu item's id is the track index, so onContextItemSelected
     * switches on the group to pick the action and uses the id as the index.
     * onCreateItemContextMenu here adds the track-info, ringtone, notification, alarm and share
     * entries.
     */
    private static final int MENU_SET_RINGTONE=1;
    private static final int MENU_SET_NOTIFICATION=2;
    private static final int MENU_SET_ALARM=3;
    private static final int MENU_SHARE=4;
    private static final int MENU_TRACK_INFO=6;
    /**
     * The download, cache and playback groups below are handled in onContextItemSelected in the
     * same way: the group picks the action and the item id is the track index.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY=11;
    private static final int MENU_DOWNLOAD=12;
    private static final int MENU_CANCEL_DOWNLOAD=13;
    private static final int MENU_PLAY=14;
    private static final int MENU_PLAY_TRACK=15;
    private static final int MENU_PAUSE=16;
    private static final int MENU_STOP=17;
    private static final int MENU_RESTART=18;
    private static final int MENU_DELETE_FROM_CACHE=19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from codes 1 to 3, which setRingtoneWithPermission passes to requestPermissions.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION=50;

    /**
     * -1 means not yet resolved; onCreate fills it from AppTheme.getThemeId, and the share code
     * passes it to AppTheme.getAppName for the fallback share text.
     */
    int defaultTheme=-1;

    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Connection to the audio service: it takes the service instance from the binder, refreshes
     * the controls and reconciles the two playlists, then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection=
        new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name,IBinder service)
            {
                // The instance comes from the binder's serviceRef; every later step that uses
                // audioService checks it for null first, and updatePlaybackUi handles the null
                // case.
                audioService=
                    (AudioService)((ServiceBinder)service).serviceRef.get();
                serviceBound=true;
                // The controls are refreshed before the playlists are reconciled, so the seek bar
                // and buttons show the service's current state straight away.
                updatePlaybackUi();

                // A pause on this playlist is shown by blinking the current-time label;
                // AudioServiceReceiver starts and stops the same blinking on later state changes.
                if (audioService!=null&&isPlayingThisPlaylist()&&
                        audioService.getState()==AudioService.PlaybackState.Paused)
                    startBlinking();

                if (playlist!=null&&audioService!=null)
                {
                    Playlist AudioService_playlist=audioService.getPlaylist();
                    // The service already holds a non-empty playlist. If it is the same playlist,
                    // this activity adopts the service's object so that both share the current
                    // index and player state; if it is a different one, the service is left alone.
                    if (AudioService_playlist!=null&&AudioService_playlist.size()!=0)
                    {
                        if (playlist.isSamePlaylist(AudioService_playlist))
                        {
                            playlist=AudioService_playlist;
                            // The start position and auto-play flag are reset whenever this
                            // activity hands over or adopts a playlist, so playback starts only
                            // through the play intents below or from the user.
                            audioService.startPosition=0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter=
                                (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter!=null)
                                adapter.setPlaylist(AudioService_playlist);
                        }
                    }
                    else
                    {
                        // The service holds no playlist or an empty one, so this activity's
                        // playlist is handed to it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition=0;
                        audioService.setAutoPlay(false);
                    }

                    // autoPlayTrack comes from the launch intent's AutoPlayTrack extra, with -1
                    // meaning none. The track starts only if the service is stopped, or paused on
                    // a different playlist, so an ongoing session on this list is not restarted.
                    // Example: extra 3 with the service stopped calls playTrack(3); with the
                    // service paused on this same list nothing plays.
                    if (autoPlayTrack>=0)
                    {
                        if (audioService.isStopped()||(audioService.isPaused()&&!playlist.isSamePlaylist(audioService.getPlaylist())))
                        {
                            playTrack(autoPlayTrack);
                        }
                        // Cleared after one attempt so that a later rebind (after onStop and
                        // onStart) does not replay the same track.
                        autoPlayTrack=-1;
                        autoPlayFirst=false;
                    }
                    else if (autoPlayFirst)
                    {
                        // Plays the first track and clears the flag. Unlike the autoPlayTrack
                        // branch, this one does not check the service's state.
                        playTrack(0);
                        autoPlayFirst=false;
                    }
                }

                // Runs after the bind because getShuffleMode and getRepeatMode fall back to the
                // service's modes when neither the preferences nor a playlist give one.
                updateModeIcons();
            }

            // Only the flag is cleared; audioService keeps its last value. playTrack rebinds when
            // serviceBound is false.
            public void onServiceDisconnected(ComponentName name)
            {
                serviceBound=false;
            }
        };

    /**
     * Connection to the cache service: it selects the shared cache file, merges in the file kept
     * under this activity's name, and starts a CacheSyncTask to reconcile cache entries with the
     * playlist.
     */
    private ServiceConnection cacheConnection=
        new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name,IBinder service)
            {
                cacheService=
                    (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                cacheBound=true;
                // Both cache calls happen before the sync task starts, so the task works on the
                // cache as left by the switch and the merge.
                cacheService.switchCache("audio_cache.dat");
                cacheService.mergeAndDelete("Audio460711_cache.dat");
                // The task reaches this activity through its activity field, which must be set
                // before execute because doInBackground reads the playlist and the services
                // through it. onStop cancels the task.
                cacheTask=new CacheSyncTask();
                cacheTask.activity=Audio460711.this;
                cacheTask.execute();
            }

            public void onServiceDisconnected(ComponentName name)
            {
                cacheBound=false;
                // infoSession is dropped together with the cache binding.
                infoSession=null;
            }
        };

    /**
     * Set by cacheConnection. While cacheService is null, the download and delete menu actions
     * fall back to starting AudioCacheService with an intent, and isCachedFileAvailable returns
     * false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private PlaylistLoader infoSession;
    private CacheSyncTask cacheTask;
    private AudioService audioService;

    /**
     * The playlist shown in the list. It is null until it is built in onCreate or arrives from the
     * manager, and it may be replaced by the service's own object in onServiceConnected or by the
     * manager's in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    /**
     * When set, the track at index 0 is played once the service and the playlist are both
     * available; it is cleared after one use.
     */
    private boolean autoPlayFirst;

    /**
     * True when Playlist.isExpandable reports that the resource tracks need expanding; the
     * playlist then goes through the manager service (load, expand, save) and the refresh menu
     * item is kept.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
     * restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh started before refreshMenuItem existed, so onCreateOptionsMenu can expand
     * the item once the menu is built; it is also saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * The refresh menu item, held only while needRefreshAction is set; it is null before the menu
     * is created.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Used by restoreListPosition and saveListPosition to scroll the list and read its first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The last text passed to setTrackTitle. It is compared with the no_track string to decide
     * whether an incoming title may overwrite the current one, and it is saved as StatusText.
     */
    private String statusText;
    /**
     * The control-panel background from applyColors; it is kept only when a colour other than -1
     * is given.
     */
    private int backgroundColor;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of an ongoing permission
     * flow; -1 means none. Both are reset once the flow ends, whether granted, denied or
     * cancelled.
     */
    private int pendingPermissionType=-1;
    private int pendingTrackIndex=-1;
    /**
     * Track to play once the service is bound, from the launch intent; -1 means none.
     */
    private int autoPlayTrack;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a binding that never completed.
     */
    private boolean bindRequested;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * These flags gate both the context-menu entries and their handlers; the constructor sets all
     * of them to true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    /**
     * The info dialog's content view, inflated in onCreateDialog and filled in onPrepareDialog
     * each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description, captured in onSaveInstanceState and restored
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog's sections; an empty or null value hides that section. The
     * values are saved in the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is open; the OK and cancel handlers clear it, and onPrepareDialog
     * fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. It is saved as a parcelable, so after recreation
     * onPrepareDialog starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled or in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a track uri by isNewBadHtml to decide whether a stream-info fetch is
     * attempted; it is restored from the LastBad7Html key. Being volatile, a write from any thread
     * is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType=PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a quick series of messages replaces the text on screen
     * rather than queueing separate toasts.
     */
    private Toast toast=null;
    /**
     * The current phase of the blink; the blinker's runnable flips it on every tick.
     */
    private boolean blinkVisible;
    /**
     * Drives the pause blink of the current-time label; it is started by startBlinking and stopped
     * by stopBlinking and onDestroy.
     */
    private BlinkTimer blinker;
    /**
     * The view fields are looked up lazily by their setters and cached; onStop drops titleView and
     * seekBar so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint colours for active and inactive controls; applyThemeColor replaces these starting
     * values from the theme or from applyColors.
     */
    private int activeColor=-536870913;
    private int inactiveColor=-536870913;

    /**
     * Static, so the ad gate is shared by every instance of this activity; shouldShowAds consults
     * it.
     */
    private static boolean sFirstLoad=true;
    private static MivorioActivity.AdGate adGate=new MivorioActivity.AdGate();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Created in the constructor, which runs on the main thread, so work posted to it (the dialogs
     * from the info tasks) runs on the UI thread.
     */
    private final Handler handler;
    /**
     * Polls the service position once a second while playing; see the constructor.
     */
    private Runnable progressUpdater;

    /**
     * Sets every permission flag to allowed, builds the blink timer and the Handler, and defines
     * the progress poller. No views exist yet, so both runnables look at their view fields and do
     * nothing while those are null.
     */
    public Audio460711()
    {
        this.ringtoneAllowed=true;
        this.notificationAllowed=true;
        this.alarmAllowed=true;
        this.shareAllowed=true;
        this.shareVisible=true;
        this.blinkVisible=false;
        this.blinker=
            new BlinkTimer(
                new Runnable()
                {
                    public final void run()
                    {
                        // Each tick shows the label if blinkVisible is set and hides it otherwise,
                        // then flips the flag, so the label alternates between visible and hidden;
                        // the tick rate is BlinkTimer's.
                        if (currentTimeView!=null)
                        {
                            if (Audio460711.this.blinkVisible)
                                currentTimeView.setVisibility(View.VISIBLE);
                                else
                                currentTimeView.setVisibility(View.INVISIBLE);

                            // The flag flips only when the view exists, so the phase does not
                            // advance while the label is missing.
                            blinkVisible=!blinkVisible;
                        }
                    }
                });

        this.handler=new Handler();
        this.lastRotation=-1;
        this.autoPlayTrack=-1;
        this.progressUpdater=
            new Runnable()
            {
                public final void run()
                {
                    // Reads the position from the service and writes it to the seek bar and the
                    // time label; getCurrentPosition returning -1 shows 0:00.
                    if (audioService!=null)
                    {
                        if (seekBar!=null)
                        {
                            int progress=audioService.getCurrentPosition();
                            if (progress!=-1)
                            {
                                seekBar.setProgress(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                            else
                            {
                                seekBar.setProgress(progress);
                                setCurrentTimeText("0:00");
                            }

                            // Reschedules itself 1000 ms later on the seek bar's queue only while
                            // the service is playing; once playback stops the chain ends, and
                            // updatePlaybackUi or a Playing broadcast starts it again.
                            if (audioService.isPlaying())
                                seekBar.postDelayed(progressUpdater,1000L);
                        }
                    }
                }
            };
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it only records the
     * request in refreshInProgress, and onCreateOptionsMenu calls this method again once the item
     * is known.
     */
    private void startRefreshing()
    {
        if (refreshMenuItem!=null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress=false;
        }
        else
            refreshInProgress=true;
    }

    /**
     * Collapses the refresh item's action view if there is one and always clears the pending
     * request, so a rebuilt menu does not expand it again.
     */
    private void stopRefreshing()
    {
        if (refreshMenuItem!=null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress=false;
    }

    /**
     * Brings the playback controls in line with the service. While the service holds this
     * playlist, the seek bar is enabled, its range and position and both time labels come from the
     * prepared player, and a seek listener is installed; otherwise the controls are reset to an
     * idle state with the no_track title.
     */
    private void updatePlaybackUi()
    {
        // The seek bar is looked up again on every call because onStop sets the field to null.
        this.seekBar=(SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar!=null)
        {
            // isPlayingThisPlaylist only compares playlists, so this branch also runs when the
            // service is paused or stopped on this list.
            if (audioService!=null&&isPlayingThisPlaylist())
            {
                this.seekBar.setEnabled(true);
                // Duration and position are read only from a prepared player; an unprepared one
                // leaves the bar at 0.
                if (audioService.isPrepared())
                {
                    this.seekBar.setMax(audioService.getDuration());

                    // The title becomes the service's now-playing text only when no title view is
                    // cached, no status text exists, or the status is the no_track placeholder.
                    // playTrack clears titleView on purpose so the new track's title gets through.
                    if (this.titleView==null||this.statusText==null||
                        this.statusText.equals(getString(R.string.no_track)))
                        this.setTrackTitle(audioService.getNowPlayingText());

                    // A position of -1 means unknown and is shown as 0 and 0:00; the duration
                    // below uses the same -1 rule.
                    int progress=audioService.getCurrentPosition();
                    if (progress!=-1)
                    {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTimeText(
                            TimeFormatter.format(progress));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int maxProgress=audioService.getDuration();
                    if (maxProgress!=-1)
                        this.setTotalTimeText(
                            TimeFormatter.format(maxProgress));
                    else
                        this.setTotalTimeText("0:00");

                    // Starts the one-second polling loop only while audio is actually playing.
                    if (audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater,1000L);
                }
                else
                    this.seekBar.setProgress(0);

                // A new listener is installed on every call. Calls to setProgress from this class
                // come in with fromUser false, so only user drags reach the seek branch.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        public void onProgressChanged(SeekBar s,int i,boolean b)
                        {
                            if (b&&audioService!=null)
                            {
                                // The service seeks only while it still holds this playlist, but
                                // the time label follows the drag either way.
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(i);
                                setCurrentTimeText(TimeFormatter.format(i));
                            }
                        }

                        public void onStartTrackingTouch(SeekBar s){}
                        public void onStopTrackingTouch(SeekBar s){}
                    });

                // setPlayingState also checks isPlayingThisPlaylist, so this shows the pause
                // button only while the service is playing this list.
                setPlayingState(audioService.isPlaying());
            }
            else
            {
                // Idle state: disabled bar at 0, play button shown, both times 0:00, placeholder
                // title and no blinking.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayingState(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(getString(R.string.no_track));

                this.stopBlinking();
                // The rows are rebound so the list reflects that the service is not on this
                // playlist.
                RecyclerView.Adapter adapter=this.recyclerView.getAdapter();
                if (adapter!=null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends the current playlist to the manager's SAVE action under the playlist json file name.
     * The playlist itself travels through the static setCurrentPlaylist slot, which is filled
     * before the service is started; the intent carries only the file name.
     */
    private void savePlaylistToFile()
    {
        Intent manager_intent=
            new Intent(
                "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.action.SAVE",
                null,
                this,
                Audio460711_PlaylistManager.class);
        manager_intent.putExtra(
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
            "Audio460711_playlist.json");
        // Must happen before startService, since only the file name travels in the intent.
        Audio460711_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(manager_intent);
    }

    /**
     * Stops the timer and forces the label visible, so it is never left hidden partway through a
     * blink; it does nothing until the label has been looked up.
     */
    private void stopBlinking()
    {
        if (blinker!=null)
            if (currentTimeView!=null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Has no effect on the label until currentTimeView has been looked up, because the blink
     * runnable checks it.
     */
    private void startBlinking()
    {
        if (blinker!=null)
            blinker.start();
    }

    /**
     * Builds the listening_to share text for a track. A non-empty title gets its album, artist and
     * year in brackets, joined by commas, counting only the non-empty ones; remote items then get
     * their uri after a space. Examples: title Song, album A, year 1999 gives Song (A, 1999); with
     * artist B and year 2001 only, Song (B, 2001); with year only, Song (2001). With no title the
     * uri is used alone.
     */
    private String describeTrack(AudioItem item)
    {
        String desc="";

        if (item!=null)
        {
            String title=item.title;
            // An empty or null title means no bracket part, and the description falls back to the
            // uri.
            if (title!=null&&title.length()>0)
            {
                String album=item.album;
                String artist=item.artist;
                String year=item.year;

                boolean has_album=album!=null&&album.length()>0;
                boolean has_artist=artist!=null&&artist.length()>0;
                boolean has_year=year!=null&&year.length()>0;
                // The brackets are added only when at least one of the three fields is non-empty,
                // so a bare title stays unchanged.
                if (has_album||has_artist||has_year)
                {
                    title=title+" (";
                    if (has_album)
                    {
                        title=title+album;
                        if (has_artist)
                            title=title+", "+artist;
                        if (has_year)
                            title=title+", "+year;
                    }
                    else
                    {
                        if (has_artist)
                        {
                            title=title+artist;
                            if (has_year)
                                title=title+", "+year;
                        }
                        else if (has_year)
                            title=title+year;
                    }
                    title=title+")";
                }

                // For remote items the uri is added after the title so the shared text points at
                // the stream.
                if (item.isRemote())
                    desc=((title.length()>0) ? title+" " : title)+item.uri;
                else
                    desc=title;
            }
            else
            {
                // A null item, or one with neither title nor uri, leaves desc empty.
                String uri=item.uri;
                if (uri!=null&&uri.length()>0)
                    desc=item.uri;
            }
        }

        // Every path goes through the listening_to format, with the built text as its argument.
        desc=this.getString(R.string.listening_to,desc);

        return desc;
    }

    /**
     * Asks the manager to LOAD the playlist json with the given maximum age. The result comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; onCreate
     * passes 0 or 86400000 ms (24 hours), and onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent manager_intent=
            new Intent(
                "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.action.LOAD",
                null,
                this,
                Audio460711_PlaylistManager.class);
        manager_intent.putExtra(
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
            "Audio460711_playlist.json");
        // The age limit is passed as a long; the manager decides whether a saved file of that age
        // is used.
        manager_intent.putExtra(
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
        this.startService(manager_intent);
    }

    /**
     * Shows the result of an info fetch. The task and pending item are cleared at once, and the
     * dialog work is posted to the Handler, so this can be called from a task callback and still
     * touch the dialogs on the UI thread.
     */
    private void showTrackInfo(final AudioItem item,final TrackMetadata info)
    {
        infoTask=null;
        pendingItem=null;

        // Copied to a local so the runnable is posted only if the Handler exists.
        Handler handler=this.handler;
        if (handler!=null )
            handler.post(
                new Runnable()
                {
                    public final void run()
                    {
                        // The progress dialog is removed before the info dialog is shown;
                        // removeDialog also means the next showDialog builds it anew, so
                        // onPrepareDialog runs again for the next fetch.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // TrackMetadata.empty() is compared by identity and marks a fetch with
                        // nothing to show. Real metadata gives the item title plus the song title
                        // after a blank line, and a block of stream status, listener counts and
                        // bitrate.
                        if (info!=null&&info!=TrackMetadata.empty())
                        {
                            String lineSeparator=
                                System.getProperty("line.separator");

                            // Example: item title Radio and song title Tune give Radio, a blank
                            // line, then Tune; an empty song title leaves just Radio.
                            String trackInfo=item.title;
                            String trackTitle=info.getSongTitle();

                            if (trackTitle.length()>0)
                                trackInfo=trackInfo+
                                    lineSeparator+
                                    lineSeparator+
                                    trackTitle;

                            trackInfoTitle=trackInfo;

                            // A non-zero status picks the online string; each following line fills
                            // a format string with listener counts or the bitrate, joined by the
                            // platform line separator.
                            trackInfo=
                                    getString(
                                        (info.status!=0) ?
                                            R.string
                                                .metadata_status_online :
                                            R.string
                                                .metadata_status_offline)+
                                        lineSeparator+
                                        getString(
                                            R.string.metadata_current_listeners,
                                            info.currentListeners,
                                            info.uniqueListeners)+
                                        lineSeparator+
                                        getString(
                                            R.string.metadata_peak_listeners,
                                            info.peakListeners)+
                                        lineSeparator+
                                        getString(
                                            R.string.metadata_max_listeners,
                                            info.maxListeners)+
                                        lineSeparator+
                                        getString(
                                            R.string.metadata_bitrate,
                                            info.bitrate);
                                    trackInfoShoutcast=trackInfo;

                            // Stream metadata has no artist, album or year here, so these are set
                            // empty and onPrepareDialog hides those sections.
                            trackInfo="";
                            trackInfoArtist=trackInfo;
                            trackInfoAlbum=trackInfo;
                            trackInfoYear=trackInfo;
                        }
                        else
                        {
                            // Without metadata only the item title and its description are shown.
                            trackInfoTitle=item.title;
                            trackInfoShoutcast="";
                            trackInfoArtist="";
                            trackInfoAlbum="";
                            trackInfoYear="";
                        }

                        // Scrolling restarts at the top for new info, and showingTrackInfo is set
                        // before showDialog because onPrepareDialog fills the view only while it
                        // is true.
                        trackInfoDescription=item.description;
                        trackInfoScrollY=0;
                        showingTrackInfo=true;
                        showDialog(DIALOG_SHOW_TRACK_INFO);
                        isNewBadHtml(item.uri);
                    }
                });
    }

    /**
     * Tints the shuffle indicator for a mode. SEQUENTIAL and any other value reset the drawable
     * and use the inactive colour; SHUFFLE applies the active colour to the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton=
            (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton!=null)
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(
                        this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageButton.setImageDrawable(
                        this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
    }

    /**
     * Applies a shuffle mode to both this activity's playlist and the service's, updates the icon,
     * stores the mode under PLAYLIST_MODE and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,String message)
    {
        Playlist playlist=null;
        if (this.playlist!=null)
        {
            playlist=this.playlist;
            playlist.shuffleMode=mode;
            // Choosing SHUFFLE reshuffles this playlist straight away; choosing SEQUENTIAL only
            // changes the mode field.
            if (mode==Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist may be the same object as this activity's or a separate one.
        Playlist AudioService_playlist=null;
        if (this.audioService!=null)
            AudioService_playlist=this.audioService.getPlaylist();
        if (AudioService_playlist!=null)
        {
            AudioService_playlist.shuffleMode=mode;
            // The service's playlist is shuffled only if there is no local playlist or
            // hasSameOrder reports a different order than the local one just shuffled.
            if (mode==Playlist.ShuffleMode.SHUFFLE)
                if (
                    (playlist!=null) ?
                        !AudioService_playlist.hasSameOrder(playlist) : true)
                    AudioService_playlist.shuffle();
        }

        // The icon is updated even when neither playlist exists, because the stored preference
        // still changes.
        this.updateShuffleIcon(mode);

        // getShuffleMode reads this stored value first, so it outranks the mode kept in any
        // playlist.
        SharedPreferences prefs=this.getAppPrefs();
        if (prefs!=null)
        {
            SharedPreferences.Editor prefsEditor=prefs.edit();
            if (prefsEditor!=null)
            {
                prefsEditor.putString("PLAYLIST_MODE",mode.name());
                prefsEditor.commit();
            }
        }

        // The menu paths pass null for a silent change; the indicator button passes a message.
        if (message!=null&&message.length()>0)
            this.showToast(message);
    }

    /**
     * Tints the repeat indicator: ONE_TRACK uses the repeat-one drawable, ALL_TRACKS and OFF share
     * the plain drawable, and only ONE_TRACK and ALL_TRACKS get the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView=
            (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView!=null)
            switch( mode)
            {
                // OFF resets to the plain drawable and the inactive colour, the same as the
                // default branch.
                case OFF:
                {
                    imageView.setImageDrawable(
                        this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // ONE_TRACK swaps in the repeat-one drawable, so the icon shape and not only the
                // colour shows this mode.
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(
                        this.getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // ALL_TRACKS keeps the plain repeat drawable but ends with the active colour,
                // which sets it apart from OFF.
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(
                        this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(
                        this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, updates the icon, stores it
     * under REPEAT_MODE for getRepeatMode, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,String message)
    {
        // The service is told directly, unlike shuffle, which works on the service's playlist
        // object.
        if (this.audioService!=null)
           this.audioService.setRepeatMode(mode);
        if (this.playlist!=null)
            this.playlist.repeatMode=mode;

        // The icon and stored mode update even with no service and no playlist.
        this.updateRepeatIcon(mode);

        // getRepeatMode reads this stored value first, so it outranks the mode kept in any
        // playlist.
        SharedPreferences prefs=this.getAppPrefs();
        if (prefs!=null)
        {
            SharedPreferences.Editor prefsEditor=prefs.edit();
            if (prefsEditor!=null)
            {
                prefsEditor.putString("REPEAT_MODE",mode.name());
                prefsEditor.commit();
            }
        }

        if (message!=null&&message.length()>0)
            this.showToast(message);
    }

    /**
     * Redraws both indicators from the effective modes, which means the stored preferences first.
     */
    private void updateModeIcons()
    {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Shows an OK/Cancel dialog with one listener for both buttons; the listener switches on which
     * button was pressed, and the cancel listener covers back and outside taps.
     */
    private void showChoiceDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share onClickListener, so callers must treat BUTTON_NEGATIVE themselves.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Swaps the play and pause buttons by visibility. The request is lowered to not playing
     * whenever the service does not hold this playlist, so pause is shown only for this list's own
     * playback.
     */
    private void setPlayingState(boolean playing)
    {
        // Example: the service playing another playlist with playing=true still shows the play
        // button here.
        playing=playing&&this.isPlayingThisPlaylist();
        if (this.playButton==null)
            this.playButton=(ImageButton)this.findViewById(R.id.play);
        // The buttons are looked up lazily and cached; a missing button is skipped.
        if (this.playButton!=null)
        {
            if (playing)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton==null)
            this.pauseButton=(ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton!=null)
        {
            if (playing)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty relative path, and an existing file at the
     * path getItemPath resolves; an unbound cache service always gives false.
     */
    private boolean isCachedFileAvailable(String relativePath)
    {
        return this.cacheService!=null&&
            relativePath!=null&&
            relativePath.length()>0&&
            new File(this.cacheService.getItemPath(relativePath)).exists();
    }

    /**
     * True when the string is non-null and differs from lastBadHtml. onPrepareDialog uses it to
     * decide whether a live stream's info is fetched or shown as empty.
     */
    private boolean isNewBadHtml(String html)
    {
        return html!=null&&!html.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending request, then checks storage permission. Without it, the rationale dialog
     * or the system prompt asks, and onRequestPermissionsResult finishes the job; with it, the
     * matching setMediaAs type is applied now and the pending values are cleared. type is 1
     * ringtone, 2 notification, 3 alarm.
     */
    private void setRingtoneWithPermission(int type,int trackIndex)
    {
        this.pendingPermissionType=type;
        this.pendingTrackIndex=trackIndex;

        // The first branch runs when permission is missing, and the rationale check picks between
        // explaining first and asking directly.
        if (ContextCompat.checkSelfPermission(
            this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=
                PackageManager.PERMISSION_GRANTED)
            if (
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK requests the permission with the stored type as request code; Cancel or
                // dismissing drops the pending request.
                this.showChoiceDialog(
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public final void onClick(
                            DialogInterface dialog,int which)
                        {
                            // Any button other than OK, including BUTTON_NEGATIVE, clears the
                            // pending values.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The request code is the sound type, so
                                    // onRequestPermissionsResult can switch on 1, 2 and 3.
                                    ActivityCompat.requestPermissions(
                                        Audio460711.this,
                                        new String[]
                                     {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                     },
                                     Audio460711.this.pendingPermissionType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    // Negative and default both clear the request, so nothing
                                    // stays pending after a refused rationale.
                                    Audio460711.this.pendingPermissionType=-1;
                                    Audio460711.this.pendingTrackIndex=-1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        // Cancelling the dialog by back or an outside tap also drops the request.
                        public final void onCancel(DialogInterface dialog)
                        {
                            Audio460711.this.pendingPermissionType=-1;
                            Audio460711.this.pendingTrackIndex=-1;
                        }
                    });
            }
            else
                ActivityCompat.requestPermissions(
                    this,
                    new String[]
                    {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },type);
        else
        {
            // Menu types map to setMediaAs types: 1 and 2 stay the same, 3 becomes 4, the alarm
            // code getSoundTypeName expects. Example: alarm on track 7 calls setMediaAs(7,4).
            switch (type)
            {
                case 1:
                {
                    this.setMediaAs(trackIndex,1);
                    break;
                }
                case 2:
                {
                    this.setMediaAs(trackIndex,2);
                    break;
                }
                case 3:
                {
                    // 3 must become 4 here; passing 3 on would make getSoundTypeName throw in
                    // setMediaAs's error toasts.
                    this.setMediaAs(trackIndex,4);
                    break;
                }
            }
            // Cleared after an immediate grant so a later onActivityResult does not act on it
            // again.
            this.pendingPermissionType=-1;
            this.pendingTrackIndex=-1;
        }
    }

    // Brings the service's playlist state (current track, player state) over to the freshly loaded playlist.
    private void syncServicePlaylist(Playlist playlist)
    {
        // Does nothing without a bound service and a playlist. When the service has no playlist,
        // the new one is handed over directly.
        if (this.audioService!=null&&playlist!=null)
        {
            // Callers store the new playlist in this.playlist before calling, so this.playlist and
            // the argument are the same object in the comparison below.
            Playlist AudioService_playlist=this.audioService.getPlaylist();
            if (AudioService_playlist!=null)
            {
                Playlist.prepare();

                // If the service's playlist does not match, it must at least be the same playlist
                // for the current position to be carried over; otherwise the method returns and
                // leaves the service untouched.
                if (!AudioService_playlist.matches(this.playlist))
                {
                    // A different playlist is playing, so the service keeps it and nothing is
                    // handed over.
                    if (!AudioService_playlist.isSamePlaylist(playlist))
                        return;

                    // Prefers the service's own current index, if the item at that index is the
                    // service's current item.
                    int index=AudioService_playlist.getCurrentIndex();
                    // If that index is -1 or points at another item, the new playlist is searched
                    // for the current item, by object first and then by uri. Example: service
                    // index 2 while the playing item now sits at 5 gives 5.
                    if (index==-1||
                        !AudioItem.areSame(
                            AudioService_playlist.getItem(index),
                            this.audioService.getCurrentItem()))
                    {
                        AudioItem item=this.audioService.getCurrentItem();
                        if (item!=null)
                        {
                            // indexOfUri is the fallback when indexOf finds no matching item
                            // object; with no current item the index stays -1.
                            index=playlist.indexOf(item);
                            if (index==-1)
                                index=playlist.indexOfUri(item.uri);
                        }
                        else
                            index=-1;
                    }

                    // An index the new list cannot hold, such as -1, leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                // Copies the service's player state onto the new playlist whenever the service had
                // a playlist, including when it matched.
                playlist.playerState=this.audioService.getState();
            }

            // Hands the new playlist to the service and resets the start position.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition=0;
        }
    }

    /**
     * Shows a short toast, reusing the one Toast object; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message!=null&&message.length()>0)
        {
            // makeText with empty text creates the reusable toast once; setText then swaps its
            // message.
            if (this.toast==null)
                this.toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
            if (this.toast!=null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Stores the pending request and asks for write-settings access. OK opens the system screen,
     * whose result reaches onActivityResult with REQUEST_CODE_WRITE_SETTINGS_PERMISSION and
     * resumes setRingtoneWithPermission; Cancel or dismissing drops the request.
     */
    private void requestWriteSettingsPermission(int type,int trackIndex)
    {
        this.pendingPermissionType=type;
        this.pendingTrackIndex=trackIndex;

        // Uses the shared OK/Cancel dialog; both buttons come to this listener.
        this.showChoiceDialog(
            this.getString(
                R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                public final void onClick(
                    DialogInterface dialog,int buttonValue)
                {
                    switch (buttonValue)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // ACTION_MANAGE_WRITE_SETTINGS opens the system screen where the user
                            // grants this permission; it cannot be granted through
                            // requestPermissions.
                            Intent permission_intent=
                                new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens the screen for this app; the literal has to
                            // match the app's package name.
                            permission_intent.setData(
                                Uri.parse(
                                    "package:com.mivorio.dev717264.app887919"));
                            // Started for a result so that onActivityResult can check
                            // canWriteSettings on return.
                            Audio460711.this.startActivityForResult(
                                permission_intent,
                                Audio460711.REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            // Any button other than OK clears the pending values.
                            Audio460711.this.pendingPermissionType=-1;
                            Audio460711.this.pendingTrackIndex=-1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                public final void onCancel(DialogInterface dialog)
                {
                    Audio460711.this.pendingPermissionType=-1;
                    Audio460711.this.pendingTrackIndex=-1;
                }
            });
    }

    /**
     * Looks up the total-time label once and caches it; nothing happens if the view is missing.
     */
    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView==null)
            this.totalTimeView=(TextView)this.findViewById(R.id.time_total);
        if (this.totalTimeView!=null)
            this.totalTimeView.setText(text);
    }

    /**
     * Derives the active and inactive colours and tints the controls. -1 means use the toolbar
     * theme's text colour, and the inactive colour is the theme's secondary colour for that active
     * one. Play, pause, prev, next and both time labels get the active colour, and the shuffle and
     * repeat indicators the inactive one until the mode icons are redrawn.
     */
    private void applyThemeColor(int textColor)
    {
        // With -1 and no toolbar_theme attribute, activeColor keeps its earlier value.
        if (textColor==-1)
        {
            int toolbar_theme_res_id=
                ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
            // getAttrResourceId returns 0 when the theme defines no toolbar_theme.
            if (toolbar_theme_res_id!=0)
            {
                textColor=
                    ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this,toolbar_theme_res_id));
                this.activeColor=textColor;
            }
        }
        else
            this.activeColor=textColor;

        // Starts equal to activeColor and is replaced only when a toolbar theme exists.
        this.inactiveColor=this.activeColor;
        int toolbar_theme_res_id=
            ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
        // The secondary colour is derived from the toolbar-themed context and the active colour.
        if (toolbar_theme_res_id!=0)
            this.inactiveColor=
                ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this,toolbar_theme_res_id),
                    this.activeColor);

        // Each view is looked up fresh and skipped if missing, so this is safe to call before or
        // after the controls are inflated.
        ImageView playView=(ImageView)this.findViewById(R.id.play);
        if (playView!=null)
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView=(ImageView)this.findViewById(R.id.pause);
        if (pauseView!=null)
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView=(TextView)this.findViewById(R.id.track_title);
        if (titleView!=null)
            titleView.setTextColor(this.activeColor);

        TextView currentTimeView=(TextView)this.findViewById(R.id.time_current);
        if (currentTimeView!=null)
            currentTimeView.setTextColor(this.activeColor);

        ImageView prevView=(ImageView)this.findViewById(R.id.prev);
        if (prevView!=null)
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView=(ImageView)this.findViewById(R.id.next);
        if (nextView!=null)
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        // The indicators get the inactive colour here; updateShuffleIcon and updateRepeatIcon
        // apply the active colour when their mode is on.
        ImageView shuffleView=(ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView!=null)
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView=(ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView!=null)
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView=(TextView)this.findViewById(R.id.time_total);
        if (totalTimeView!=null)
            totalTimeView.setTextColor(this.activeColor);
    }

    /**
     * Sets track index as a system sound of the given type (1 ringtone, 2 notification, 4 alarm)
     * by starting SetRingtoneService with the item, the playlist folder and the type. External
     * storage must be mounted, a playlist present and the index valid; each failure shows a long
     * toast.
     */
    private void setMediaAs(int index,int type)
    {
        // Checked first, so without mounted storage nothing else is looked at.
        if (isStorageMounted())
            if (this.playlist!=null)
            {
                AudioItem item=null;
                if (this.playlist.isValidIndex(index))
                    item=this.playlist.getItem(index);
                // Live streams cannot be set, and ringtones need a phone service; a device
                // reporting no phone type gets the Wi-Fi message for type 1 only.
                if (item!=null)
                    if (item.type.isLiveStream())
                        Toast.makeText(
                            this,
                            this.getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),Toast.LENGTH_LONG).show();
                    else if (
                        !this.hasPhoneService()&&
                        type==1)
                        Toast.makeText(
                            this,
                            R.string
                                .unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                    else
                    {
                        // The item goes in as an extra, so AudioItem must be storable in an
                        // intent.
                        Intent intent=new Intent(this,SetRingtoneService.class);
                        intent.putExtra(
                            "com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM",
                            item);
                        // The playlist folder is passed along with the item so the service
                        // receives both.
                        intent.putExtra(
                            "com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                        intent.putExtra(
                            "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        this.startService(intent);
                    }
                else
                    Toast.makeText(
                        this,
                        R.string
                            .error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,Toast.LENGTH_LONG).show();
        else
            Toast.makeText(
                this,
                this.getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the current-time label once and caches it; nothing happens if the view is missing.
     */
    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView==null)
            this.currentTimeView=(TextView)this.findViewById(R.id.time_current);
        if (this.currentTimeView!=null)
            this.currentTimeView.setText(text);
    }

    /**
     * Makes a track current and asks the service to play it. The index is set on the local
     * playlist first; the item is taken from the adapter, and playback starts only when that item
     * exists and the service is bound.
     */
    private void playTrack(int trackIndex)
    {
        // The current index changes even when playback cannot start, so Play and the list still
        // show the chosen track.
        if (this.playlist!=null)
            this.playlist.setCurrentIndex(trackIndex);

        // The adapter must exist; a null adapter or no item at that index means no playback
        // request.
        PlaylistAdapter adapter=
            (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem=
            (adapter!=null) ? (AudioItem)adapter.getItem(trackIndex) : null;

        // Without a bound service nothing is sent; onServiceConnected handles a pending
        // autoPlayTrack instead.
        if (audioItem!=null&&this.audioService!=null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition=0;
            this.audioService.setAutoPlay(false);

            // The action and class come from the running service, so the intent reaches the same
            // service.
            Intent service_intent=
                new Intent(
                    this.audioService.getPlayAction(),
                    null,
                    this,
                    this.audioService.getClass());
            // The service receives the track by index, so its playlist must be set first, as it is
            // just above.
            service_intent.putExtra(
                "com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                trackIndex);
            this.startService(service_intent);

            // A null titleView lets updatePlaybackUi replace the old title with the new track's
            // now-playing text.
            this.titleView=null;

            // Binds with the same intent if not yet bound; bindRequested keeps onStart from
            // binding a second time.
            if (!this.serviceBound)
            {
                this.bindRequested=true;
                this.bindService(
                    service_intent,
                    this.serviceConnection,
                    BIND_AUTO_CREATE);
            }
            else
                this.updatePlaybackUi();
        }
    }

    /**
     * Records the text even when the view is missing, so statusText and the saved state stay
     * current.
     */
    private void setTrackTitle(String title)
    {
        // Set before the view check so the comparisons with no_track elsewhere see the latest
        // title.
        this.statusText=title;
        if (this.titleView==null)
           this.titleView=(TextView)this.findViewById(R.id.track_title);
        if (this.titleView!=null)
            this.titleView.setText(title);
    }

    /**
     * Maps a setMediaAs type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound.
     */
    private String getSoundTypeName(int type)
    {
        int text_id=0;
        switch (type)
        {
            case 1:
            {
                text_id=R.string.ringtone;
                break;
            }
            case 2:
            {
                text_id=R.string.notification_sound;
                break;
            }
            case 4:
            {
                text_id=R.string.alarm_sound;
                break;
            }
            default:
            {
                // Any other value throws; example: passing the menu's alarm code 3 instead of 4
                // throws Invalid type: 3.
                throw
                    new IllegalArgumentException(
                        "Invalid type: "+String.valueOf(type));
            }
        }
        return this.getString(text_id);
    }

    /**
     * A background of -1 leaves the panel and backgroundColor unchanged; the text colour goes to
     * applyThemeColor, where -1 means the theme's colour.
     */
    protected @java.lang.Override void applyColors(final int bgColor,final int textColor)
    {
        // Only a real colour is applied to the music_controls panel.
        if (bgColor!=-1)
        {
            this.backgroundColor=bgColor;
            LinearLayout control_panel=
                (LinearLayout)findViewById(R.id.music_controls);
            if (control_panel!=null)
                control_panel.setBackgroundColor(this.backgroundColor);
        }
        this.applyThemeColor(textColor);
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase()+"_event";
    }

    /**
     * Asks the shared static gate with the key none.
     */
    protected @java.lang.Override boolean shouldShowAds()
    {
        return Audio460711.adGate.isAllowed(this,"none");
    }

    /**
     * Reports the activity type as Audio.
     */
    protected @java.lang.Override String getActivityType(){return("Audio");}

    protected @java.lang.Override String getActivityTitle()
    {
        return getString(R.string.Audio460711_activity_title);
    }

    /**
     * The activity class names come from a string-array resource.
     */
    public @java.lang.Override String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets the audio_main layout, which holds the controls stub, the recycler and the ad container
     * used in onCreate.
     */
    protected @java.lang.Override void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the base ads and then the banner in contentAdLayout.
     */
    public @java.lang.Override void reloadAds()
    {
        super.reloadAds();
        AdManager.loadBanner(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds a track's context menu. menuIndex is the track index and becomes the item id of every
     * entry, while the group id names the action, which is how onContextItemSelected decodes them.
     */
    public @java.lang.Override void onCreateItemContextMenu(
        ContextMenu menu,
        int menuIndex)
    {
        AudioItem item;
        // An invalid index or a missing playlist gives an empty menu.
        if (this.playlist!=null&&this.playlist.isValidIndex(menuIndex))
        {
            item=this.playlist.getItem(menuIndex);
            if (item!=null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title.
                menu.add(
                    MENU_TRACK_INFO,
                    menuIndex,
                    0,
                    R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs both the flag and a phone service; the other entries only
            // need their flag.
            if (this.ringtoneAllowed&&this.hasPhoneService())
                menu.add(
                    MENU_SET_RINGTONE,
                    menuIndex,
                    0,
                    R.string
                        .audio_context_menu_ringtone);

            if (this.notificationAllowed)
                menu.add(
                    MENU_SET_NOTIFICATION,
                    menuIndex,
                    0,
                    R.string.audio_context_menu_notification_sound);

            if (this.alarmAllowed)
                menu.add(
                    MENU_SET_ALARM,
                    menuIndex,
                    0,
                    R.string.audio_context_menu_alarm_sound);

            if (this.shareAllowed)
                menu.add(
                    MENU_SHARE,
                    menuIndex,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * A tap on a track plays it at once.
     */
    public @java.lang.Override void onItemClick(int trackIndex)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex<0)
            return;

        this.playTrack(trackIndex);
        getEventName();
        this.getString(R.string.Audio460711_activity_title);
    }

    /**
     * Rebuilds the playlist from resources through the manager's EXPAND action. An expander with
     * name, source, modes and owner but no tracks added here is placed in the manager's static
     * slot, the intent carries the resource array ids and the file name, and the refresh indicator
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent=
            new Intent(
                "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio460711_PlaylistManager.class);

        // The expander carries the current effective modes, so the expanded list starts with the
        // stored shuffle and repeat choices.
        Playlist.PlaylistExpander ex=
            new Playlist.PlaylistExpander(this);
        ex.name="Audio460711/playlist_149";
        ex.source=
            Playlist.PlaylistSource.AUTOMATIC;
        ex.shuffleMode=this.getShuffleMode();
        ex.repeatMode=this.getRepeatMode();
        ex.ownerClassName=this.getClass().getName();
        // Set before startService, since the intent carries only resource ids and the file name.
        Audio460711_PlaylistManager.setCurrentPlaylist(ex.build());

        // The four arrays are read by index, so files, titles, descriptions and types must line
        // up.
        intent.putExtra(
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio460711_track_files);
        intent.putExtra(
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio460711_track_titles);
        intent.putExtra(
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio460711_track_descriptions);
        intent.putExtra(
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio460711_track_types);
        intent.putExtra(
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
            "Audio460711_playlist.json");
        // Asks the manager to save the expanded list.
        intent.putExtra(
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        this.startService(intent);
        // startRefreshing defers to onCreateOptionsMenu if the menu is not built yet.
        this.startRefreshing();
    }

    /**
     * Shows the current playlist and runs any pending auto-play. The first call creates the
     * adapter with this activity as context and both listeners; later calls swap the playlist into
     * the existing adapter. The saved scroll position is then restored.
     */
    private void refreshTrackList()
    {
        // Needs the recycler from onCreate.
        if (this.recyclerView==null) return;

        // Creating the adapter once keeps the layout manager and scroll state on later refreshes.
        if (this.recyclerView.getAdapter()==null)
        {
            this.recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout
                        .audio_list_row_audio460711));
        }
        else
        {
            // Existing adapter: only the playlist changes.
            PlaylistAdapter adapter=
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter!=null)
                adapter.setPlaylist(this.playlist);
        }

        // Runs after the data is set, so the position refers to the new list.
        this.restoreListPosition();

        // Without a bound service, autoPlayTrack stays set and onServiceConnected runs it later.
        if (this.playlist!=null&&this.audioService!=null)
        {
            // Plays only if the service is stopped, or paused on another playlist; example: paused
            // on this list, the request is dropped.
            if (this.autoPlayTrack>=0)
            {
                boolean same_playlist=
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The && binds tighter than ||, so this reads stopped, or paused with a different
                // playlist.
                if (
                    this.audioService.isStopped()
                        ||
                        this.audioService.isPaused()&&
                            !same_playlist)
                    this.playTrack(this.autoPlayTrack);

                // Cleared after one attempt so a later refresh does not replay it.
                this.autoPlayTrack=-1;
                this.autoPlayFirst=false;
        }
        else if (this.autoPlayFirst)
        {
            boolean same_playlist=
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped()||
                    this.audioService.isPaused()&&
                        !same_playlist)
                this.playTrack(0);

                this.autoPlayFirst=false;
            }
        }
    }

    /**
     * Private preferences under the AudioActivity name; they hold REPEAT_MODE and PLAYLIST_MODE.
     * The list position uses getPreferences instead, a separate file for each activity.
     */
    private SharedPreferences getAppPrefs()
    {
        return
            this.getSharedPreferences(
                "com.mivorio.dev717264.app887919.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Handles the return from the write-settings screen. If permission is now granted and a
     * request is pending, the storage-permission step resumes; otherwise the request is dropped.
     * Other request codes go only to super.
     */
    public @java.lang.Override void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        if (requestCode==REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
        {
            if (this.canWriteSettings())
            {
                // Both pending values must be set; -1 in either means nothing to resume.
                if (this.pendingPermissionType!=-1&&this.pendingTrackIndex!=-1)
                    this.setRingtoneWithPermission(
                        this.pendingPermissionType,
                        this.pendingTrackIndex);
            }
            else
            {
                // Permission still refused: the request ends here.
                this.pendingPermissionType=-1;
                this.pendingTrackIndex=-1;
            }
        }
        // Always forwarded so the base class sees its own results too.
        super.onActivityResult(requestCode,resultCode,data);
    }

    public @java.lang.Override void onBackPressed(){super.onBackPressed();}

    /**
     * Handles the control buttons by view id. Play hands this playlist to the service and plays
     * its current index; pause and stop go to the service. Prev and next use the service only
     * while it holds this list, and otherwise just move the local current index. Shuffle toggles
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    public void onClick(View v)
    {
        if (v!=null)
        {
            final int id=v.getId();
            // Ids are compared in order; an unknown id does nothing.
            if (id==R.id.play)
            {
                if (audioService!=null)
                {
                    // Play always replaces the service's playlist with this one, even if another
                    // list was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition=0;

                    Intent play_audio_service_intent=
                        new Intent(
                            this.audioService.getPlayAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    // With no playlist the service gets index 0.
                    play_audio_service_intent.putExtra(
                        "com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                        (playlist!=null) ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent with the play request.
                    play_audio_service_intent.putExtra(
                        "com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
                        0);
                    this.startService(play_audio_service_intent);

                    getEventName();
                    this.getString(R.string.Audio460711_activity_title);
                }
            }
            else if (id==R.id.pause)
            {
                if (audioService!=null)
                {
                    Intent pause_service_intent=
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(pause_service_intent);
                }
            }
            else if (id==R.id.stop)
            {
                if (audioService!=null)
                {
                    Intent stop_service_intent=
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(stop_service_intent);
                }
            }
            else if (id==R.id.prev)
            {
                // Service on this list: the service moves to the previous track itself.
                if (this.isPlayingThisPlaylist())
                {
                    Intent previous_intent=
                        new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(previous_intent);
                }
                else if (this.playlist!=null)
                {
                    // Otherwise only the local index moves; the next Play press starts from it,
                    // since Play sends getCurrentIndex.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter=
                        this.recyclerView.getAdapter();
                    if (adapter!=null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else if (id==R.id.next)
            {
                if (this.isPlayingThisPlaylist())
                {
                    Intent next_intent=
                        new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(next_intent);
                }
                else if (this.playlist!=null)
                {
                    // MANUAL is passed as the reason for the local move to the next track.
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter=
                        this.recyclerView.getAdapter();
                    if (adapter!=null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(
                        this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
            else if (id==R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so a press turns it off.
                if (this.getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL)
                    this.setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        this.getString(
                            R.string.audio_shuffle_is_on));
                else
                    this.setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(
                            R.string.audio_shuffle_is_off));
            }
            else if (id==R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode=this.getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        this.setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            this.getString(
                                R.string
                                    .repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        this.setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(
                                R.string
                                    .repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        this.setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            this.getString(
                                R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    protected @java.lang.Override void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the music controls, wires the buttons, sets up the list and restores the saved
     * state. It reads auto-play only on a fresh launch and then gets a playlist. If the manager is
     * not already busy, an expandable list is loaded through it and any other list is built from
     * the resource arrays and shown at once; if the manager is loading, the list arrives later by
     * broadcast.
     */
    public @java.lang.Override void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed in onStart and onStop to register and unregister the receivers.
        this.broadcastManager=
            LocalBroadcastManager.getInstance(
            this);

        this.setActivityTitle(R.string.Audio460711_activity_title);

        // The controls stub is inflated once here; each button lookup below relies on it.
        ViewStub controlsStub=
            (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub!=null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout rather than
            // taking a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View result=controlsStub.inflate();
            // A null result hides the stub instead of leaving an empty placeholder.
            if (result==null)
                controlsStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached for setPlayingState; the other buttons only get
        // this activity as their click listener.
        if (this.playButton==null)
            this.playButton=(ImageButton)this.findViewById(R.id.play);
        if (this.playButton!=null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton==null)
            this.pauseButton=(ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton!=null)
            this.pauseButton.setOnClickListener(this);

        ImageButton temp_imageButton=
            (ImageButton)this.findViewById(R.id.prev);
        if (temp_imageButton!=null)
            temp_imageButton.setOnClickListener(this);

        temp_imageButton=(ImageButton)this.findViewById(R.id.next);
        if (temp_imageButton!=null)
            temp_imageButton.setOnClickListener(this);

        temp_imageButton=
            (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (temp_imageButton!=null)
           temp_imageButton.setOnClickListener(this);

        temp_imageButton=
            (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (temp_imageButton!=null)
            temp_imageButton.setOnClickListener(this);

        // findViewById must find the recycler; refreshTrackList and updatePlaybackUi use it.
        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once and kept for the share fallback text.
        if (this.defaultTheme==-1)
            this.defaultTheme=AppTheme.getThemeId(this);
        boolean showingTrackInfoCurrent=false;
        // Keys here must match onSaveInstanceState.
        if (savedInstanceState!=null)
        {
            this.showingTrackInfo=
                savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoCurrent=this.showingTrackInfo;
            // The key is LastBad7Html on both sides.
            this.lastBadHtml=savedInstanceState.getString("LastBad7Html");
            AudioItem gettingTrackInfo=
                (AudioItem)savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            this.pendingItem=gettingTrackInfo;
            // A restored fetch counts as showing info, which makes the playlist load below use a
            // maximum age of 0.
            if (gettingTrackInfo!=null)
                showingTrackInfoCurrent=true;
            this.trackInfoTitle=
                savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum=
                savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear=
                savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast=
                savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription=
                savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY=
                savedInstanceState.getInt("TrackInfoScrollY",0);
            // The title is restored before any service data arrives, so rotation keeps the last
            // shown text.
            String statusText=
                savedInstanceState.getString("StatusText");
            this.statusText=statusText;
            if (statusText!=null)
                this.setTrackTitle(statusText);
            // A refresh in progress before recreation is replayed once the menu exists.
            this.refreshInProgress=
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction=
                savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable=
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent=this.getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay auto-play.
        if (intent!=null&&savedInstanceState==null)
        {
            // -1 when absent.
            this.autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification",false);
        }

        // Reset on every create.
        this.autoPlayFirst=false;

        // Skipped while the manager is already loading, so a second load is not started.
        if (!Audio460711_PlaylistManager.isLoading(this))
        {
            // The expandable case also turns on the refresh action.
            boolean streamsOnly=
                Playlist.isExpandable(this,R.array.Audio460711_track_types,R.array.Audio460711_track_files);
            this.playlistExpandable=streamsOnly;
            if (streamsOnly)
            {
                // Expandable lists get the refresh menu item.
                this.needRefreshAction=true;
                long maxAge=0L;
                // Example: fresh start with no dialog gives 86400000; a restored info dialog or
                // pending fetch gives 0.
                if (!this.showingTrackInfo&&!showingTrackInfoCurrent)
                    maxAge=86400000L;
                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored modes, and shown at once.
                Playlist.PlaylistExpander ex=
                    new Playlist.PlaylistExpander(this);
                ex.name="Audio460711/playlist_149";
                Playlist.PlaylistExpander tracks=
                    ex.addTracks(
                        this,
                        R.array.Audio460711_track_files,
                        R.array.Audio460711_track_titles,
                        R.array.Audio460711_track_descriptions,
                        R.array.Audio460711_track_types);
                tracks.source=
                    Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode=this.getShuffleMode();
                tracks.repeatMode=this.getRepeatMode();
                tracks.ownerClassName=this.getClass().getName();
                // The built playlist is owned by this activity until a service adopts it.
                this.playlist=tracks.build();

                // Also runs any pending auto-play if the service is already bound.
                this.refreshTrackList();
            }
        }
        else
        {
            // On recreation these flags were restored from the bundle, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState==null)
            {
                this.playlistExpandable=
                    Playlist.isExpandable(this,R.array.Audio460711_track_types,R.array.Audio460711_track_files);
                this.needRefreshAction=this.playlistExpandable;
            }

            // If the manager is expanding, the refresh indicator is shown until the
            // PLAYLIST_EXPANDED broadcast.
            if (Audio460711_PlaylistManager.isExpanding(this))
                this.startRefreshing();
        }

        // Volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(
            this,(LinearLayout)findViewById(R.id.contentAdLayout));

        // The display can be null, leaving lastRotation at -1.
        Display display=
            ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display!=null)
            this.lastRotation=display.getRotation();

        // -1 takes both colours from the theme.
        this.applyThemeColor(-1);
    }

    protected @java.lang.Override void onUserLeaveHint(){}

    /**
     * Inflates the options menu. Share is forced into the action bar or removed, the refresh item
     * is kept only when needRefreshAction is set, and a refresh requested earlier is replayed now
     * that the item exists.
     */
    public @java.lang.Override boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,menu);

        // With shareVisible false the share item is removed.
        if (shareVisible)
        {
            MenuItem itemShare=menu.findItem(R.id.share);
            if (itemShare!=null)
            {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always sits in the action bar.
                int SHOW_AS_ACTION_ALWAYS=2;
                itemShare.setShowAsAction(SHOW_AS_ACTION_ALWAYS);
                if (itemShare!=null)
                {
                    itemShare.setShowAsAction(SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshMenuItem is captured first because startRefreshing needs it to expand the action
        // view.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem=menu.findItem(R.id.refresh);
            if (this.refreshInProgress)
                this.startRefreshing();
        }
        else
        {
            // Without the refresh action the field is cleared, so start and stop refreshing only
            // track the flag.
            this.refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }

        // The return value comes from the base class's createOptionsMenu.
        return super.createOptionsMenu(inflater,menu);
    }

    /**
     * Saves the list position and the playlist's state and index whenever the activity leaves the
     * foreground.
     */
    public @java.lang.Override void onPause()
    {
        super.onPause();
        // Runs on every pause, so restoreListPosition in refreshTrackList sees the latest scroll
        // position.
        saveListPosition();
        this.retainingInstance=false;
    }

    /**
     * Builds the two dialogs. The info dialog wraps trackInfoView and clears showingTrackInfo on
     * OK or cancel; the progress dialog is indeterminate, and cancelling it cancels the fetch and
     * removes the dialog. Other ids go to super.
     */
    protected @java.lang.Override Dialog onCreateDialog(int id)
    {
        final Dialog dialog;
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                // The view is inflated once per dialog build and reused by onPrepareDialog.
                this.trackInfoView=
                    LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,null);

                dialog=new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener()
                    {
                        // Closing with OK also ends the showing state, so the state saved next
                        // time does not reopen it.
                        public final void onClick(DialogInterface dialog,int which) { showingTrackInfo=false; }
                    }).setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo=false;
                            }
                        }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // The fetch is started in onPrepareDialog, not here, so it runs each time the
                // dialog is shown.
                final ProgressDialog progressDialog=
                    new ProgressDialog(this);
                dialog=progressDialog;
                progressDialog.setMessage(
                    this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelling only acts while a fetch is running.
                            if (infoTask!=null)
                            {
                                infoTask.cancel(true);
                                infoTask=null;
                                pendingItem=null;
                                // Removing the dialog means the next request builds it afresh and
                                // its onPrepareDialog starts a new fetch.
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                break;
            }
            default:
            {
                dialog=super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs the selected context action. The item id is the track index and the group the action;
     * an id of -1 goes to super. Track info, ringtone, notification, alarm, share, download, cache
     * and playback groups are handled here; handled groups return true.
     */
    public @java.lang.Override boolean onContextItemSelected(MenuItem item)
    {
        int id=item.getItemId();
        // Items added elsewhere without a track index use -1 and go to the base class.
        if (id==-1)
            return super.onContextItemSelected(item);

        int groupId=item.getGroupId();
        // Info only records the item and shows the progress dialog; onPrepareDialog picks the task
        // and starts it.
        if (groupId==MENU_TRACK_INFO)
        {
            if (this.playlist!=null)
            {
                AudioItem infoItem=this.playlist.getItem(id);
                if (infoItem!=null)
                {
                    // pendingItem must be set before showDialog, because onPrepareDialog reads it.
                    this.pendingItem=infoItem;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // Handled even without a playlist.
            return true;
        }

        switch (groupId)
        {
            // Settings write access is checked first; storage permission is handled by
            // setRingtoneWithPermission.
            case MENU_SET_RINGTONE:
            {
                if (this.ringtoneAllowed)
                {
                    // Passing 1 here, 2 for notification and 3 for alarm; these become request
                    // codes and map to setMediaAs types.
                    if (this.canWriteSettings())
                        this.setRingtoneWithPermission(1,id);
                    else
                        this.requestWriteSettingsPermission(1,id);
                }
                break;
            }
            case MENU_SET_NOTIFICATION:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        this.setRingtoneWithPermission(
                            2,id);
                    else
                        this.requestWriteSettingsPermission(
                            2,id);
                }
                break;
            }
            case MENU_SET_ALARM:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        this.setRingtoneWithPermission(
                            3,id);
                    else
                        this.requestWriteSettingsPermission(
                            3,id);
                }
                break;
            }
            // Per-track sharing: sends the track's description as plain text, or the app name
            // fallback if it is empty.
            case MENU_SHARE:
            {
                if (shareAllowed)
                {
                    Intent shareIntent=null;
                    if (this.playlist!= null)
                    {
                        AudioItem shareItem=
                            this.playlist.getItem(id);
                        if (shareItem!=null)
                        {
                            // describeTrack always formats with listening_to.
                            String shareText=
                                this.describeTrack(shareItem);
                            // The length check guards against an empty formatted text.
                            shareText=
                                (shareText.length()==0)
                                    ? this.getString(
                                        R.string
                                            .listening_to,
                                        AppTheme.getAppName(this,defaultTheme))
                                    : shareText;

                            shareIntent=
                                new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                Intent.EXTRA_TEXT,
                                shareText);
                        }
                        else
                            Toast.makeText(
                                this,
                                R.string
                                    .error_could_not_get_selected_item,
                                 Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(
                            this,
                            R.string
                                .error_no_playlist,
                                Toast.LENGTH_LONG).
                                    show();

                    if (shareIntent!=null)
                        this.startActivity(shareIntent);
                }
                break;
            }
            // Downloads a track and plays it when done. A play intent for the track is wrapped in
            // a PendingIntent and handed to the cache service, through a direct call if it is
            // bound or else through a DOWNLOAD intent. Only downloadable, non-live items qualify.
            case MENU_DOWNLOAD_AND_PLAY:
            {
                if (this.playlist!=null)
                {
                    AudioItem cacheItem=this.playlist.getItem(id);
                    // Live streams and items that cannot be downloaded are ignored.
                    if (cacheItem!=null&&
                            cacheItem.isDownloadable()&&
                            !cacheItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one; PendingIntents are matched on request code and intent, not on
                        // extras, so reusing a code would carry an old track's extras.
                        int requestCode=IdGenerator.next();
                        Playlist playlist=this.playlist;
                        String title=cacheItem.title;

                        Intent service_intent=
                            new Intent(
                                "com.mivorio.dev717264.app887919.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        service_intent.putExtra(
                            "com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                            id);
                        service_intent.putExtra(
                            "com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
                            0);

                        // The playlist id and the manager's prefix are sent so the service can
                        // identify the list when the download finishes.
                        if (playlist!=null)
                            service_intent.putExtra(
                                "com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
                                playlist.id);
                        // The manager's action prefix goes with the playlist id.
                        service_intent.putExtra(
                            "com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio460711_PlaylistManager.getActionPrefix());

                        if (
                            title!=null&&
                                !title.
                                    isEmpty())
                            service_intent.putExtra(
                                "com.mivorio.dev717264.app887919.extra.TITLE",
                                title);

                        // A separate PendingIntent for the manager's load intent, again with its
                        // own request code.
                        Intent load_intent=
                            Audio460711_PlaylistManager.createLoadIntent(
                                this,
                                "Audio460711_playlist.json");
                        service_intent.putExtra(
                            "com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,IdGenerator.next(),load_intent,0));

                        // Flags 0 create or reuse a PendingIntent for this request code.
                        PendingIntent pendingIntent=
                            PendingIntent.getService(this,requestCode,service_intent,0);

                        // A null PendingIntent means the request cannot be made, and a toast says
                        // so.
                        if (pendingIntent!=null)
                        {
                            // Bound cache service: direct call; otherwise the service is started
                            // with the same request as extras.
                            if (this.cacheService!=null)
                                this.cacheService.
                                    download(cacheItem.uri,false,true,pendingIntent);
                            else
                            {
                                // Application context, with the uri, autoplay true and the
                                // PendingIntent to run afterwards.
                                Intent intent=
                                    new Intent(
                                        "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                    "com.mivorio.dev717264.app887919.extra.FROM_URI",
                                    cacheItem.uri);
                                intent.putExtra(
                                    "com.mivorio.dev717264.app887919.extra.AUTOPLAY",
                                    true);
                                intent.putExtra(
                                    "com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getString(R.string.Audio460711_activity_title);
                        }
                        else
                            Toast.makeText(
                                this,
                                R.string
                                    .error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download only: queued directly if the cache service is bound, otherwise sent as a
            // DOWNLOAD intent with autoplay false.
            case MENU_DOWNLOAD:
            {
                if (this.playlist!=null)
                {
                    AudioItem cacheItem=this.playlist.getItem(id);
                    if (cacheItem!=null&&
                            cacheItem.isDownloadable()&&
                            !cacheItem.type.isLiveStream())
                    {
                        // Same fallback as above but without a play request.
                        if (this.cacheService==null)
                        {
                            Intent service_intent=
                                new Intent(
                                    "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            service_intent.putExtra(
                                "com.mivorio.dev717264.app887919.extra.FROM_URI",
                                cacheItem.uri);
                            service_intent.putExtra(
                                "com.mivorio.dev717264.app887919.extra.AUTOPLAY",
                                false);
                            this.startService(service_intent);
                        }
                        else
                            this.cacheService.queueDownload(cacheItem.uri);
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_CANCEL_DOWNLOAD:
            {
                if (this.playlist!=null&&this.cacheService!=null)
                {
                    AudioItem cacheItem=this.playlist.getItem(id);
                    if (cacheItem!=null)
                        this.cacheService.cancelDownload(cacheItem.uri);
                }
                break;
            }
            // Both play groups start the track by index.
            case MENU_PLAY:
            case MENU_PLAY_TRACK:
            {
                this.playTrack(id);
                getEventName();
                this.getString(R.string.Audio460711_activity_title);
                break;
            }
            // Pause and stop act only when the service holds this list and the chosen track is its
            // current one; other rows are ignored.
            case MENU_PAUSE:
            {
                // The && chain short-circuits, so getPlaylist is called only with a bound service
                // and a playlist.
                if (this.audioService!=null&&this.playlist!=null&&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist())&&
                        this.playlist.isCurrentIndex(id))
                {
                    this.audioService.startPosition=0;
                    this.audioService.setAutoPlay(false);
                    this.startService(
                        new Intent(
                            this.audioService.getPauseAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                }
                break;
            }
            case MENU_STOP:
            {
                if (this.audioService!=null&&this.playlist!=null&&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist())&&
                        this.playlist.isCurrentIndex(id))
                {
                    this.audioService.startPosition=0;
                    this.audioService.setAutoPlay(false);
                    this.startService(
                        new Intent(
                            this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                }
                break;
            }
            // Restart: for the current track of this list the service seeks to 0. In either branch
            // a bound cache service has the item's size reset to 0, and the list is redrawn when
            // something changed.
            case MENU_RESTART:
            {
                if (this.audioService!=null&&this.playlist!=null)
                {
                    boolean adapter_dirty=false;
                    // Seeking happens only for the track this list is playing.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())&&
                            this.playlist.isCurrentIndex(id))
                    {
                        this.audioService.startPosition=0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService!=null)
                            this.cacheService.setItemSize(
                                this.playlist.getUri(id),0);
                        adapter_dirty=true;
                    }
                    else if (this.cacheService!=null)
                    {
                        this.cacheService.setItemSize(
                            this.playlist.getUri(id),0);
                        adapter_dirty=true;
                    }

                    // Nothing is redrawn if neither branch acted.
                    if (adapter_dirty)
                    {
                        RecyclerView.Adapter recycler_adapter=
                            this.recyclerView.getAdapter();
                        if (recycler_adapter!=null)
                            recycler_adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file for the track, directly or with a DELETE intent if the cache
            // service is not bound.
            case MENU_DELETE_FROM_CACHE:
            {
                if (this.playlist!=null)
                {
                    AudioItem cacheItem=
                        this.playlist.getItem(id);
                    // A missing item does nothing.
                    if (cacheItem!=null)
                        if (this.cacheService==null)
                        {
                            Intent service_intent=
                                new Intent(
                                    "com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            service_intent.putExtra(
                                "com.mivorio.dev717264.app887919.extra.FROM_URI",
                                cacheItem.uri);
                            this.startService(service_intent);
                        }
                        else
                            this.cacheService.deleteCache(cacheItem.uri);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Cancels a running fetch, forgets the pending item and the service reference, and stops the
     * blink timer; unbinding and unregistering happen in onStop.
     */
    public @java.lang.Override void onDestroy()
    {
        if (this.infoTask!=null)
        {
            this.infoTask.cancel(true);
            this.infoTask=null;
        }
        this.pendingItem=null;

        // Dropping the reference keeps late callbacks on this instance from reaching the service.
        this.audioService=null;

        if (this.blinker!=null)
        {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and expands the playlist, repeat
     * items set the mode when a playlist exists, share builds the now-playing text, and stop sends
     * the stop action. Items marked unhandled go on to super.
     */
    public @java.lang.Override boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled=true;
                break;
            }
            case R.id.refresh:
            {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getString(R.string.Audio460711_activity_title);
                handled=true;
                break;
            }
            // Repeat options count as handled only with a playlist; without one they fall through
            // to super.
            case R.id.repeat_mode_all:
            {
                handled=this.playlist!=null;
                if (handled)
                    this.setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                handled=this.playlist!=null;
                if (handled)
                    this.setRepeatMode(
                        Playlist.RepeatMode.OFF,null);
                break;
            }
            case R.id.repeat_mode_single:
            {
                handled=this.playlist!=null;
                if (handled)
                    this.setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,null);
                break;
            }
            // Share prefers the service's now-playing text when its player is prepared and the
            // text is not the placeholder, adding the uri for remote items; otherwise it describes
            // the playlist's current track, and an empty result becomes the app name.
            case R.id.share:
            {
                String shareText="";

                // Only a prepared player gives a now-playing text worth sharing.
                if (this.audioService!=null&&
                        this.audioService.isPrepared())
                {
                    String trackName=this.audioService.getNowPlayingText();
                    if (trackName!=null&&trackName.length()>0&&
                        !trackName.equals(
                            this.getString(R.string.no_track)))
                        shareText=this.getString(
                            R.string.listening_to,
                            trackName);

                    // The remote uri is appended after a space if there is already text.
                    AudioItem item2=this.audioService.getCurrentItem();
                    if (item2!=null&&item2.isRemote())
                    {
                        if (shareText.length()>0)
                            shareText=shareText+" ";
                        shareText=shareText+item2.uri;
                    }
                }
                else if (this.playlist!=null&&this.playlist.getCurrentIndex()!=-1)
                    shareText=this.describeTrack(this.playlist.getCurrentItem());

                // Example: nothing prepared and no current index gives listening_to with the app
                // name.
                shareText=(shareText.length()==0) ?
                    this.getString(
                        R.string.listening_to,
                        AppTheme.getAppName(
                            this,
                            defaultTheme)) : shareText;

                Intent shareIntent=
                    new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    shareText);
                this.startActivity(shareIntent);
                handled=true;
                break;
            }
            // Both shuffle options change the mode silently and report unhandled, so super also
            // receives them.
            case R.id.shuffle_mode_off:
            {
                this.setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null);
                handled=false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                this.setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null);
                handled=false;
                break;
            }
            // Stop is reported as handled even with no service.
            case R.id.stop:
            {
                if (audioService!=null)
                {
                    Intent intent=new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    this.startService(intent);
                }
                handled=true;
                break;
            }
            default:
            {
                handled=false;
                break;
            }
        }

        // Unhandled items, and the shuffle options, reach the base class.
        return handled||super.onOptionsItemSelected(item);
    }

    /**
     * Prepares a dialog just before it is shown. The info dialog's sections are filled from the
     * trackInfo fields, and each empty one is hidden with its heading and divider. For the
     * progress dialog a fetch is started according to the kind of item; with no pending item the
     * dialog is removed.
     */
    protected @java.lang.Override void onPrepareDialog(int id,Dialog dialog)
    {
        super.onPrepareDialog(id,dialog);

        // super runs first for every id.
        if (id==DIALOG_SHOW_TRACK_INFO)
        {
            // The view is filled only while showingTrackInfo is set.
            if (this.showingTrackInfo&&this.trackInfoView!=null)
            {
                TextView titleText=(TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText!=null)
                {
                    // An empty title shows the track_has_no_title string.
                    String title=this.trackInfoTitle;
                    title=(title!=null&&
                        title.length()>0) ? title :
                        this.getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artist_heading=
                    this.trackInfoView.findViewById(R.id.artist_heading);
                View artist_line=this.trackInfoView.findViewById(R.id.
                    artist_line);
                TextView artistText=
                    (TextView)this.trackInfoView.findViewById(R.id.
                        artist_text);
                String artistString=this.trackInfoArtist;

                // Each section follows the same rule: a non-empty value shows heading, line and
                // text, while an empty or null one hides all three.
                boolean hasArtist=
                    artistString!=null&&artistString.length()>0;
                if (hasArtist)
                {
                    if (artist_heading!=null)
                        artist_heading.setVisibility(View.VISIBLE);
                    if (artist_line!=null)
                        artist_line.setVisibility(View.VISIBLE);
                    if (artistText!=null)
                    {
                        artistText.setText(artistString);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artist_heading!=null)
                        artist_heading.setVisibility(View.GONE);
                    if (artist_line!=null)
                        artist_line.setVisibility(View.GONE);
                    if (artistText!=null)
                        artistText.setVisibility(View.GONE);
                }

                View album_heading=
                    this.trackInfoView.findViewById(R.id.album_heading);
                View album_line=
                    this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText=
                    (TextView)this.trackInfoView.findViewById(R.id.album_text);
                String albumString=this.trackInfoAlbum;

                boolean hasAlbum=
                    albumString!=null&&albumString.length()>0;
                if (hasAlbum)
                {
                    if (album_heading!=null)
                        album_heading.setVisibility(View.VISIBLE);
                    if (album_line!=null)
                        album_line.setVisibility(View.VISIBLE);
                    if (albumText!=null)
                    {
                        albumText.setText(albumString);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (album_heading!=null)
                        album_heading.setVisibility(View.GONE);
                    if (album_line!=null)
                        album_line.setVisibility(View.GONE);
                    if (albumText!=null)
                        albumText.setVisibility(View.GONE);
                }

                View year_heading=this.trackInfoView.findViewById(R.id.year_heading);
                View year_line=this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText=
                    (TextView)this.trackInfoView.findViewById(R.id.year_text);
                String yearString=this.trackInfoYear;

                boolean hasYear=yearString!=null&&
                        yearString.length()>0;
                if (hasYear)
                {
                    if (year_heading!=null)
                        year_heading.setVisibility(View.VISIBLE);
                    if (year_line!=null)
                        year_line.setVisibility(View.VISIBLE);
                    if (yearText!=null)
                    {
                        yearText.setText(yearString);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (year_heading!=null)
                        year_heading.setVisibility(View.GONE);
                    if (year_line!=null)
                        year_line.setVisibility(View.GONE);
                    if (yearText!=null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcast_heading=
                    this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line=
                    this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText=
                    (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcastString=this.trackInfoShoutcast;

                boolean hasShoutcastInfo=
                    shoutcastString!=null&&
                        shoutcastString.length()>0;
                if (hasShoutcastInfo)
                {
                    if (shoutcast_heading!=null)
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    if (shoutcast_line!=null)
                        shoutcast_line.setVisibility(View.VISIBLE);
                    if (shoutcastText!=null)
                    {
                        shoutcastText.setText(shoutcastString);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcast_heading!=null)
                        shoutcast_heading.setVisibility(View.GONE);
                    if (shoutcast_line!=null)
                        shoutcast_line.setVisibility(View.GONE);
                    if (shoutcastText!=null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View description_header=this.trackInfoView.findViewById(R.id.description_heading);
                View description_line=this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText=
                    (TextView)this.trackInfoView.findViewById(R.id.description_text);
                String descriptionString=this.trackInfoDescription;

                boolean hasDescription=
                    descriptionString!=null&&
                        descriptionString.length()>0;
                if (hasDescription)
                {
                    if (description_header!=null)
                        description_header.setVisibility(View.VISIBLE);
                    if (description_line!=null)
                        description_line.setVisibility(View.VISIBLE);
                    if (descriptionText!= null)
                    {
                        descriptionText.setText(descriptionString);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier could be limited by the old content's height.
                        final ScrollView scrollView=(ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView!=null)
                            scrollView.post(
                                new Runnable()
                                {
                                public void run()
                                {
                                    scrollView.scrollTo(
                                        0,Audio460711.this.trackInfoScrollY);
                                }
                                });
                    }
                }
                else
                {
                    if (description_header!=null)
                        description_header.setVisibility(View.GONE);
                    if (description_line!=null)
                        description_line.setVisibility(View.GONE);
                    if (descriptionText!=null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id==DIALOG_GETTING_TRACK_INFO)
        {
            // Copied to a final local so the callbacks can use it.
            final AudioItem item=this.pendingItem;
            if (item!=null)
            {
                // Live streams: the stream-info task runs only when isNewBadHtml accepts the uri;
                // otherwise empty info is shown straight away.
                if (item.type.isLiveStream())
                {
                    // Example: a uri equal to lastBadHtml skips the fetch.
                    if (isNewBadHtml(item.uri))
                    {
                        this.pendingItem=item;
                        StreamInfoTask task=
                            new StreamInfoTask(
                                new TrackInfoTask.Listener()
                                {
                                    public void onTrackInfo(TrackMetadata info)
                                    {
                                        showTrackInfo(item,info);
                                    }
                                });
                        this.infoTask=task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // Empty info shows the item title and description alone.
                    this.showTrackInfo(item,TrackMetadata.empty());
                    return;
                }

                this.pendingItem=item;
                TrackInfoTask.Listener callback=
                    new TrackInfoTask.Listener()
                    {
                        public void onTrackInfo(TrackMetadata info)
                        {
                            showTrackInfo(item,info);
                        }
                    };

                // Assets are read through an AssetFileDescriptor; everything else is fetched from
                // its uri by RemoteInfoTask.
                if (item.isAsset())
                {
                    AssetInfoTask task=new AssetInfoTask(callback);
                    this.infoTask=task;
                    try
                    {
                        String filename=item.uri;
                        // Example: uri track.mp3 with no playlist gives
                        // Audio460711/playlist_149/track.mp3; an empty or null folder leaves the
                        // uri alone.
                        String folder=this.playlist!=null ? this.playlist.folder : "Audio460711/playlist_149";
                        String path=(folder!=null&&!"".equals(folder)) ?
                            folder+"/"+filename : filename;
                        // openFd throws IOException when the asset cannot be opened, which leads
                        // to the catch below.
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ioe)
                    {
                        // The failed task is dropped before the fallback result is shown.
                        ioe.printStackTrace();
                        this.infoTask=null;
                        this.pendingItem=null;
                        // The empty result is posted rather than shown directly, so the dialog
                        // work runs after onPrepareDialog returns.
                        if (this.handler!=null)
                            this.handler.post(
                                new Runnable()
                                {
                                    public void run()
                                    {
                                        showTrackInfo(item,TrackMetadata.empty());
                                    }
                                });
                        return;
                    }
                }

                // Any other item goes through the remote task with its uri.
                RemoteInfoTask task=new RemoteInfoTask(callback);
                this.infoTask=task;
                task.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item, for example after cancelling, the progress dialog is removed
            // on the next loop pass.
            if (this.handler!=null)
                this.handler.post(
                    new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
        }
    }

    /**
     * Checks the shuffle and repeat options that match the effective modes before the menu opens.
     */
    public @java.lang.Override boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item=menu.findItem(R.id.shuffle_mode);
        if (item!=null)
        {
            SubMenu submenu=item.getSubMenu();
            if (submenu!=null)
            {
                // Only SEQUENTIAL checks off; every other mode checks on.
                MenuItem selected=
                    submenu.findItem(
                        (this.getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL) ?
                            R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on);
                if (selected!=null)
                    selected.setChecked(true);
            }
        }

        item=menu.findItem(R.id.repeat_mode);
        if (item!=null)
        {
            SubMenu submenu=item.getSubMenu();
            if (submenu!=null)
            {
                // Example: ALL_TRACKS checks repeat_mode_all; anything that is not ONE_TRACK or
                // ALL_TRACKS checks off.
                Playlist.RepeatMode repeat_mode=this.getRepeatMode();
                int selected_id= R.id.repeat_mode_off;
                switch ( repeat_mode)
                {
                    case ONE_TRACK:
                    {
                        selected_id= R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        selected_id= R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }

                item=submenu.findItem(selected_id);
                if (item!=null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission flow. Request codes 1 to 3 are the sound types from
     * setRingtoneWithPermission, and a grant calls setMediaAs with 1, 2 or 4; other codes go to
     * super. The pending values are cleared in every case.
     */
    public @java.lang.Override void onRequestPermissionsResult(
        int requestCode,String permissions[],int[] grantResults)
    {
        switch (requestCode)
        {
            // Needs at least one result and a grant in the first slot; an empty array, as after an
            // interrupted request, does nothing.
            case 1:
            {
                if (grantResults.length>0&&
                        grantResults[0]==PackageManager.PERMISSION_GRANTED)
                {
                    int trackIndex=this.pendingTrackIndex;
                    this.setMediaAs(trackIndex,1);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length>0&&
                        grantResults[0]==PackageManager.PERMISSION_GRANTED)
                {
                    int trackIndex=
                        this.pendingTrackIndex;
                    this.setMediaAs(trackIndex,2);
                }
                break;
            }
            // Alarm: request code 3 maps to setMediaAs type 4.
            case 3:
            {
                if (grantResults.length> 0&&
                        grantResults[0]==PackageManager.PERMISSION_GRANTED)
                {
                    int trackIndex=
                        this.pendingTrackIndex;
                    this.setMediaAs(trackIndex,4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(
                    requestCode,permissions,grantResults);
            }
        }

        // Cleared after every result so a later write-settings return finds nothing pending.
        this.pendingPermissionType=-1;
        this.pendingTrackIndex=-1;
    }

    /**
     * For expandable playlists, refreshes ads and follows the manager's saved status: EXPANDED
     * expands again, SAVED reloads with a 24-hour age, and any other status does nothing.
     */
    protected @java.lang.Override void onRestart(){super.onRestart();
        // Non-expandable playlists are built in onCreate and need nothing here.
        if (this.playlistExpandable)
        {
            AdManager.
                refresh();
            // getSavedStatus returns the manager's stored status for this playlist.
            PlaylistStatus status=
                Audio460711_PlaylistManager.getSavedStatus(this);
            if (status==PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (status==PlaylistStatus.SAVED)
                this.loadPlaylist(86400000L);
        }
    }

    public @java.lang.Override void onResume(){super.onResume();}

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * three receivers, drops the cached title view and seek bar, and stops the refresh indicator.
     */
    public @java.lang.Override void onStop()
    {
        super.onStop();

        // Saving is skipped if the manager is already saving.
        if (this.playlistExpandable)
            if (!Audio460711_PlaylistManager.isSaving(this))
                savePlaylistToFile();

        // The task is cancelled so its loop stops between tracks and onPostExecute skips the
        // redraw.
        if (this.cacheTask!=null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask=null;
        }

        // bindRequested covers a bind still waiting for its connection; both connections were
        // bound together in onStart.
        if (this.serviceBound||this.bindRequested)
        {
            this.unbindService(this.serviceConnection);
            unbindService(cacheConnection);
            this.serviceBound=false;
            this.bindRequested=false;
        }

        // Each receiver is unregistered and nulled, so onStart registers a fresh one next time.
        if (this.audioServiceReceiver!=null)
        {
            this.broadcastManager.unregisterReceiver(
                this.audioServiceReceiver);
            this.audioServiceReceiver=null;
        }

        if (this.ringtoneReceiver!=null)
        {
            this.broadcastManager.unregisterReceiver(
                this.ringtoneReceiver);
            this.ringtoneReceiver=null;
        }

        if (this.playlistReceiver!=null)
        {
            this.broadcastManager.unregisterReceiver(
                this.playlistReceiver);
            this.playlistReceiver=null;
        }

        // The views are looked up again after restart, and a null titleView lets updatePlaybackUi
        // rewrite the title.
        this.titleView=null;
        this.seekBar=null;

        // The menu may already be gone, so only the flag is certain to be cleared.
        this.stopRefreshing();
    }

    /**
     * Binds the audio and cache services, registers the three local receivers, and refreshes the
     * controls. The refresh usually runs before onServiceConnected, so the idle state shows first.
     */
    public @java.lang.Override void onStart()
    {
        super.onStart();
        // Read from the podcast preferences on every start.
        this.playerType=PodcastPreferences.getPlayerType(this);

        // Both bindings are made together and guarded by the same two flags.
        if (!this.serviceBound&&!this.bindRequested)
        {
            this.bindRequested=true;

            // Binding with the START action and player type 0; BIND_AUTO_CREATE creates the
            // service if needed.
            Intent startIntent=
                new Intent(
                    "com.mivorio.dev717264.app887919.audio.action.START",null,this,AudioService.class);
            startIntent.putExtra(
                "com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
                0);
            this.bindService(startIntent,this.serviceConnection,Context.BIND_AUTO_CREATE);
            // The cache binding has no flag of its own, and cacheConnection starts the sync task
            // when it connects.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The five service broadcasts handled by AudioServiceReceiver; CATEGORY_DEFAULT is added
        // to the filter.
        if (this.audioServiceReceiver==null)
        {
            IntentFilter filter_audioServiceReceiver=
                new IntentFilter(
                    "com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter_audioServiceReceiver.addAction(
                "com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter_audioServiceReceiver.addAction(
                "com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter_audioServiceReceiver.addAction(
                "com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter_audioServiceReceiver.addAction(
                "com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter_audioServiceReceiver.addCategory(
                Intent.CATEGORY_DEFAULT);

            // new never returns null, so registration always happens here.
            this.audioServiceReceiver=new AudioServiceReceiver();
            if (this.audioServiceReceiver!=null)
                this.broadcastManager.registerReceiver(
                    this.audioServiceReceiver,filter_audioServiceReceiver);
        }

        // Ringtone results from SetRingtoneService.
        if (this.ringtoneReceiver==null)
        {
            IntentFilter filter_ringtoneReceiver=
                new IntentFilter(
                    "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter_ringtoneReceiver.addAction(
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter_ringtoneReceiver.addCategory(
                Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver= new SetRingtoneReceiver();
            if (this.ringtoneReceiver!=null)
                this.broadcastManager.registerReceiver(
                    this.ringtoneReceiver,filter_ringtoneReceiver);
        }

        // The five manager broadcasts for this activity's playlist.
        if (this.playlistReceiver==null)
        {
            IntentFilter filter_playlistReceiver=
                new IntentFilter(
                    "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter_playlistReceiver.addAction(
                "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter_playlistReceiver.addAction(
                "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter_playlistReceiver.addAction(
                "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter_playlistReceiver.addAction(
                "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.broadcast.ERROR");
            filter_playlistReceiver.addCategory(
                Intent.CATEGORY_DEFAULT);

            this.playlistReceiver=new PlaylistManagerReceiver();
            if (this.playlistReceiver!=null)
                this.broadcastManager.registerReceiver(
                    this.playlistReceiver,filter_playlistReceiver);
        }

        // Also resets the seek bar reference, cleared in onStop.
        updatePlaybackUi();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears it.
     */
    public @java.lang.Override Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog text, the pending fetch, refresh flags and the title. The
     * description's scroll offset is read from the live view only while the dialog is showing.
     */
    public @java.lang.Override void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        AudioItem temp_item;
        temp_item=this.pendingItem;
        // A pending item is saved only when there is one; onCreate treats its presence as the
        // dialog being active.
        if (temp_item!=null)
            savedInstanceState.putParcelable("GettingTrackInfo",temp_item);
        savedInstanceState.putString(
            "LastBad7Html",this.lastBadHtml);
        savedInstanceState.putBoolean( "ShowingTrackInfo",this.showingTrackInfo);
        // The scroll offset is taken only from an open dialog, so the last value is not
        // overwritten by a hidden one.
        if (this.showingTrackInfo)
        {
            View temp_trackInfoView=this.trackInfoView;
            if (temp_trackInfoView!=null)
            {
                View scrollview=temp_trackInfoView.
                    findViewById(R.id.scrollview);
                if (scrollview!=null)
                {
                    this.trackInfoScrollY=
                        scrollview.getScrollY();
                    savedInstanceState.putInt(
                       "TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(
            "TrackInfoTitle",this.trackInfoTitle);
        savedInstanceState.putString(
            "TrackInfoAlbum",this.trackInfoAlbum);
        savedInstanceState.putString(
            "TrackInfoArtist",this.trackInfoArtist);
        savedInstanceState.putString(
            "TrackInfoYear",this.trackInfoYear);
        savedInstanceState.putString(
            "TrackInfoShoutcast",
            this.trackInfoShoutcast);
        savedInstanceState.putString(
            "TrackInfoDescription",
            this.trackInfoDescription);
        // Saved under StartProgressWhenActionReady, the key onCreate reads back.
        savedInstanceState.putBoolean(
            "StartProgressWhenActionReady",this.refreshInProgress);
        savedInstanceState.putBoolean(
            "NeedRefreshAction",this.needRefreshAction);
        savedInstanceState.putBoolean(
            "PlaylistIsExpandable",this.playlistExpandable);
        // Restored and shown by onCreate.
        savedInstanceState.putString("StatusText",this.statusText);
    }


    /**
     * Scrolls the list to the saved first fully visible row; 0 if none was saved.
     */
    private void restoreListPosition()
    {
        // getPreferences is tied to this activity, unlike getAppPrefs.
        SharedPreferences prefs=this.getPreferences(MODE_PRIVATE);
        if (prefs!=null)
        {
            int index=prefs.getInt("listIndex",0);
            if (layoutManager!=null)
                layoutManager.scrollToPosition(index);
        }
    }
    /**
     * Saves the first fully visible row and, with a playlist, its player state name and current
     * index; nothing is saved without a layout manager.
     */
    private void saveListPosition()
    {
        if (layoutManager!=null)
        {
            // NO_POSITION, as with an empty list, is stored as 0.
            int index=layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index==RecyclerView.NO_POSITION)
                index=0;

            SharedPreferences prefs=this.getPreferences(MODE_PRIVATE);
            if (prefs!=null)
            {
                SharedPreferences.Editor prefsEditor=prefs.edit();
                if (prefsEditor!=null)
                {
                    prefsEditor.putInt("listIndex",index);
                    if (this.playlist!=null)
                    {
                        // The state is stored by enum name.
                        prefsEditor.putString("playerState",this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack",this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    /**
     * Returns the effective shuffle mode: the stored preference first, then the playlist's, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // loadShuffleMode is null only when preferences cannot be opened, because getString falls
        // back to SEQUENTIAL.
        Playlist.ShuffleMode mode=this.loadShuffleMode();
        if (mode==null)
            if (this.playlist!=null)
                mode=this.playlist.shuffleMode;
            else if (this.audioService!=null)
                mode=this.audioService.getShuffleMode();
            else
                mode=Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }
    /**
     * Same rules for repeat: stored preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode=this.loadRepeatMode();
        if (mode==null)
            if (this.playlist!=null)
                mode=this.playlist.repeatMode;
            else if (this.audioService!=null)
                mode=this.audioService.getRepeatMode();
            else
                mode=Playlist.RepeatMode.OFF;
        return mode;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException if the stored
     * text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode=null;
        SharedPreferences prefs=this.getAppPrefs();
        // Null only if preferences are missing.
        if (prefs!=null)
            mode=
                Playlist.RepeatMode.valueOf(
                    prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode=null;
        SharedPreferences prefs=this.getAppPrefs();
        if (prefs!=null)
            mode=Playlist.ShuffleMode.valueOf(
                prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    /**
     * True when the service holds the same playlist as this activity, whatever its player state;
     * false without a service or a playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result=false;
        if (this.audioService!=null&&this.playlist!=null)
            result= this.playlist.isSamePlaylist(this.audioService.getPlaylist());

        return result;
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Wi-Fi-only devices report
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager=
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager==null||telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and other states give false.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService registered in
     * onStart, and reads their action.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        public @java.lang.Override void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();

            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist with the
     * effective modes, sync it with the service and refresh the list; LOADED also saves it and
     * refreshes the controls. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {

        public @java.lang.Override void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            Playlist PlaylistManager_playlist;

            // Actions are checked in order and each branch returns.
            if ("com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the same one as the old local playlist.
                boolean same_playlist=
                    audioService!=null&&
                        (audioService.getPlaylist()==null||
                            audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat_mode=getRepeatMode();
                Playlist.ShuffleMode shuffle_mode=getShuffleMode();

                // The loaded list comes through the manager's static slot, not the intent; a null
                // slot leaves everything unchanged.
                PlaylistManager_playlist=Audio460711_PlaylistManager.getCurrentPlaylist();
                if (PlaylistManager_playlist!=null)
                {
                    playlist=PlaylistManager_playlist;
                    // The effective modes, read from preferences before the swap, override
                    // whatever the loaded file had.
                    playlist.repeatMode=repeat_mode;
                    playlist.shuffleMode=shuffle_mode;
                    // Runs after the field is assigned, which syncServicePlaylist relies on.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIcons();
                    // The loaded list is saved straight back through the manager.
                    savePlaylistToFile();
                    // If the service held no playlist or the old one, it gets the new object too.
                    if (same_playlist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition=0;
                    }
                    updatePlaybackUi();

                    // A pause on this list shows the blink again.
                    if (audioService!=null&&isPlayingThisPlaylist()&&
                            audioService.getState()==AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }

            // No saved list to load, so the manager expands one from resources.
            if ("com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Same adoption as LOADED, without saving and without refreshing the controls, and it
            // ends the refresh indicator.
            if ("com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean same_playlist=
                    audioService!=null&&
                        (audioService.getPlaylist()==null||
                            audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat_mode=getRepeatMode();
                Playlist.ShuffleMode shuffle_mode=getShuffleMode();

                PlaylistManager_playlist=Audio460711_PlaylistManager.getCurrentPlaylist();
                if (PlaylistManager_playlist!=null)
                {
                    playlist=PlaylistManager_playlist;
                    playlist.repeatMode=repeat_mode;
                    playlist.shuffleMode=shuffle_mode;
                    // Again after the assignment, so this.playlist is the expanded list.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIcons();
                    if (same_playlist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition=0;
                    }
                }

                // Called whether or not a playlist arrived, so the indicator always stops.
                stopRefreshing();
                return;
            }

            // The SAVED action needs no handling; only ERROR goes further.
            if (!"com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)&&
                    "com.mivorio.dev717264.app887919.Audio460711.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A missing status extra ends the handling.
                String status_name=intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status_name!=null)
                {
                    // The extra must be a PlaylistStatus name, or valueOf throws.
                    PlaylistStatus status=PlaylistStatus.valueOf(status_name);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshing();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A receiver whose onReceive ignores every intent.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        public @java.lang.Override void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service holds this
     * playlist. STATE_CHANGED swaps buttons, blinking, progress and title, then redraws the rows;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        public @java.lang.Override void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            // Broadcasts about another playlist are ignored altogether.
            if (!isPlayingThisPlaylist())
                return;

            // The state extra selects the UI changes below.
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
            {
                String state_text=
                    intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra(
                    "com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",0);

                // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
                // unknown one.
                AudioService.PlaybackState state=AudioService.PlaybackState.valueOf(state_text);
                switch (state)
                {
                    // Preparing already shows pause and a zero position, before playback starts.
                    case Preparing:
                    {
                        if (audioService!=null)
                            setTrackTitle(audioService.getNowPlayingText());

                        setPlayingState(true);
                        stopBlinking();

                        if (seekBar!=null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The seek bar may have been cleared in onStop, so it is looked up again.
                    case Stopped:
                    {
                        if (seekBar==null)
                            seekBar=
                                (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar!=null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        setPlayingState(false);
                        stopBlinking();

                        // Clears the title unless it already shows the no_track placeholder, which
                        // is kept. Example: Song A becomes empty text.
                        if (statusText!= null&&
                                !statusText.equals(
                                    getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    // Playing runs the full refresh, which also restarts the one-second poller.
                    case Playing:
                    {
                        updatePlaybackUi();
                        setPlayingState(true);
                        stopBlinking();
                        break;
                    }
                    // Paused keeps the position and blinks the time label.
                    case Paused:
                    {
                        setPlayingState(false);
                        startBlinking();
                        break;
                    }
                    default: break;
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter= recyclerView.getAdapter();
                if (adapter!=null)
                    adapter.notifyDataSetChanged();
            }
            else if (
                "com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 if missing.
                if ( seekBar!=null)
                {
                    int position=
                        intent.getIntExtra(
                            "com.mivorio.dev717264.app887919.extra.SEEK_POSITION",0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if (
                "com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no_track placeholder.
                String text=intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");

                if (text!=null&&text.length()!=0)
                {
                    // While the service is stopped and the title is not the placeholder, incoming
                    // text is blanked; example: Stopped with title Song A turns new text into an
                    // empty title.
                    if (audioService!=null&&
                            audioService.getState()==AudioService.PlaybackState.Stopped&&
                            statusText!=null&&
                            !statusText.equals(getString(R.string.no_track)))
                        text="";
                }
                else
                    text=getString(R.string.no_track);

                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)&&
                    "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the message when one is sent.
                String message=intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (message!=null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the service's current track. It returns whether anything changed, and onPostExecute redraws
     * the list if so. doInBackground reads the activity's fields from the background thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; every step reads the playlist and services through it.
         */
        Audio460711 activity;

        /**
         * Works only with both a playlist and a bound cache service; otherwise it returns false.
         * With a bound audio service it also fixes playing states, and without one it only checks
         * the files.
         */
        protected final Object doInBackground(Object[] args)
        {
            // Read once for the null check; the loops then read activity.playlist again.
            Playlist playlist=this.activity.playlist;
            boolean changed=false;

            if (playlist!=null&&this.activity.cacheService!=null)
            {
                boolean cachingEnabled=CacheSettings.isCacheEnabled();
                boolean autoDownload=CacheSettings.isAutoDownloadEnabled();
                // Branch with a bound audio service: file checks plus play-state fixes.
                if (this.activity.audioService!=null)
                {
                    // When the service is on another list, a placeholder item stands in as the
                    // current item.
                    boolean current_playlist=
                        this.activity.playlist.isSamePlaylist(
                            this.activity.audioService.getPlaylist());
                    // AudioItem.empty() is the placeholder compared against each track.
                    AudioItem current_item=
                        current_playlist ?
                            this.activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount=this.activity.playlist.size();
                    changed=false;
                    // The loop stops between tracks as soon as the task is cancelled.
                    for (int trackIndex=0;
                        trackIndex<trackCount&&
                            !this.isCancelled();
                        trackIndex++)
                    {
                        AudioItem item=this.activity.playlist.getItem(trackIndex);
                        if (item!=null)
                        {
                            String uri=item.uri;
                            // Marks the track the service is handling now.
                            boolean currently_playing_item=
                                item.isSameAs(current_item);
                            // Only tracks with a cache record are reconciled.
                            if (this.activity.cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem=
                                    this.activity.cacheService.getCacheItem(uri);

                                // Flag downloaded but caching disabled or file missing: cleared.
                                // State DOWNLOADED without the flag: the flag is set if the file
                                // exists, otherwise the state becomes NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cachingEnabled&&
                                            this.activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        this.activity.cacheService.setItemDownloaded(
                                            uri,false);
                                        changed=true;
                                    }
                                }
                                else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Example: state DOWNLOADED, caching on, file present: marked
                                    // downloaded; file gone: state NONE.
                                    if (cachingEnabled&&
                                            this.activity.isCachedFileAvailable(cacheItem.fileName))
                                        this.activity.cacheService.setItemDownloaded(
                                            uri,true);
                                    else
                                        this.activity.cacheService.setItemStatus(
                                            uri,
                                            CacheItem.CacheState.NONE);
                                    changed=true;
                                }

                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState state=cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // queued again; otherwise PLAYING or STREAMING records of tracks
                                // not playing now become STOPPED.
                                if (autoDownload&&state==CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable()&&!item.type.isLiveStream())
                                        this.activity.cacheService.queueDownload(item.uri);
                                }
                                else if ((state==CacheItem.CacheState.PLAYING||
                                        state==CacheItem.CacheState.STREAMING)&&
                                        (!current_playlist||!currently_playing_item))
                                {
                                    this.activity.cacheService.setItemStatus(
                                        uri,CacheItem.CacheState.STOPPED);
                                    changed=true;
                                }
                            }

                            // The current track's record is written from the service: streaming or
                            // playing while it plays, PAUSED while paused, and skipped in any
                            // other state.
                            if (current_playlist&&currently_playing_item)
                            {
                                CacheItem.CacheState state;
                                // isStreaming chooses between the two playing states.
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                        state=CacheItem.CacheState.STREAMING;
                                    else
                                        state=CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    // Neither playing nor paused: the record is left as it is and
                                    // the loop moves on.
                                    if (!this.activity.audioService.isPaused())
                                        continue;
                                    state=CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus(uri,state);
                                changed=true;
                            }
                        }
                    }
                }
                else
                {
                    // Branch without an audio service: only downloaded flags and DOWNLOADED states
                    // are checked against the files.
                    int trackCount=this.activity.playlist.size();
                    changed=false;
                    for (int trackIndex=0;
                        trackIndex<trackCount&&
                            !this.isCancelled();
                        trackIndex++)
                    {
                        AudioItem item=this.activity.playlist.getItem(trackIndex);
                        if (item!=null)
                        {
                            String uri=item.uri;
                            if (this.activity.cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem=
                                    this.activity.cacheService.getCacheItem(uri);
                                // A downloaded record with caching on and its file present is
                                // skipped; otherwise its flag is cleared.
                                if (cacheItem.downloaded)
                                {
                                    if (cachingEnabled&&
                                            this.activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    this.activity.cacheService.setItemDownloaded(uri,false);
                                }
                                else
                                {
                                    // Records neither downloaded nor in state DOWNLOADED are
                                    // skipped.
                                    if (cacheItem.state!=CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cachingEnabled&&
                                            this.activity.isCachedFileAvailable(cacheItem.fileName))
                                        this.activity.cacheService.setItemDownloaded(uri,true);
                                    else
                                        this.activity.cacheService.setItemStatus(
                                            uri,
                                            CacheItem.CacheState.NONE);
                                }
                                changed=true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist!= null)
            {
                AudioCacheService service=this.activity.cacheService;
            }

            // Every record change above sets changed; the value is boxed as a Boolean for
            // onPostExecute.
            return changed;
        }

        /**
         * Nothing to undo when cancelled; the records already changed stay changed.
         */
        protected final void onCancelled(){}

        /**
         * Redraws the list only if the task was not cancelled, something changed and the recycler
         * exists.
         */
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed=(Boolean)result;

            if (!this.isCancelled()&&changed&&this.activity.recyclerView!=null)
            {
                RecyclerView.Adapter adapter=
                    this.activity.recyclerView.getAdapter();
                if (adapter!=null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
