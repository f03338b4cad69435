/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps per-track download state in step with a bound AudioCacheService.
 * The playlist is built straight from resource arrays, or loaded and expanded by the playlist
 * manager service, which reports back through local broadcasts that PlaylistManagerReceiver turns
 * into the shared playlist field. Buttons and menus send action intents to the audio service,
 * whose state, position and title broadcasts come back through AudioServiceReceiver to update the
 * seek bar, times and title. onStart binds the services and registers the receivers; onStop saves,
 * unbinds and unregisters. Shuffle and repeat modes persist in shared preferences.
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

import com.mivorio.dev717264.app887919.AudioService.PlaybackState;
import com.mivorio.dev717264.app887919.CacheItem.CacheState;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's row-click
 * and context-menu listener, so every user action on the list or the control bar arrives at a
 * method of this class.
 */
public class Audio460608 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Theme index used when sharing to pick the app name; -1 means not yet resolved, and onCreate
     * fills it from AppTheme.getThemeId.
     */
    int defaultIndex = -1;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack uses it to
     * decide whether it still has to bind.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind again while a connection is
     * still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistLoader cacheObserver;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * Sound type chosen from the context menu (1 ringtone, 2 notification, 3 alarm) kept across
     * the permission dialogs and the system settings screen; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row waiting for the permission flow to finish; reset to -1 together with
     * pendingRequestCode on every outcome.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private String currentTitle;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private int backgroundColor;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // Menu options.
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra. Whichever of onServiceConnected
     * or refreshList first has both the service and the playlist consumes it, and then it is reset
     * to -1.
     */
    private int autoPlayTrack = -1;

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private static boolean firstRun = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was asked for while the refresh menu item did not exist yet;
     * onCreateOptionsMenu starts the spinner later, and the flag is kept in the saved instance
     * state.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh item; it is set only for playlists that the
     * manager service can expand.
     */
    private boolean needRefreshAction;
    /**
     * Scroll offset of the track info dialog, read in onSaveInstanceState and reapplied when the
     * dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the content of dialog 2; they survive recreation through the
     * instance state and are rendered by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. While it is non-null, preparing dialog 3 starts a fetch
     * for it, so it is saved to restart the fetch after recreation.
     */
    AudioItem pendingItem;
    /**
     * Compared with a live stream's uri to decide whether new stream info must be fetched; it is
     * restored from the saved state under the LastBad7Html key.
     */
    volatile String lastHtml;
    boolean showingTrackInfo;
    private View trackInfoView;
    private CacheSyncTask cacheTask;
    private static AdGate licenseChecker = new AdGate();

    /**
     * Returns true when no TelephonyManager is available and false only when the phone type is
     * NONE. A false result hides the ringtone menu entry and makes setItemAsSound refuse
     * ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Below API 23 no special permission exists, so the result stays true; from API 23 on,
     * Settings.System.canWrite decides whether ringtones and other system sounds may be written.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Connection for the audio service. On connect it refreshes the controls, reconciles the
     * service's playlist with the local one and then runs any pending auto-play, because each of
     * these steps needs the service reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes out of the binder's serviceRef; the steps below check audioService
            // for null before they use it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            updatePlaybackUi();
            // A track that is already paused when the screen reconnects gets the blinking time
            // label, the same as a Paused broadcast would.
            if ((audioService != null) && (isPlayingPlaylist())) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                }
            }
            // An empty service queue receives the local playlist, positioned at the start and
            // without auto-play, so the next play command has tracks to use.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When both lists are the same playlist, the service's instance is adopted and
                    // given to the adapter, so index and state changes the service makes show up
                    // in the rows without copying.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play starts the requested track only when the service is stopped, or paused
                // on a different playlist, so a track already playing from this list is not
                // restarted. The request is cleared either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // autoPlayPending starts the first track without the stopped-or-paused check
                    // used for an explicit track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it selects the shared cache file, merges the
     * older per-screen file into it, and then starts a CacheSyncTask to reconcile each track's
     * cache record with the files and the player state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460608_cache.dat");
            // owner must be set before execute, because doInBackground reads all of its state
            // through owner.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio460608.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it. Starting from false, the first tick
        // hides the label, the second shows it, and so on. Ticks do nothing until the time view
        // has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The playlist reaches the manager service through the static setCurrentPlaylist hand-off
     * rather than through the intent, so that call must come before startService. The file name
     * picks which saved playlist is written.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460608.PlaylistManager.action.SAVE",
                null, this, Audio460608_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460608_playlist.json");
        Audio460608_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as the local one.
     * Most UI updates and every incoming audio broadcast are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Null or empty messages are ignored. A single Toast is reused, so a new message replaces the
     * text of one already on screen instead of queueing behind it.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Applies the mode to the local playlist and to the service's playlist, shuffles when
     * switching to SHUFFLE, updates the icon, stores the mode and optionally shows a message.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when hasSameOrder says its order
                // differs from the freshly shuffled local list, or when there is no local list.
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        // Stored as the enum name under PLAYLIST_MODE; loadShuffleMode reads it back with valueOf,
        // so the two keys and the enum names must stay in step. commit writes synchronously.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the indicator with the active colour and keeps its current drawable;
     * SEQUENTIAL and any other mode reset the plain shuffle drawable in the inactive colour.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                // Any other mode gets the same look as SEQUENTIAL but returns early, so the shared
                // setColorFilter below is skipped.
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first and then to the local playlist, so both lists repeat
     * the same way, then updates the icon and stores the enum name under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat drawable in the inactive colour, ONE_TRACK uses the repeat-one
     * drawable and ALL_TRACKS the plain one, both in the active colour.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds the share text for one item. With title "Song", artist "A", no album and year "1999"
     * the middle part is "Song (A, 1999)", and a remote item adds a space and its uri. An item
     * without a title falls back to its bare uri with no metadata.
     */
    private String buildTrackTitle(AudioItem item) {
        String title = "";

        // A null item leaves the text empty, and listening_to is then formatted with an empty
        // string.
        if (item != null) {
            title = item.title;
            if ((title == null) || (title.length() <= 0)) {
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    title = item.uri;
                }
                else {
                    title = "";
                }
            }
            else {
                // Artist, album and year are joined in that order with ", " inside one pair of
                // parentheses, and the parentheses are omitted when all three are empty.
                String artist = item.artist;
                String alb = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlb = ((alb != null) && (alb.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlb || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlb) {
                            title += ", " + alb;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlb) {
                        title += alb;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri appended only in the titled branch; an untitled item
                // already shows the uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format string, even when the text in it
        // is empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Starts a track by row index: it sets the playlist index, looks the item up through the
     * adapter, and, only when both the item and the service exist, hands the playlist to the
     * service and sends a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem currentItem = null;
        // The item comes from the adapter rather than the playlist, so an index the adapter cannot
        // resolve leaves playback untouched.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter adpt = (PlaylistAdapter) adapter;
            currentItem = (AudioItem) adpt.getItem(index);
        }
        if ((currentItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi treat the title as missing, so
            // it reloads the service's now-playing text for the new track.
            titleView = null;
            // Binding reuses the play intent when no connection exists yet; onServiceConnected
            // then refreshes the UI instead of the call below.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed to applyPermissionFlow, the same numbers
     * as the context menu groups. Only the first grant result is checked, and the pending values
     * are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second stage of setting a sound: it needs external storage write access. It asks for that
     * access with an optional rationale dialog, and continues in onRequestPermissionsResult, or
     * sets the sound at once when access is already granted.
     */
    private void applyPermissionFlow(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user accepts the dialog;
            // declining or dismissing it abandons the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showOptionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int n) {
                                // Cancel and any unexpected button clear the pending state; OK
                                // requests the permission using the stored pendingRequestCode as
                                // the request code.
                                switch (n) {
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio460608.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission already held: map the request code straight to the RingtoneManager type.
            // An unknown code does nothing.
            switch (requestCode) {
                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Code 50 marks a return from the write-settings screen. The result code is ignored and
     * canWrite is checked again; if writing is now allowed and a request is still pending, the
     * storage permission stage runs with the stored values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    applyPermissionFlow(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * First stage for sounds when system settings cannot be written yet: it stores the request,
     * explains the need in a dialog and, on OK, opens this package's write-settings screen with
     * request code 50 for onActivityResult.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Android 6.0 and above requires special permission to write to system settings.
        showOptionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int n) {
                        // The same listener serves both buttons, so the button id decides whether
                        // to abandon the request or open the settings screen.
                        switch (n) {
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                Intent writeSettingsRequestIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsRequestIntent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(writeSettingsRequestIntent, 50);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Positive and negative buttons share one listener, which must therefore switch on the button
     * id; a back-press or outside touch goes to cancelListener instead.
     */
    private void showOptionDialog(String message,
                                  DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for ringtones, that the device has telephony,
     * and shows a toast for the first failed check. Only then does it start SetRingtoneService
     * with the item, the playlist folder and the type.
     */
    private void setItemAsSound(int pos, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    // Live streams have no file to copy, so the message names the requested sound
                    // type through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio460608.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtones are refused on devices without telephony; notification and
                        // alarm sounds are still allowed.
                        Toast.makeText(Audio460608.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(Audio460608.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(Audio460608.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio460608.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio460608.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, and every caller in this class passes one of the three handled
     * types.
     */
    private String getSoundTypeName(int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameId);
    }

    /**
     * Negative positions are ignored; any other position starts that row through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getString(R.string.Audio460608_activity_title);
    }

    /**
     * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position, and onContextItemSelected decodes both.
     * Nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry appears only when the row has an item; the other entries
                // are still added and check for the item when chosen.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setItemAsSound.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption){
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save it
     * afterwards. The empty playlist shell with name, modes and owner class goes through the
     * static hand-off; the result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460608.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio460608_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460608/playlist_52";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The hand-off must happen before startService so that the manager finds the shell when it
        // handles the EXPAND intent.
        Audio460608_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460608_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460608_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460608_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460608_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460608_playlist.json");
        // With saving requested here, the EXPANDED handler does not save the playlist again.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startProgress();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and updated on later
     * ones. It then restores the scroll position and consumes pending auto-play when the service
     * is already bound; otherwise onServiceConnected does that.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio460608));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The scroll position is restored after the adapter change so that it applies to the
            // new rows.
            restoreListPosition();
            if ((playlist != null) && (audioService != null)) {
                // Same rule as in onServiceConnected: the requested track starts only if the
                // service is stopped, or paused on another playlist, and the request is cleared in
                // every case.
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            ((audioService.isPaused()) && (!sameList))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayPending = false;
                    autoPlayTrack = -1;
                }
                else {
                    // A pending auto-play without an explicit track starts row 0 under the same
                    // stopped-or-paused rule.
                    if (autoPlayPending) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() ||
                                ((audioService.isPaused()) && (!sameList))) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        StringBuilder builder = new StringBuilder();
        String name = "Audio";
        builder.append(name.toLowerCase());
        builder.append("_event");
        return builder.toString();
    }

    /**
     * Private preferences file that stores the REPEAT_MODE and PLAYLIST_MODE keys; it is separate
     * from the activity-level preferences that hold the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, so restoreListPosition
     * can scroll back to it. When a playlist exists, its player state and current index are stored
     * too.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example an empty list, and is stored
            // as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Redraws the control bar from the service. When the service is not playing this playlist,
     * everything resets to zero and no_track. Otherwise the seek bar, the times and the title come
     * from the service, and the one-second progress loop starts while it plays.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Not this playlist: disable seeking, show 0:00 for both times and the no_track title,
            // stop blinking, and refresh the rows so no row still looks active.
            if ((audioService == null) || (!isPlayingPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service reports the track as
                // prepared; before that the bar simply stays at zero.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or the no_track placeholder is
                    // shown, so text that is already displayed is kept.
                    boolean noTrack = ((titleView == null)
                            || (currentTitle == null)
                            || (currentTitle.equals(getString(R.string.no_track))));
                    if (noTrack) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText = "0:00";
                    // A position of -1 means unknown and shows as 0:00 with the bar at zero.
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                        seekBar.setProgress(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeText);
                    // progressUpdater reschedules itself every second while the service plays;
                    // this call starts the loop.
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. A user drag seeks only when this
                // playlist is the one playing, but the current-time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(value);
                                    }
                                    setCurrentTime(TimeFormatter.format(value));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Play and pause are shown in turn: the pause button only while this playlist is actually
     * playing, the play button otherwise. Button references are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = ((playing) && (isPlayingPlaylist()));
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blink timer and leaves the time label visible, so a stopped blink cannot leave the
     * label hidden.
     */
    private void resetStatusBlink() {
        if ((statusBlinker != null) && (currentTimeView != null)) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * A value of -1 means the colour is left unchanged; a given background colour is stored and
     * painted on the music controls bar.
     */
    @Override
    protected void applyColors(int backColor, int foreColor) {
        if (backColor != -1) {
            backgroundColor = backColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(foreColor);
    }

    /**
     * Works out the active and inactive control colours. With foreColor -1, the toolbar theme's
     * text colour is used when the theme attribute exists; otherwise the given colour is used.
     * Play, pause, previous, next and the time labels get the active colour, and the shuffle and
     * repeat indicators start in the inactive one.
     */
    private void applyThemeColors(int foreColor) {
        if (foreColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foreColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = foreColor;
            }
        }
        else {
            activeColor = foreColor;
        }

        // Without a toolbar theme attribute, the inactive colour equals the active one, so the
        // indicators look the same in either state.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView control = (ImageView)findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(activeColor);
        }
        label = (TextView)findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(activeColor);
        }
        control = (ImageView)findViewById(R.id.prev);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.next);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView)findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(activeColor);
        }
    }

    /**
     * The current-time view is looked up lazily and cached; onStop does not clear it, unlike the
     * title and seek bar.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so onSaveInstanceState can keep it and
        // other code can compare against it.
        currentTitle = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Sets up the screen in a required order: inflate the controls, wire the buttons and list,
     * restore saved state, read the auto-play request, then pick the playlist source (a load
     * already in progress, a load with expiry, or building directly from resources) and finally
     * apply colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(com.mivorio.dev717264.app887919.R.string.Audio460608_activity_title);
        // The controls are inflated from a ViewStub; the stub is hidden if inflation yields no
        // view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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
        // The fixed-size RecyclerView and its linear layout manager must exist before refreshList
        // or restoreListPosition run below.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultIndex == -1) {
            defaultIndex = AppTheme.getThemeId(this);
        }
        boolean gettingInfo = false;
        // Restores the track info dialog content, the shown title, the spinner and refresh-item
        // flags and expandability. A restored pendingItem means an info fetch was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent =  getIntent();
        // Auto-play is read only on a fresh launch, so recreating the screen after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false here; only autoPlayTrack can request auto-play from this
        // screen's launch.
        autoPlayPending = false;
        // When the manager is already loading, no second load is started; the screen only restores
        // the flags and, while expanding, the spinner.
        boolean hasSavedPlaylist = Audio460608_PlaylistManager.isLoading(this);
        if (!hasSavedPlaylist) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460608_track_types,
                    R.array.Audio460608_track_files);
            // Expandable playlists come from the manager's saved file. The first load accepts a
            // file up to 24 hours old (1000 × 60 × 60 × 24 = 86,400,000 ms); while a track info
            // dialog or fetch is being restored, 0 is passed instead.
            if (playlistExpandable) {
                needRefreshAction = true;
                if ((!showingTrackInfo) && (!gettingInfo)) {
                    loadPlaylist(1000 * 60 * 60 * 24);  // 24 hour expiration.
                }
                else {
                    loadPlaylist(0);
                }
            }
            else {
                // Fixed playlists are built synchronously from the four resource arrays with the
                // stored modes, and refreshList shows them at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460608/playlist_52";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio460608_track_files,
                        R.array.Audio460608_track_titles,
                        R.array.Audio460608_track_descriptions,
                        R.array.Audio460608_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // A fresh launch computes expandability now; a recreated screen keeps the value
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460608_track_types,
                        R.array.Audio460608_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion restarts the spinner; progressActive carries it into
            // onCreateOptionsMenu when the menu does not exist yet.
            boolean isExpanding = Audio460608_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startProgress();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded in lastRotation.
        WindowManager wman = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wman.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 lets applyThemeColors take the foreground colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to read the saved playlist file, accepting it only if it is no older than
     * maxAge milliseconds. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one
     * triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460608.PlaylistManager.action.LOAD",
                null, this, Audio460608_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460608_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress dialog
     * shown while info is fetched. Content is filled in onPrepareDialog each time a dialog is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Both buttons of dialog 2 clear showingTrackInfo, so a later recreation does not try to
        // show the dialog again.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and clears pendingItem so
                        // that it is not saved and restarted. removeDialog makes the next
                        // showDialog(3) create a fresh dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Case 2 fills the info dialog; case 3 starts the fetch when the progress dialog appears,
        // including after a recreation with a restored pendingItem.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text.
                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field follows the same pattern: non-empty text shows its
                    // heading, divider and text, and empty or null text hides all three.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; otherwise scrollTo would have no content height to scroll
                            // within.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream whose uri equals lastHtml is shown at once with empty
                    // metadata, without a fetch; other streams and all non-stream items start a
                    // fetch.
                    if (item.type.isLiveStream()) {
                        String infoUrl = item.uri;
                        if (isDifferentFromLastHtml(infoUrl)) {
                            startTrackInfoTask(item);
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        startTrackInfoTask(item);
                    }
                }
                else {
                    // Without an item there is nothing to fetch. The removal is posted so it runs
                    // after showDialog has finished showing the dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null url counts as not different, so it never triggers a stream fetch.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return ((url != null) && (!url.equals(lastHtml)));
    }

    /**
     * Chooses the fetch by item kind: live streams use StreamInfoTask on the uri, assets use
     * AssetInfoTask on an opened asset file descriptor, and anything else uses RemoteInfoTask on
     * the uri. Every path reports to showTrackInfo.
     */
    private void startTrackInfoTask(final AudioItem item) {
        pendingItem = item;
        TrackInfoTask.Listener callback =
                new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata info) {
                        showTrackInfo(item, info);
                    }
                };
        if (item.type.isLiveStream()) {
            StreamInfoTask task = new StreamInfoTask(callback);
            infoTask = task;
            task.execute(item.uri);
        }
        else if (item.isAsset()) {
            // Asset paths are resolved under the playlist folder. With folder "f" and uri "t.mp3"
            // the path opened is "f/t.mp3"; without a playlist a fixed folder is used, and a null
            // or empty folder leaves the uri as is.
            AssetInfoTask task = new AssetInfoTask(callback);
            infoTask = task;
            try {
                String path = item.uri;
                String folder = playlist != null ? playlist.folder : "Audio460608/playlist_52";
                if ((folder != null) && (!"".equals(folder))) {
                    path = folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                task.execute(afd);
            }
            catch (IOException ioex) {
                // A missing or unreadable asset clears the fetch state and removes the progress
                // dialog, so the spinner does not stay up.
                ioex.printStackTrace();
                infoTask = null;
                pendingItem = null;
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
        else {
            RemoteInfoTask task = new RemoteInfoTask(callback);
            infoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * May be called from a task callback, so all view work is posted to the main-thread handler.
     * The dialog text is built from the item and, when present, the stream metadata, and the
     * progress dialog is swapped for dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shouldGetInfo = "";
                    // The shared TrackMetadata.empty() instance is matched by identity; any other
                    // metadata object counts as real data.
                    if ((info != null) && (info != TrackMetadata.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. Listener counts, peak, maximum and
                        // bitrate follow on separate lines through the format strings.
                        shouldGetInfo = (info.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        shouldGetInfo += lineSep
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shouldGetInfo += lineSep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shouldGetInfo += lineSep
                                + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shouldGetInfo += lineSep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are set to empty so their dialog sections are hidden;
                    // only title, stream info and description are shown.
                    trackInfoShoutcast = shouldGetInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Cancels a running info fetch and stops the blink timer so neither touches the screen once it
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        statusBlinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. The manager's last status decides: EXPANDED runs a new
        // expansion, SAVED reloads the file with the same 24-hour limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460608_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(1000L * 60L * 60L * 24L);
                }
            }
        }
    }

    /**
     * Saves the list scroll position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds both services once per start, guarded by the two flags, registers the three local
     * receivers if they are absent, and then redraws the controls from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 is sent as an extra with the START action used for binding.
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and clears the field, which keeps registration and unregistration paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460608.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }


    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both connections, unregisters the receivers, and clears the cached title and seek
     * bar views along with the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Audio460608_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both connections are unbound together under one condition, and both flags are reset so
        // the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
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
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio460608_activity_title);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    public void reloadAds() {
        super.reloadAds();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Ads are shown when the static AdGate allows them for this screen.
     */
    @Override
    protected boolean shouldShowAds() {
        return licenseChecker.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the audio service's state, position, title and error broadcasts. Every broadcast is
     * ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold an exact PlaybackState name, because valueOf
                    // throws on anything else.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Stopped resets the bar, the time and the buttons and stops the blink; a
                        // real title is cleared to an empty string, but the no_track placeholder
                        // is left in place.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            resetStatusBlink();
                            if ((currentTitle != null) && (!currentTitle.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button
                        // straight away, before any position exists.
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            resetStatusBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playing runs the full redraw, which also starts the one-second progress
                        // loop.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            resetStatusBlink();
                            break;
                        // Paused shows the play button and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are refreshed after every state change so the playing row's look
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are shown only once the seek bar has been looked up.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty title becomes the no_track placeholder. A non-empty title that
                    // arrives while the service is stopped becomes an empty string, unless the
                    // placeholder is showing.
                    String title = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.no_track);
                    }
                    else {
                        if ((audioService != null)
                                && (audioService.getState() == PlaybackState.Stopped)) {
                            if ((currentTitle != null)
                                    && (!currentTitle.equals(getString(R.string.no_track)))) {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                }
                else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Takes the manager's replies: a loaded or expanded playlist replaces the local one and is
     * synced to the service, a missing file triggers an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // isMatch is computed before the playlist is replaced, so it compares the
                // service's list with the old local list. It is also true when the service has no
                // list at all.
                boolean isMatch = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedList = Audio460608_PlaylistManager.getCurrentPlaylist();
                if (savedList != null) {
                    // The stored shuffle and repeat modes are put back onto the loaded list, so a
                    // file saved with other modes does not change the user's current choice.
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // When the service was playing the old list, or had none, it gets the new list
                    // again after syncServicePlaylist, starting at position 0.
                    if (isMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                        }
                    }

                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as after a load, except the list is not saved here, since the
                // expansion request already asked the manager to save.
                boolean isMatch = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedList = Audio460608_PlaylistManager.getCurrentPlaylist();
                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist was handed over.
                stopProgress();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460608.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
                // stops the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newList) {
        // Both callers set playlist to newList before calling, so the matches check compares the
        // service's list with the new one. A service list that differs and is not the same
        // playlist is left alone and the method returns early. Otherwise the service's current
        // track is found in the new list, its state is copied over, and the new list is installed.
        if ((audioService != null) && (newList != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's own index is trusted only when the item at that index is the
                    // item the service is playing. Otherwise the track is searched in the new list
                    // by item and then by uri, and -1 means it was not found.
                    int pos = serviceList.getCurrentIndex();
                    if ((pos == -1)
                            || (!AudioItem.areSame(serviceList.getItem(pos), audioService.getCurrentItem()))) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            pos = newList.indexOf(serviceItem);
                            if (pos == -1) {
                                pos = newList.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            pos = -1;
                        }
                    }
                    // A position that isValidIndex rejects leaves the new list's current index
                    // unchanged.
                    if (newList.isValidIndex(pos)) {
                        newList.setCurrentIndex(pos);
                    }
                }
                // The new list takes the service's playback state, so saved state and the rows
                // agree with the player.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The share item is either pinned to the action bar with its icon or removed. The refresh item
     * is kept only when a refresh is possible, and a spinner requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem share_item = menu.findItem(R.id.share);
            if (share_item != null) {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share_item != null) {
                    share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu gives the final result.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Items this screen consumes return true. The shuffle entries, repeat entries without a
     * playlist, and unknown items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio460608_activity_title);
                break;
            }
            // Share text prefers the service's now-playing text once a track is prepared, followed
            // by the uri for remote items; otherwise it uses the playlist's current item, and
            // finally the app name.
            case R.id.share:
                String item_descr = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && (!title.equals(getString(R.string.no_track)))) {
                        item_descr = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && (item1.isRemote())) {

                        if (item_descr.length() > 0) {
                            item_descr += " ";
                        }
                        String url = item1.uri;
                        item_descr += url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    item_descr = buildTrackTitle(playlist.getCurrentItem());
                }
                String share_text = (item_descr.length() == 0)
                        ? getString(R.string.listening_to, AppTheme.getAppName(this, defaultIndex))
                        : item_descr;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                startActivity(shareIntent);
                break;
            // The shuffle entries apply the mode silently and then report the item as unhandled,
            // so the superclass also gets it.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat modes change only when a playlist exists; without one the superclass gets
                // the item.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return (handled)
                ? handled : super.onOptionsItemSelected(item);

    }

    /**
     * Ticks the submenu entry for the stored shuffle mode (any mode other than SEQUENTIAL ticks
     * "on") and the one for the repeat mode (OFF unless ALL_TRACKS or ONE_TRACK).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Preferences come first, then the local playlist, then the service, then OFF. loadRepeatMode
     * only returns null when getPlayerPrefs returns null, since a missing key yields the OFF
     * default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the preference default and the last
     * fallback.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // The stored text must be an exact RepeatMode name, because valueOf throws on any
            // other value; a missing key gives OFF.
            String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves everything needed to bring back the info dialog or a running fetch, and the current
     * title. The dialog's scroll offset is read from the live view, so a reopened dialog lands at
     * the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putString("StatusText", currentTitle);

    }

    /**
     * Marks that the screen is being recreated for a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * With the refresh item present, its action view is expanded as the spinner and nothing stays
     * pending. Without it, progressActive is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startProgress() {
        boolean shouldStart;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            shouldStart = false;
        }
        else {
            shouldStart = true;
        }
        progressActive = shouldStart;
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending flag, so a menu built
     * later does not start it.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Polls the service's position every second and stops rescheduling itself as soon as the
     * service is no longer playing; a later Playing broadcast restarts it through
     * updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Only a playing service keeps the loop alive, so pausing or stopping ends it
                    // at the next tick.
                    boolean shouldContinue = audioService.isPlaying();
                    if (shouldContinue) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Play hands the local playlist to the service and plays its current index. Pause and stop
     * send their actions. Previous and next go through the service only while this playlist is
     * playing, and otherwise just move the local index and refresh the rows.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            int id = button.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getString(R.string.Audio460608_activity_title);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Without playback of this list, previous only moves the highlighted row and
                // starts nothing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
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
            else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
                // new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the menu entries built by the adapter: the item id is the row and the group id is
     * the action. An id of -1 and unknown groups go to the superclass; every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int menuType = item.getGroupId();
        switch (menuType) {
            // The sound groups check the write-settings permission first. If it is held they go
            // straight to the storage permission stage; otherwise the settings screen is
            // requested, and onActivityResult continues from there.
            case 1: // Track set as ringtone.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        applyPermissionFlow(1, trackIndex);
                    }
                    else {
                        setAsSoundWithPermission(1, trackIndex);
                    }
                }
                break;
            case 2: // Track set as notification sound.
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        applyPermissionFlow(2, trackIndex);
                    }
                    else {
                        setAsSoundWithPermission(2, trackIndex);
                    }
                }
                break;
            case 3: // Track set as alarm sound.
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        applyPermissionFlow(3, trackIndex);
                    }
                    else {
                        setAsSoundWithPermission(3, trackIndex);
                    }
                }
                break;
            case 4: // Share
                if (showShareOption) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String item_descr = "";
                            // The share text is built with buildTrackTitle, and the app name is
                            // used if that text is empty.
                            item_descr = buildTrackTitle(shareItem);
                            String share_text = (item_descr.length() == 0)
                                    ? getString(R.string.listening_to, AppTheme.getAppName(this, defaultIndex))
                                    : item_descr;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        // The item is stored first, because preparing dialog 3 reads pendingItem
                        // to start the fetch.
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play: builds a PendingIntent that plays this row in the service once
            // the download finishes. The intent carries the playlist id, the manager prefix, the
            // title and a nested PendingIntent that reloads the saved playlist file. Live streams
            // and items that cannot be downloaded are skipped.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if ((cacheItem != null) && (cacheItem.isDownloadable())
                            && (!cacheItem.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents with equal intents and equal request codes would be
                        // matched to the same one.
                        int notificationRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = cacheItem.title;
                        Intent startMusicIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                null, this, AudioService.class);
                        startMusicIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                        startMusicIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            startMusicIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        startMusicIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460608_PlaylistManager.getPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            startMusicIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio460608_PlaylistManager.createLoadIntent(this, "Audio460608_playlist.json");
                        startMusicIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent startMusicPI =
                                PendingIntent.getService(this, notificationRequestCode,
                                        startMusicIntent, 0);
                        if (startMusicPI != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent that starts the service.
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, true, startMusicPI);
                            }
                            else {
                                Intent msgIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
                                        cacheItem.uri);
                                msgIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                msgIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", startMusicPI);
                                this.startService(msgIntent);
                            }
                            getAnalyticsEventName();
                            getString(R.string.Audio460608_activity_title);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playback, either directly or through a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: // Download without playing
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if ((cacheItem != null) && (cacheItem.isDownloadable())
                            && (!cacheItem.type.isLiveStream())) {
                        Intent msgIntent;
                        if (cacheService != null) {
                            cacheService.queueDownload(cacheItem.uri);
                        }
                        else {
                            msgIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
                                    cacheItem.uri);
                            msgIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            this.startService(msgIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13: // Cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                    }
                }

                break;
            case 14: // simple play
            case 15: // simple play
                playTrack(trackIndex);
                getAnalyticsEventName();
                getString(R.string.Audio460608_activity_title);
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16: // Pause current track
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop current track
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex)))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the row the service is on, playback seeks back to zero; the cached size for the
            // row is reset to 0 whenever a cache service is bound. The rows are refreshed only if
            // something changed.
            case 18: // Rewind and reset cached progress
                if ((audioService != null) && (playlist != null)) {
                    boolean clear = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        clear = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        clear = true;
                    }
                    if (clear) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null) {
                        // Deletion goes through a DELETE intent when the cache service is not
                        // bound, and through a direct call otherwise.
                        if (cacheService == null) {
                            Intent msgIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            msgIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
                                    cacheItem.uri);
                            this.startService(msgIntent);
                        }
                        else {
                            cacheService.deleteCache(cacheItem.uri);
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
     * True only with a bound cache service, a non-empty file name, and a file present at the path
     * the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && (new File(cacheService.getItemPath(fileName)).exists());
    }

    /**
     * Background reconciliation of cache records with the files on disk and the player state. It
     * returns whether any record changed, and onPostExecute then refreshes the rows. It checks for
     * cancellation before each item, since onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; all playlist, service and cache access goes through this reference.
         */
        Audio460608 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // When isCacheEnabled is false, withFile is always false below, so every
                // downloaded record is marked as not downloaded.
                boolean cacheCompletedOnly = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean sameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used so that no row
                    // counts as the player's item.
                    AudioItem currItem = (sameList)
                            ? owner.audioService.getCurrentItem()
                            :
                            AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayerItem = item.isSameAs(currItem);
                            if (owner.cacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                // A record flagged as downloaded whose file is gone, or with
                                // caching off, loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    boolean withFile = cacheCompletedOnly
                                            && owner.isCachedFileAvailable(cacheItem.fileName);

                                    if (!withFile) {
                                        owner.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // A record in state DOWNLOADED without the flag gets the flag
                                    // if its file exists, and otherwise drops back to NONE.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean withFile = cacheCompletedOnly
                                                && owner.isCachedFileAvailable(cacheItem.fileName);

                                        if (withFile) {
                                            owner.cacheService.setItemDownloaded(url, true);
                                        }
                                        else {
                                            owner.cacheService.setItemStatus(url, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // The state is read from the record fetched before the updates
                                // above, so it reflects the stored status at the start of this
                                // item.
                                CacheState status = cacheItem.state;
                                // With auto-download on, QUEUED records are queued again, provided
                                // the item can be downloaded and is not a live stream.
                                if ((downloadQueued) && (status == CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheState.PLAYING)
                                        || (status == CacheState.STREAMING)) {
                                    // A record marked playing or streaming becomes STOPPED unless
                                    // it belongs to the item the service is on now.
                                    if ((!sameList) || (!isPlayerItem)) {
                                        owner.cacheService.setItemStatus(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's own item takes its status from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped service
                            // leaves the record as it is.
                            if ((sameList) && (isPlayerItem)) {
                                CacheState status = CacheState.NONE;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        status = CacheState.STREAMING;
                                    }
                                    else {
                                        status = CacheState.PLAYING;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    status = CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                owner.cacheService.setItemStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the file checks run. The continue statements
                    // skip records that need no change, so changed is set only when a record was
                    // updated.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean withFile = cacheCompletedOnly
                                            && owner.isCachedFileAvailable(cacheItem.fileName);

                                    if (!withFile) {
                                        owner.cacheService.setItemDownloaded(url, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean withFile = cacheCompletedOnly
                                                && owner.isCachedFileAvailable(cacheItem.fileName);

                                        if (withFile) {
                                            owner.cacheService.setItemDownloaded(url, true);
                                        }
                                        else {
                                            owner.cacheService.setItemStatus(url, CacheState.NONE);
                                        }
                                    }
                                    else {
                                        continue;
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

        /**
         * A cancelled task, or one that changed nothing, leaves the list alone; otherwise the
         * adapter redraws every row.
         */
        @Override
        protected void onPostExecute(Object data) {
            Boolean changed = (Boolean) data;
            if ((!isCancelled()) && (changed) && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
