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

public class Audio460742 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    private static boolean audioEnabled = true;
    /**
     * Static, so every instance of the activity shares it; shouldShowAds asks it whether ads may
     * appear, passing the key "none".
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    //region Variables
    private AudioService audioService;
    /**
     * Null until cacheServiceConnection connects; the cache branches of onContextItemSelected fall
     * back to starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private int musicControlsColor;
    /**
     * -1 means not yet chosen; onCreate replaces it with the theme id from AppTheme, and the share
     * fallbacks use it to look up the app name.
     */
    int playerType = -1;
    private boolean cacheBound;
    /**
     * Each of the three receiver fields is null exactly when the receiver is not registered:
     * onStart creates and registers one only when its field is null, and onStop unregisters it and
     * sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started from the cache connection callback and cancelled and dropped in onStop so it does
     * not keep working on a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once per creation of dialog 2 in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved across recreation and restored by a posted
     * scrollTo; set back to 0 whenever a new result is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog; a null or empty value hides that row together with its
     * heading and divider line.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null from the context menu choice until the
     * result arrives or the progress dialog is cancelled, and it is saved as a parcelable so a
     * recreated activity re-runs the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup came back as TrackMetadata.empty();
     * isNewHtml compares against it so that stream is not queried again on the next request.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; set just before showDialog(2) and cleared by its
     * OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Together with pendingItemIndex, remembers which sound type (menu group 1 to 3) and which row
     * were chosen while a permission prompt is open; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private PlaylistLoader playbackSession;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created on first use and then reused, so a new shuffle or repeat message replaces the text
     * of the toast on screen instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Default colours that applyThemeColors replaces from the theme during onCreate.
     */
    private int textColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set before bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false and onStop unbinds when either is true, so a
     * bind still in flight is undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * playlistExpandable is true when the tracks have to be expanded by the playlist manager; it
     * makes onRestart reload the saved playlist and onStop save it.
     */
    private boolean autoPlayFirst, playlistExpandable;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the matching groups.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility the blink runnable applies next; it flips on every tick so the time label
     * alternates.
     */
    private boolean blinkVisible = false;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Created when the activity object is built on the main thread, so runnables posted from the
     * info task callbacks run there and may touch dialogs.
     */
    private final Handler handler = new Handler();
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * Row requested through the "AutoPlayTrack" intent extra on a fresh start; -1 means none, and
     * it is consumed once by whichever of onServiceConnected and setupRecyclerAdapter first runs
     * with both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    //endregion

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The later null checks on audioService cover the case where serviceRef yields no
            // service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls first so the seek bar and buttons reflect the service before
            // the playlists are reconciled below.
            updatePlaybackUi();
            // A service already paused on this playlist gets the blinking time label straight
            // away, as the Paused broadcast would have done.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service without a playlist, or with an empty one, takes this activity's
                // playlist but is told not to start playing on its own.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance so the current index and player state are shared rather than
                    // copied.
                    boolean same = playlist.isSamePlaylist(servicePlaylist);

                    if (same) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play starts the requested track only if the service is stopped or paused on
                // a different playlist; for example, with AutoPlayTrack 3 while the service is
                // paused on this same playlist nothing restarts, and the request is still cleared
                // so it never fires twice.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Done after the playlist may have been swapped for the service's instance so the
            // icons match the modes now in effect.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache switch and the merge of the older per-activity cache file happen before
            // the sync task starts, so the task reads the merged entries.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460742_cache.dat");
            // The task reads activity fields on a background thread, so it is given the activity
            // before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460742.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // playbackSession is dropped together with the cache connection.
            playbackSession = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                // Applies the current flag and then flips it, so each tick of the timer alternates
                // between showing and hiding the label.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row, the player state and the current track to the activity
        // preferences, so restoreListPosition can scroll back later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //region Track Info
        // save track info state
        if (trackInfoItem != null) {
            // A fetch still in progress is saved so onCreate restores trackInfoItem and treats the
            // track info as being restored.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key must match the one onCreate reads back with getString.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise the last stored trackInfoScrollY is kept and not saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        //endregion
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reloaded on restart, because a fixed playlist is built in
        // onCreate and never leaves the activity.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460742_PlaylistManager.readStatus(this);

            // EXPANDED asks the manager to expand again, which also starts the refresh animation;
            // SAVED reloads the stored list instead.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 86400000 milliseconds is 24 hours, the maximum age of a saved playlist the
                // manager is asked to accept.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // Both services are bound under the one guard, and onStop unbinds both under the matching
        // guard.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null,
                    this, AudioService.class);
            // The play intents in this class put 0 under this extra as well.
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // localBroadcastManager is set in onCreate, which runs before onStart, so the
        // registrations below have a manager to use.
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
            // The playlist manager reports load, save, expand and error results on these actions,
            // which PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio460742.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs on every start so the controls show the service state, or the idle state when no
        // service is connected yet.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the expandable playlist when the activity leaves the screen, unless the manager is
        // already writing it.
        if (playlistExpandable && !Audio460742_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens even when only the bind was requested, which keeps bind and unbind
        // calls paired across start and stop.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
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
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these cached views forces setTrackTitle and updatePlaybackUi to look them up
        // again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancels the info fetch so its listener does not show a dialog on a destroyed activity,
        // and stops the blink timer so it no longer touches the time label.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry goes into the action bar when there is room and is removed from the menu
        // entirely when showShareAction is false.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; its reference is stored so start
        // and stop of the refresh animation can reach it.
        if (needsRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            // An animation requested before the menu existed is started here, now that
            // refreshMenuItem is available.
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflated menu to the base class method, whose result is what this method
        // returns.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the checked radio entry in the shuffle and repeat submenus from the current modes
        // each time the menu opens.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);

        if (subMenuItem != null) {
            final SubMenu subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {
                // SEQUENTIAL maps to the off entry, any other shuffle mode to the on entry.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);

        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts from the off entry so any repeat mode other than ONE_TRACK and ALL_TRACKS
                // checks off.
                int menuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is saved before the expand request because the new playlist
            // rebuilds the adapter and restoreListPosition scrolls back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                this.getString(R.string.Audio460742_activity_title);
                handled = true;
                break;

            // The shuffle cases leave handled false, so the item is also passed on to the base
            // class after the mode is changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat cases act only when a playlist exists; without one the item falls through
            // to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Always answers with the no current track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The stop request goes through startService with the action string supplied by the
            // service itself.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String shareThis = "";

                // With a prepared service, the text is built from what it is playing: the now
                // playing text unless it is the no track placeholder, plus the URI of a remote
                // item; for title T and remote URI u this gives the listening_to text for T, then
                // a space and u.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareThis = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (shareThis.length() > 0) {
                            shareThis += " ";
                        }
                        shareThis += audioItem.uri;
                    }
                } else {
                    // Without a prepared service the current item of the local playlist is
                    // formatted by getNowPlayingText instead.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareThis = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // When nothing could be described, the text falls back to listening to the app
                // name.
                if (shareThis.length() == 0)
                    shareThis = this.getString(R.string.listening_to, AppTheme.getAppName(this, playerType));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareThis);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 shows the fetched track info, and dialog 3 is the progress dialog shown
            // while it is fetched; onPrepareDialog fills the first and starts the fetch for the
            // second.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear showingTrackInfo so onSaveInstanceState
                                // stops saving the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait drops the task and the item and removes dialog 3, so
                        // the next request creates it again and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each optional section below is shown with its heading and divider only when its text
            // is non-empty, and hidden with both of them otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (view != null) {
                    view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && (trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && (trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && (trackInfoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the scroll view has laid out its new text.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Opening dialog 3 is what starts the fetch: the info is requested for trackInfoItem
            // according to the kind of item.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its URI differs from the last one that
                    // returned no metadata; otherwise the dialog shows the item's own details at
                    // once.
                    boolean makeRequest = isNewHtml(item.uri);

                    if (makeRequest) {
                        trackInfoItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                // Compares by reference, so only the very instance returned by
                                // TrackMetadata.empty() counts as no data; that stream's URI is
                                // then remembered in lastBadHtml.
                                if (metadata == TrackMetadata.empty()) {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, TrackMetadata.empty());
                                    return;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };

                        // Kept in trackInfoTask so cancelling the progress dialog or destroying
                        // the activity can cancel it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;

                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            if (metadata == TrackMetadata.empty()) {
                                showTrackInfo(item, TrackMetadata.empty());
                                return;
                            }
                            showTrackInfo(item, metadata);
                        }
                    };

                    // An asset item is read through a file descriptor opened from the app assets;
                    // the path is prefixed with the playlist folder, or with the default folder
                    // name when there is no playlist.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = item.uri;

                            String folder = (playlist != null) ? playlist.folder : "Audio460742/playlist_174";
                            if (folder != null && (!"".equals(folder))) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetInfoTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the info dialog is shown with the item's own details and no
                            // metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is looked up by its URI with RemoteInfoTask.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed in a posted runnable
                // rather than while it is still being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the dialog texts from the item and, when real metadata arrived, from the stream's
     * status.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;

        if (metadata != null && (metadata != TrackMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            // The song title from the metadata follows the item title after two line separators,
            // for example item title Radio and song Tune give Radio, a blank line, then Tune.
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // The stream section has five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // Artist, album and year are always set to empty here, so those dialog sections are
        // hidden; the description comes from the item.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the info task listeners; it clears the pending state at once and does the dialog
     * work in a runnable posted to the main thread handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before showing dialog 2, resetting the scroll
                    // offset so the new text starts at the top.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The row position is stored as the item id of every entry and the action as its group id,
        // which is how onContextItemSelected decodes the choice.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog; it is offered only when the row has an
                // item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group 1 is the ringtone, offered only on devices hasPhoneService accepts; groups 2,
            // 3 and 4 are notification sound, alarm sound and share.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set when the menu was built.
        final int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();
            Intent intent;

            switch (groupId) {
                // Groups 1 to 3 first need permission to change system settings and then storage
                // permission; requestWriteSettingsPermission and requestStoragePermissionAndSet
                // both remember the group and row while a prompt is open.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, position);
                        } else {
                            requestStoragePermissionAndSet(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, position);
                        } else {
                            requestStoragePermissionAndSet(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, position);
                        }
                        else {
                            requestStoragePermissionAndSet(3, position);
                        }
                    }
                    break;

                case 4:
                    // Shares the formatted text of the chosen row, not of the track currently
                    // playing; a missing row or playlist shows an error toast instead.
                    if (shareMenuEnabled) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String shareThis = getNowPlayingText(audioItem);

                                if (shareThis.length() == 0) {
                                    shareThis = this.getString(R.string.listening_to, AppTheme.getAppName(this, playerType));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareThis);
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

                // Group 12 queues a download of a downloadable, non-live item, directly when the
                // cache service is bound or by starting it with a download intent otherwise.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Group 13 cancels a download and needs a bound cache service; without one it does
                // nothing.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    Audio460742.this.getString(R.string.Audio460742_activity_title);
                    break;

                // Group 11 downloads the item and plays it afterwards: the play request is wrapped
                // in a PendingIntent that the cache service fires when the download is done.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator so it
                            // is not taken as the same PendingIntent as an earlier one built from
                            // an equal intent.
                            int nextRequestId = IdGenerator.next();
                            Playlist listPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null,
                                Audio460742.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (listPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", listPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio460742_PlaylistManager.getPrefix());
                            if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio460742_PlaylistManager.createLoadIntent(
                                    Audio460742.this, "Audio460742_playlist.json");
                            // A pending load intent for the saved playlist file travels with the
                            // play intent under its own extra.
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio460742.this,
                                            IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(Audio460742.this, nextRequestId, playIntent, 0);

                            // If no PendingIntent could be created, the user gets an error toast
                            // instead of a download.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                Audio460742.this.getString(R.string.Audio460742_activity_title);
                            } else {
                                Toast.makeText(Audio460742.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Groups 16 and 17 pause or stop only when this row is the current track of the
                // playlist the service is playing; any other row is ignored.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (isPlayingThis && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (isPlayingThis && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Group 18 resets an item: the current track is sought back to the start, and in
                // both branches a bound cache service has the stored item size set to 0, after
                // which the list is redrawn.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean needSyncPlaylist = false;
                        boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (isPlayingThis && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            needSyncPlaylist = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            needSyncPlaylist = true;
                        }
                        if (needSyncPlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Group 19 deletes the cached copy, directly when bound or through a delete intent
                // to AudioCacheService otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Group 6 only records the item; showDialog(3) then makes onPrepareDialog start
                // the info fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Unknown groups go to the base class; every handled group returns true below.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // An entry without a row position is passed to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play first hands this playlist to the service, then asks it to play the playlist's
            // current index, or index 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    this.getString(R.string.Audio460742_activity_title);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next are sent to it;
                // otherwise only the local current index moves and the list is redrawn to show the
                // new row.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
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
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode.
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
    }

    /**
     * Always returns "audio_event": the lower-cased word plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces the local one, keeps the current shuffle and repeat
            // modes, is merged into the service, is bound to the list and is saved again.
            if ("com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisPlaylist;

                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service with no playlist also counts as playing this one.
                isPlayingThisPlaylist = ((audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist samePlaylist = Audio460742_PlaylistManager.getCurrentPlaylist();

                if (samePlaylist != null) {
                    playlist = samePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeServicePlaylist runs after the field has been replaced, so the service
                    // gets the new playlist with the index of the track it is playing.
                    mergeServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();
                    // The start position is reset after the service takes the new playlist, as in
                    // the other hand-overs in this class.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // Restarts the blinking time when the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded playlist is adopted the same way as a loaded one, but it is not
                // saved here and the controls are not refreshed; the refresh animation is stopped
                // in either case.
                boolean isPlayingThisPlaylist = ((audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist samePlaylist = Audio460742_PlaylistManager.getCurrentPlaylist();

                if (samePlaylist != null) {
                    playlist = samePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws for
                // any other name; only ERROR_EXPANDING gets a reaction, stopping the refresh
                // animation.
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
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

    // hands the reloaded playlist to the audio service, keeping the playing track selected
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist; otherwise the service always
        // ends up with newPlaylist unless the early return below is taken.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compares the service's playlist with the playlist field, which the receivers
                // have already set to newPlaylist; when they match, no index needs carrying over.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a different playlist keeps it and is not handed the new
                    // one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's stored index is trusted only if it points at the item the
                    // service is actually playing; otherwise that item is looked up in the new
                    // playlist, first as an item and then by its URI.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found stays -1 and leaves the new playlist's own
                    // current index untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so the list can draw the current row as
                // playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.action.SAVE", null,
                Audio460742.this, Audio460742_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460742_playlist.json");
        // The playlist is handed to the manager through its static current playlist before the
        // save intent starts, since the intent carries only the file name.
        Audio460742_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts while the service plays another playlist, or with no service or playlist,
            // are ignored so they do not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While a track prepares, the title updates, the pause button shows, blinking
                    // stops and the seek bar and time return to zero.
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

                    case Stopped:
                        // onStop nulls the cached seek bar, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared when stopped unless it already shows the no track
                        // placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs the full refresh, which also restarts the one-second progress
                    // updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so the row of the current track shows the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position goes to the bar and, formatted by TimeFormatter, to the
                    // current time label.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");

                // An empty now playing text shows the no track placeholder; while the service is
                // stopped the title is cleared instead, unless it already shows that placeholder.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Error broadcasts put the service's message in the title area.
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                // Any mode other than SHUFFLE is drawn like SEQUENTIAL, with the shuffle icon
                // tinted in the dimmer indicator colour.
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current icon and only tints it with the text colour to mark it
                // as on.
                case SHUFFLE:
                    imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The local playlist is reshuffled every time SHUFFLE is chosen.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        // The service playlist takes the same mode, but is reshuffled only when its order differs
        // from the local playlist or there is no local playlist, so a list that is already the
        // same one keeps its order.
        if ((audioServicePlaylist != null)) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !audioServicePlaylist.hasSameOrder(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor edit = sharedPrefs.edit();
            if (edit != null) {
                // Stored under PLAYLIST_MODE, which loadSavedShuffleMode reads; commit writes at
                // once, so getShuffleMode sees the new mode straight after.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS end up tinted with the text
     * colour, and OFF and any other mode with the dimmer indicator colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service gets the mode through its own setter, while the local playlist gets the
            // field set directly.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor edit = sharedPrefs.edit();
            if (edit != null) {
                // Stored under REPEAT_MODE, the key loadSavedRepeatMode reads.
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created with empty text once and then only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showMessageDialog(String message,
                                   android.content.DialogInterface.OnClickListener onClickListener,
                                   android.content.DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // cancelling without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Returning from the write-settings screen: if the permission is now held, the pending
        // choice moves on to the storage step, otherwise it is dropped.
        if (requestCode == Audio460742.REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                    requestStoragePermissionAndSet(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The label is looked up once and cached; nothing happens while the layout has no such view.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Requires a known label so it can be made visible again and not stay hidden by the last
     * blink.
     */
    private void stopBlinking() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up on every call because onStop clears the cached one.
     */
    private void updatePlaybackUi() {
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);

        this.seekBar = seekBar;
        if (seekBar != null) {
            // With no service, or one playing another playlist, the controls show an idle state:
            // disabled bar, play button, zero times and the no track title.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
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
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();

                // Duration and position share the seek bar's scale; -1 from either getter is shown
                // as 0:00.
                seekBar.setMax(duration);
                // The title is taken from the service only when it is unset or shows the
                // placeholder, so a title the broadcasts set is kept.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // The one-second progress updater is started only while the service is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each call; only changes made by touch seek, and only while
            // the service plays this playlist, though the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Runs every 1000 ms and reschedules itself only while the service is playing, so it stops by
     * itself when playback pauses or stops, or when the seek bar has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio460742.this.seekBar;

                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing on this playlist; for example, isPlaying true
        // with the service on another playlist still shows play.
        boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without a refresh menu item the request is only recorded in refreshInProgress, which
     * onCreateOptionsMenu checks when it creates the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // start once the refresh action is available
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes are the menu groups 1–3. Group 3 (alarm) maps to TYPE_ALARM,
        // matching getSoundTypeName. The pending fields are cleared after any result, including a
        // denial, an empty (cancelled) result and unknown codes.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * True only when external storage reports the mounted state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The group and row are recorded first, since the rationale dialog and the permission callback
     * both complete later; the group also serves as the permission request code.
     */
    private void requestStoragePermissionAndSet(final int type, final int position) {
        pendingRingtoneType = type;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user first sees the explanation;
            // OK asks for the permission and any other answer drops the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio460742.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // No rationale is needed, so the permission is requested at once with the group
                // number as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // all good, set as necessary
            switch (type) {
                // Permission is already held: groups 1, 2 and 3 become the matching sound types.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The sound was set directly, so nothing remains pending.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Request code of the write-settings screen, checked in onActivityResult.
     */
    private final static int REQ_WRITE_SETTINGS = 50;

    /**
     * True when a refresh animation is wanted but the refresh menu item does not exist yet.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    /**
     * Set for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needsRefreshAction;

    /**
     * Rejects with a toast when external storage is not mounted, there is no playlist, the row is
     * invalid, the item is a live stream, or a ringtone is set without phone service.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService, which reports back with the broadcasts
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are valid; others throw IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName = null;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeName;
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and to save it
     * afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.action.EXPAND", null,
                Audio460742.this.getApplicationContext(), Audio460742_PlaylistManager.class);

        // The manager's current playlist is set to a playlist that has its name, source, modes and
        // owner class but no tracks added here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460742/playlist_174";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460742_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460742_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460742_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460742_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460742_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460742_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started after the request, or only recorded when the menu item does not exist yet.
        startRefreshAnimation();
    }

    /**
     * Builds the adapter once and later only swaps its playlist, then restores the scroll position
     * and handles any pending auto-play.
     */
    private void setupRecyclerAdapter() {
        PlaylistAdapter adapter;

        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity for its click and context menu callbacks.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(Audio460742.this, Audio460742.this, this, playlist, R.layout.audio_list_row_audio460742);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // As in onServiceConnected, a requested row plays only when the service is stopped or
            // paused on another playlist, and the request is cleared either way.
            if (autoPlayTrackIndex >= 0) {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (!autoPlayFirst) {
                // Without a pending request the method ends here and leaves autoPlayFirst as it
                // is.
                return;
            }
            else {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Private file that holds the saved shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // loadSavedShuffleMode falls back to SEQUENTIAL when nothing is stored, so the saved
        // preference decides whenever the preferences are available; the playlist and service are
        // asked only when it returns null.
        Playlist.ShuffleMode result = loadSavedShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sharedPrefs = getAudioPreferences();

        if (sharedPrefs != null) {
            // A missing key gives OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw.
            String modeName = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sharedPrefs = getAudioPreferences();

        if (sharedPrefs != null) {
            // A missing key gives SEQUENTIAL; an unknown stored name makes valueOf throw.
            String modeName = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    /**
     * A null URI counts as not new, so no request is made for it.
     */
    private boolean isNewHtml(String html)
    {
        if (html != null)
            return !html.equals(lastBadHtml);
        return false;
    }

    /**
     * False without a bound cache service or with an empty path; otherwise the cache service maps
     * the name to a path, which must exist as a file.
     */
    private boolean isCachedFileAvailable(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onStart registers the receivers through it and always runs after
        // onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460742_activity_title);

        // The music controls layout is inflated into the stub; NO_ID keeps the inflated view's own
        // id so the control lookups below find it.
        final ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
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
        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);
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

        // The list uses a vertical LinearLayoutManager, which is also kept in layoutManager for
        // saving and restoring the scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme id is fetched only once, while playerType still holds its -1 sentinel.
        if (playerType == -1)
            playerType = AppTheme.getThemeId(this);

        boolean restoringTrackInfo;

        // A saved state restores the track info dialog and texts, the status title, the pending
        // refresh animation and the refresh flags.
        if (savedInstanceState != null) {
            //region Track Info
            // restore track info state
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as restoring track info, even when the dialog
            // itself was not showing.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            //endregion
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text and the statusText checks that depend on it.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();

        // The auto-play request is read only on a fresh start, so recreating the activity does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is already loading, the playlist will arrive by broadcast and is not
        // requested a second time.
        if (!Audio460742_PlaylistManager.isLoading(this)) { // check if already loading
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460742_track_types, R.array.Audio460742_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // Loads a saved playlist at most 24 hours old, or passes 0 as the age while the
                // track info dialog is being shown or restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expanding is built straight from the four resource
                // arrays and bound to the list at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460742/playlist_174";

                expander = expander.addTracks(this,
                        R.array.Audio460742_track_files,
                        R.array.Audio460742_track_titles,
                        R.array.Audio460742_track_descriptions,
                        R.array.Audio460742_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                setupRecyclerAdapter();
            }
        } else {
            // Without a saved state the expandable and refresh flags are worked out here;
            // otherwise they came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460742_track_types, R.array.Audio460742_track_files);
                needsRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the refresh animation.
            if (Audio460742_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation is stored when the activity is created.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display= windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors read the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        // -1 means no new background, and the controls keep their current colour.
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(musicControlsColor);
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // -1 takes the text colour from the toolbar theme; if that theme attribute is missing, the
        // previous text colour stays.
        if (textColor == -1) {
            int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (attrId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
            }
        }
        else
            this.textColor = textColor;

        // The indicator colour starts equal to the text colour and becomes the theme's secondary
        // colour when the toolbar theme exists, which is what makes the off states of shuffle and
        // repeat look dimmer.
        this.indicatorColor = this.textColor;

        int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (attrId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId), this.textColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    /**
     * Before Android 6.0 apps need no special grant to write system settings, so this is always
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * The group and row are recorded before the dialog, and OK opens the system screen for this
     * package's write-settings permission; onActivityResult continues the flow.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRingtoneType = type;
        pendingItemIndex = position;

        showMessageDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                Audio460742.this.startActivityForResult(intent, Audio460742.REQ_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * True when the device reports a phone type other than NONE, and also when no TelephonyManager
     * is available at all.
     */
    private boolean hasPhoneService() {
        boolean result = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result || (telephonyManager == null);
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index is set before the item is read, so the service picks the track up
            // from the playlist as well as from the intent extra.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays while the list has no adapter or the
        // row has no item.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // An unbound service is bound with the same play intent, and the UI refresh waits for
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition in the activity's own preferences, or to row 0
     * when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is completely visible, RecyclerView reports NO_POSITION, which is stored
            // as 0.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        // The player state and current track index are saved alongside the list
                        // position only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Formats an item for sharing inside the listening_to string; an item without title or URI
     * gives that string with an empty value.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Details go in parentheses after the title, joined with commas: artist A, album B
                // and year Y give T (A, B, Y), album only gives T (B), and year only gives T (Y).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    }
                    else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item has its URI appended after a space.
                if (audioItem.isRemote()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                // Without a title the URI stands alone.
                String url = audioItem.uri;

                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the title view is missing, because saved state and the
        // placeholder checks read it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only when the service and the local playlist exist and describe the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460742.PlaylistManager.action.LOAD", null,
                Audio460742.this, Audio460742_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460742_playlist.json");
        // The age limit is in milliseconds, as the extra name says.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
            return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; any other row starts playing.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        this.getString(R.string.Audio460742_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio460742_activity_title);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the playlist and services through it on a
         * background thread.
         */
        Audio460742 activity;

        /**
         * Returns whether any cache item changed, so onPostExecute knows to redraw; the loops stop
         * early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, the full reconciliation runs, including playing
                // states; without it only the downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, every item is compared against
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A download recorded as done is marked not downloaded when
                                // caching is off or its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An item in the DOWNLOADED state without the downloaded flag
                                    // gets the flag when its file exists and falls back to NONE
                                    // otherwise.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are queued again when auto download is on; items
                                // left in a PLAYING or STREAMING state that are no longer current
                                // are set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change in any
                            // other state.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same downloaded-flag checks as above, with continue skipping items that need
                    // no change so changed stays accurate.
                    int size = activity.playlist.size();

                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is boxed for the untyped AsyncTask result.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
