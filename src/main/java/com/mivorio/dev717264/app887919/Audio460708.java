/*
 * Shows a playlist of streams and files with play, pause, skip, shuffle and repeat controls,
 * playing them through a bound AudioService while AudioCacheService holds downloaded copies. The
 * list is built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio460708_PlaylistManager. That manager passes the list through its static current playlist
 * and reports back by local broadcasts to PlaylistManagerReceiver. onCreate builds the views and
 * requests the list, onStart binds both services and registers three receivers, and onStop saves
 * the list, unbinds and unregisters. Shuffle and repeat modes persist in a named preferences file
 * that outranks the playlist's own fields.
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

import java.io.File;
import java.io.IOException;

/**
 * Plays single streams/files or a playlist of streams/files.
 */
public class Audio460708 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * The time controls for current time and total time
     */
    private TextView timeCurrentView;
    /**
     * Looked up lazily by setTotalTimeText; it shows the service's duration formatted by
     * TimeFormatter, or "0:00" when nothing of this playlist is prepared.
     */
    private TextView timeTotalView;

    /**
     * Re-read from the layout on every updateControls call and set to null in onStop.
     * progressUpdater and the POSITION_CHANGED handler check it for null, so they stop touching it
     * while the activity is stopped.
     */
    private SeekBar seekBar;

    /**
     * The play and pause buttons share one slot: updatePlayPauseButtons keeps exactly one of them
     * visible, and both are looked up lazily because the music controls are inflated from a
     * ViewStub in onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved under
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * the service's now-playing text may replace it.
     */
    private String trackTitleText;

    /**
     * Inflated each time dialog 2 is created in onCreateDialog and filled in onPrepareDialog. It
     * is also read in onSaveInstanceState to capture the description's scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved only while the dialog shows,
     * restored by a posted scrollTo in onPrepareDialog, and reset to 0 by showTrackInfo for a
     * fresh item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog displays. showTrackInfo fills them,
     * onPrepareDialog hides the heading, line and text of every empty one, and they survive
     * recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose information is being fetched. It is set before
     * showDialog(CONTENT_READY_DIALOG) and read in onPrepareDialog to start the fetch.
     * showTrackInfo, the error paths and cancelling clear it, and it is saved as a parcelable so a
     * recreated activity reopens the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel
     * it; showTrackInfo and the error paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status fetch returned the empty metadata; isDifferentError
     * compares against it so that stream is not fetched again. It is volatile and is kept in the
     * saved instance state.
     */
    volatile String lastBad7Html;
    /**
     * True while the info dialog is up. OK and cancel clear it, and it is saved so a recreated
     * activity fills the dialog again and loads the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    // This is the containing view for the playlist
    protected RecyclerView recyclerView;

    // This is the LayoutManager used to lay out the items in the displayed list
    protected LinearLayoutManager layoutManager;

    // the playlist
    private Playlist playlist;

    // the service in control of the tracks
    private AudioService audioService;

    // the service that caches track items
    private AudioCacheService audioCacheService;

    /*
     * True if the refresh progress should be shown as soon as the action bar
     * `refresh` item is available.
     */
    private boolean progressRunning;

    /*
     * Controls the visibility of the `refresh` icon.
     */
    private boolean needRefreshAction;

    /*
     * The MenuItem reference for the action bar `refresh` icon.
     */
    private MenuItem refreshMenuItem;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It decides between the
     * manager's load and expand requests and building the list directly, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter and onServiceConnected start track 0 once a playlist and a service
     * are both available; both clear it afterwards.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains the instance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Every receiver is registered in onStart only when its field is null and unregistered and
     * nulled in onStop, so each stays registered at most once.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Started when the cache service connects and cancelled in onStop; cancelling also keeps its
     * onPostExecute from refreshing the list.
     */
    private CacheSyncTask cacheSyncTask;

    private PlaylistLoader metadataTask;

    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission dialog or on the system settings screen; -1 in either field means nothing is
     * pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /*
     * A reusable toast that displays status information (shuffle, repeat, etc.) for short durations.
     */
    private Toast toast = null;
    /**
     * Background of the music controls, taken from applyColors when its primary color is not -1.
     */
    private int controlsColor;
    /**
     * applyThemeColors recomputes both colors. The accent tints the main buttons and texts and the
     * active shuffle or repeat indicator, and the secondary color tints indicators that are off.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice. onStop unbinds whenever it or serviceBound is set and then clears both.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate which context menu rows are offered and whether the share action stays in
     * the options menu; the handlers check them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /*
     * Visibility state of the current-time view while it blinks during a pause.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity and so tied to the main looper; fetch callbacks post through it so
     * dialog and toast changes run on the UI thread.
     */
    private final Handler handler = new Handler();

    /*
     * The current display rotation. Uninitialized value is -1.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's EXTRA_AUTOPLAY_TRACK, read only on a fresh start.
     * refreshAdapter or onServiceConnected plays it once and then sets it back to -1.
     */
    private int autoPlayTrack = -1; // Index of a track to play when the service is connected
    /**
     * Theme index used to look up the app name for share text; -1 means not read yet, and onCreate
     * fills it from AppTheme.
     */
    int themeIndex = -1;

    /**
     * Static, so one gate object is shared by all instances of this activity.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    private static boolean autoResume = true;

    @Override
    protected final boolean shouldShowAds()
    {
        // Ads are shown only when the shared gate allows them for the "none" key.
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio460708_activity_title);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void reloadAds()
    {
        // After the superclass reloads, the banner is loaded into contentAdLayout again, the same
        // container onCreate fills.
        super.reloadAds();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected final void applyColors(int primaryColor, int fontColor)
    {
        // A primary color of -1 leaves the controls' background unchanged. The font color goes to
        // applyThemeColors, where -1 likewise means take the text color from the toolbar theme.
        if (primaryColor != -1) {
            controlsColor = primaryColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(fontColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Show the context menu's title
        AudioItem item = null;
        // Menu group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and each item id is the row position, which onContextItemSelected uses to find the
        // track. Rows outside the playlist get no menu at all, and the info item is offered only
        // when the row holds an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs a phone radio, so the ringtone item is left out on devices whose
            // TelephonyManager reports no phone type.
            if (ringtoneMenuEnabled && isPhone()) {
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

    /**
     * Dispatches on the group id set when the menu was built, with the item id carrying the
     * playlist position. Groups 11 to 19 cover playing, caching, pausing, stopping, restarting and
     * deleting a single track; unknown groups fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a system sound needs write-settings access first; without it the
                    // request is remembered and a confirm dialog sends the user to the system
                    // screen, with the rest resumed in onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    }
                    else {
                        requestWriteSettings(1, id);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    }
                    else {
                        requestWriteSettings(2, id);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    }
                    else {
                        requestWriteSettings(3, id);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    // Builds plain-text share content from describeTrack. When that comes back
                    // empty, it says the user is listening to the app, using the app name for
                    // themeIndex.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioTrack = playlist.getItem(id);
                        if (audioTrack != null) {
                            String track = describeTrack(audioTrack);
                            if (track.length() == 0) {
                                track = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, track);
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

            case 6:
                if (playlist != null) {
                    AudioItem audioTrack = playlist.getItem(id);
                    if (audioTrack != null) {
                        // Only records the item and opens the progress dialog; onPrepareDialog
                        // starts the actual fetch for pendingTrackInfoItem.
                        pendingTrackInfoItem = audioTrack;
                        showDialog(CONTENT_READY_DIALOG);
                    }
                }
                break;

            // Live streams and non-downloadable items are skipped because they cannot be fetched
            // as a file. The play request is wrapped in a PendingIntent that the cache service
            // fires after the download finishes.
            case 11:
                /*
                 * Download the item and play it once it is downloaded.
                 */
                if (playlist != null) {
                    AudioItem audioTrack = playlist.getItem(id);
                    if (audioTrack != null && audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one whose intent differs only in its extras, so each track gets its own
                        // index and title.
                        int requestCode = IdGenerator.next();
                        Playlist tempList = playlist;
                        String displayText = audioTrack.title;
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager's key prefix and the title. It also carries a PendingIntent
                        // that asks the manager to load PLAYLIST_FILENAME, so the service can get
                        // the list back if it has none.
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (tempList != null) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", tempList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460708_PlaylistManager.getKeyPrefix());
                        if (displayText != null && !displayText.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", displayText);
                        }
                        Intent loadIntent = Audio460708_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadReceivedIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", loadReceivedIntent);
                        PendingIntent playReceivedIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playReceivedIntent != null) {
                            // A bound cache service gets the download directly with the play
                            // PendingIntent; otherwise the DOWNLOAD action with AUTOPLAY true
                            // starts the service and passes the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioTrack.uri, false, true, playReceivedIntent);
                            }
                            else {
                                /*
                                 * If the cache service isn't connected then start
                                 * the service with intent to download and play when downloaded.
                                 */
                                Intent getIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                getIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioTrack.uri);
                                getIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                getIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playReceivedIntent);
                                startService(getIntent);
                            }
                            eventKey();
                            getString(R.string.Audio460708_activity_title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without playing. A bound cache service queues it directly and the
            // break skips startService; otherwise the DOWNLOAD action is sent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioTrack = playlist.getItem(id);
                    if (audioTrack != null && audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                        Intent getIntent;
                        if (audioCacheService == null) {
                            getIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            getIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioTrack.uri);
                            getIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                        }
                        else {
                            audioCacheService.queueDownload(audioTrack.uri);
                            break;
                        }
                        startService(getIntent);
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; with none, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioTrack = playlist.getItem(id);
                    if (audioTrack != null) {
                        audioCacheService.cancelDownload(audioTrack.uri);
                    }
                }
                break;

            // Both groups play the chosen row, the same path as a plain row click.
            case 14:
            case 15:
                playTrack(id);
                eventKey();
                getString(R.string.Audio460708_activity_title);
                break;

            case 16:
                // Pauses only when the service is on this playlist and the row is its current
                // track, so pausing another row does nothing. startPosition is reset and autoplay
                // turned off before the pause action is sent.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // For the service's current track of this playlist, the player seeks to 0 as well; in
            // both branches the cached item size is set to 0 and the list redrawn so the row's
            // progress starts over.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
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

            case 19:
                // Deletes the cached copy. The bound cache service does it directly; otherwise the
                // DELETE action with the track's URI starts the service.
                if (playlist != null) {
                    AudioItem audioTrack = playlist.getItem(id);
                    if (audioTrack != null) {
                        if (audioCacheService == null) {
                            Intent delIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            delIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioTrack.uri);
                            startService(delIntent);
                        }
                        else {
                            audioCacheService.deleteCache(audioTrack.uri);
                        }
                    }
                }
                break;

            default:
                handled = false;
                break;

        }

        // Only groups that reach a case count as handled; the default case lets the superclass see
        // the item.
        return handled ? true : super.onContextItemSelected(item);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventKey();
        getString(R.string.Audio460708_activity_title);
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
     * Handles the music control buttons. Play, pause and stop only act once the service is
     * connected, while prev and next move the local selection when the service is not playing this
     * playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Hands this playlist to the service before playing so the index in the intent refers
            // to it. Without a playlist the index sent is 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                eventKey();
                getString(R.string.Audio460708_activity_title);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // If the service is playing this playlist it does the skipping; otherwise only the
            // local current index moves and the rows are redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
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
            if (isPlayingCurrentPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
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
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode saves the choice and shows
            // the toast text.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with
            // a toast for each new mode.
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
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The local broadcast manager is fetched first because onStart registers the receivers
        // with it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460708_activity_title);

        /*
         * Inflate the music controls.
         */
        ViewStub bottomStub = (ViewStub)findViewById(R.id.music_controls);
        if (bottomStub != null) {
            bottomStub.setLayoutResource(R.layout.music_controls);
            bottomStub.setInflatedId(View.NO_ID);
            View root = bottomStub.inflate();
            if (root == null) {
                bottomStub.setVisibility(View.GONE);
            }
        }

        // Buttons route their clicks to onClick; any that are missing from the layout are skipped.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Improve performance
        recyclerView.setHasFixedSize(true);

        // Set the item layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppTheme.getThemeId(this);
        }

        // Restores dialog and title state from a recreation. A pending fetch item marks that the
        // info request must run again, which also forces a zero max age when loading below.
        boolean restoredOnGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoredOnGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle also writes it into the view, and keeps
            // trackTitleText set so updateControls does not overwrite it with the service's text.
            trackTitleText = savedInstanceState.getString("StatusText");
            if (trackTitleText != null) {
                setTrackTitle(trackTitleText);
            }
            // Restore the refresh indicator state; it takes effect once the
            // options menu has been created.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras are read only on a fresh start, so a rotation does not trigger the
        // autoplay track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is idle, the playlist is requested or built here. Expandable lists are
        // loaded with a max age of one day (1000 × 60 × 60 × 24 = 86,400,000 ms), or 0 when the
        // info dialog is showing or pending.
        if (!Audio460708_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460708_track_types, R.array.Audio460708_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = (showingTrackInfo || restoredOnGettingTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable list is built at once from the four resource arrays with the
                // current modes, then shown; no manager round trip or refresh action is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460708/playlist_146";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio460708_track_files,
                        R.array.Audio460708_track_titles,
                        R.array.Audio460708_track_descriptions,
                        R.array.Audio460708_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is already busy, so its broadcast will deliver the list. Only the
            // refresh flags are set here on a fresh start, and the spinner is shown if the manager
            // is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460708_track_types, R.array.Audio460708_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio460708_PlaylistManager.isExpanding(this)) {
                toggleRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Remember the display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Only turns the spinner on. If the refresh menu item does not exist yet, progressRunning
     * stays true so onCreateOptionsMenu expands it later.
     */
    private void toggleRefreshSpinner()
    {
        progressRunning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
    }

    /**
     * Dialog 2 shows the track information and CONTENT_READY_DIALOG is the indeterminate progress
     * shown while it is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
                // Each new info dialog gets its own freshly inflated view; the dialog is reused by
                // later showDialog calls, so onPrepareDialog refills it every time.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface di, int which)
                            {
                                // Clearing the flag on OK or cancel keeps a later recreation from
                                // reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface di)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case CONTENT_READY_DIALOG:
                {
                    // The progress dialog is cancelable. Its cancel listener acts only while a
                    // fetch task exists, so cancelling before the fetch starts leaves the pending
                    // item in place.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface di)
                        {
                            // Cancelling stops the running fetch and removes the dialog, so the
                            // next `showDialog` builds it again and prepares a new fetch.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(CONTENT_READY_DIALOG);
                            }
                        }
                    });
                    break;
                }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and drops the share and refresh items when they are disabled. The
     * refresh item is kept in refreshMenuItem so the spinner can be shown on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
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

        // Save a reference to the action bar refresh item
        refreshMenuItem = null;
        // Only expandable playlists get a refresh item. A spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Restore the 'refresh' indicator
            if (progressRunning) {
                toggleRefreshSpinner();
            }
        }
        else {
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // Cancels the fetch so its callback does not post dialog work after destroy, and stops the
        // blink timer.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stop and share work without a playlist. The repeat items are handled only when one
        // exists, and the shuffle items still reach the superclass afterwards.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Saves the scroll position first, because the expanded list replaces the adapter's
            // playlist and refreshAdapter restores the saved position.
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                eventKey();
                getString(R.string.Audio460708_activity_title);
                handled = true;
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The shuffle items leave handled false, so the superclass also sees them after the
            // mode is changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Prefers the service's now-playing text when it is prepared, skipping the no_track
            // placeholder, and appends the URI of a remote item. For example a title "Song" on a
            // remote item becomes the listening_to text for "Song", a space and the URI. Without a
            // prepared service the playlist's current item is described instead.
            case R.id.share:
                {
                    String track = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                track = getString(R.string.listening_to, title);
                            }
                        }
                        AudioItem audioTrack = audioService.getCurrentItem();
                        if (audioTrack != null && audioTrack.isRemote()) {
                            if (track.length() > 0) {
                                track = track + " ";
                            }
                            track = track + audioTrack.uri;
                        }
                    }
                    else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            AudioItem audioTrack = playlist.getCurrentItem();
                            track = describeTrack(audioTrack);
                        }
                    }
                    if (track.length() == 0) {
                        track = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
                    }
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saves the scroll row, player state and current track whenever the activity leaves the
        // foreground.
        super.onPause();
        saveScrollState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the info dialog from the trackInfo fields, or starts the fetch for the progress
        // dialog. Every live stream, asset or remote fetch ends in showTrackInfo or an error
        // toast, and both remove the progress dialog.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The sections are filled only while showingTrackInfo is set. Each section's heading,
            // divider and text are shown together when the value is non-empty and hidden together
            // otherwise, so an empty field leaves no stray heading.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    trackTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                /*
                   ARTIST
                 */
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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

                /*
                   ALBUM
                 */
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
                }
                else {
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

                /*
                   YEAR
                 */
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
                }
                else {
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

                /*
                   Shoutcast metadata
                 */
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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

                /*
                   DESCRIPTION
                 */
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling right away could be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio460708.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
            return;
        }
        // Any other dialog id needs no preparation.
        if (id != CONTENT_READY_DIALOG) {
            return;
        }

        // With no pending item, such as when the dialog is rebuilt without one, the error toast is
        // posted and no fetch starts.
        final AudioItem audioTrack = pendingTrackInfoItem;
        if (audioTrack == null) {
            if (handler != null) {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(Audio460708.this, R.string.error_unable_to_get_track_information, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return;
        }

        /*
         * Live streams get their information from the stream's status page.
         */
        if (audioTrack.type.isLiveStream()) {
            if (isDifferentError(audioTrack.uri)) {
                pendingTrackInfoItem = audioTrack;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(TrackMetadata obj)
                    {
                        // TrackMetadata.empty() is compared by identity as the "nothing found"
                        // result. The URI is recorded so the next request for it skips the
                        // network, and the dialog still opens with the item's own fields.
                        if (obj == TrackMetadata.empty()) {
                            lastBad7Html = audioTrack.uri;
                            showTrackInfo(audioTrack, TrackMetadata.empty());
                            return;
                        }
                        TrackMetadata metadata = (TrackMetadata)obj;
                        showTrackInfo(audioTrack, metadata);
                    }
                };
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                trackInfoTask = streamTask;
                streamTask.execute(new String[] { audioTrack.uri });
                return;
            }
            showTrackInfo(audioTrack, TrackMetadata.empty());
            return;
        }

        // Files and remote items share this listener. An empty result clears the fetch state and
        // posts a toast that also removes the progress dialog.
        pendingTrackInfoItem = audioTrack;
        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
        {
            @Override
            public void onTrackInfo(TrackMetadata result)
            {
                if (result == TrackMetadata.empty()) {
                    Exception exception = null;
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (handler != null) {
                        final Exception exc = exception;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(CONTENT_READY_DIALOG);
                                String text = getString(R.string.error_could_not_retrieve_track_information);
                                if (exc != null) {
                                    text = text + "\n\n" + getString(
                                            R.string.error_techical_information, exc.getMessage());
                                }
                                Toast.makeText(Audio460708.this, text, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
                TrackMetadata metadata = (TrackMetadata)result;
                showTrackInfo(audioTrack, metadata);
            }
        };
        // Assets are opened as file descriptors under the playlist's folder. For example a uri
        // "a.mp3" with folder "f" opens "f/a.mp3", and an empty folder uses the uri as is. A
        // missing asset clears the fetch state and posts an error toast.
        if (audioTrack.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            trackInfoTask = assetTask;
            try {
                String fileName = audioTrack.uri;
                String folder = playlist != null ? playlist.folder : "Audio460708/playlist_146";
                if (folder != null && !"".equals(folder)) {
                    fileName = folder + "/" + fileName;
                }
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                assetTask.execute(new AssetFileDescriptor[] { afd });
            }
            catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null) {
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(CONTENT_READY_DIALOG);
                            String text = getString(R.string.error_unable_to_get_track_information);
                            Toast.makeText(Audio460708.this, text, Toast.LENGTH_LONG).show();
                        }
                    };
                    handler.post(runnable);
                }
            }
            return;
        }
        // Any other item is treated as remote and fetched by URI.
        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { audioTrack.uri });
    }

    /**
     * Checks the shuffle and repeat submenu items that match the current modes each time the menu
     * is shown, so changes made by the buttons are reflected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem actionItem = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (actionItem != null) {
                    actionItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode  = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem actionItem = repeatSubmenu.findItem(id);
                if (actionItem != null) {
                    actionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the ringtone type passed by setRingtoneWithPermission, so 1, 2 and 3
        // map to the ringtone, notification and alarm types. A denial does nothing, and the
        // pending fields are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists refresh ads and check the manager's status. An expanded list
        // is expanded again, while a saved one is loaded again if no older than one day
        // (86,400,000 ms).
        super.onRestart();

        /*
         * Resume the ads and reload or re-expand the playlist.
         */
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistState = Audio460708_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistState == PlaylistStatus.SAVED) {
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
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The scroll offset is captured only while the info dialog is showing. Otherwise the last
        // stored trackInfoScrollY is not saved again and restores as 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitleText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is refreshed on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        /*
         * Bind to the AudioService unless a binding exists or was already requested.
         */
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the local receiver for communication with the AudioService
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Local receiver for SetRingtoneService broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create the local receiver for communication with the Audio460708_PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls from whatever service reference is held. onServiceConnected calls it
        // again once the binding arrives.
        updateControls();
    }

    @Override
    public void onStop()
    {
        // Tears down in the reverse order of onStart: save, cancel the sync, unbind, then
        // unregister.
        super.onStop();

        /*
         * Save the playlist unless the playlist manager is already saving or expanding it.
         */
        if (playlistExpandable && !Audio460708_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped when the manager is already saving or expanding, since its own result would
            // replace this save.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was only requested is still unbound, because bindService registered the
        // connection even if it has not connected yet.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the view references makes later updates look them up again. With seekBar null,
        // progressUpdater stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Collapses the refresh spinner if the menu item exists and clears any spinner request waiting
     * for the menu.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * The playlist is handed over through the manager's static current playlist, and then the SAVE
     * action names the file; the manager reports back with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.action.SAVE", null,
                Audio460708.this,
                Audio460708_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio460708_PlaylistManager.setCurrentPlaylist(playlist);
        Audio460708.this.startService(intent);
    }

    /**
     * Builds the text used for sharing a row or the current track. The description is always
     * passed through the listening_to string.
     */
    private String describeTrack(AudioItem audioTrack)
    {
        /*
         * There are two formats depending on whether we have enough
         * track information to use:
         *     [Title]
         *     [Title] ([Album], [Artist], [Year])
         */
        String trackDescription = "";
        // Non-empty album, artist and year are joined with ", " in that order inside parentheses
        // after the title. For example title "Song", no album, artist "Band" and year "1999" give
        // "Song (Band, 1999)". A remote item then gets a space and its URI, and an item without a
        // title is described by its URI alone.
        if (audioTrack != null) {
            String title = audioTrack.title;
            if (title != null && title.length() > 0) {
                String album = audioTrack.album;
                String artist = audioTrack.artist;
                String year = audioTrack.year;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                if (useAlbum || useArtist || useYear) {
                    trackDescription = title;
                    trackDescription += " (";
                    if (useAlbum) {
                        trackDescription += album;
                        if (useArtist) {
                            trackDescription += ", " + artist;
                            if (useYear) {
                                trackDescription += ", " + year;
                            }
                        }
                        else if (useYear) {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (useArtist) {
                        trackDescription += artist;
                        if (useYear) {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (useYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }
                else {
                    trackDescription = title;
                }
                if (audioTrack.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioTrack.uri;
                }
            }
            else {
                if (audioTrack.uri != null && audioTrack.uri.length() > 0) {
                    trackDescription = audioTrack.uri;
                }
            }
        }
        trackDescription = getString(R.string.listening_to, trackDescription);

        return trackDescription;
    }

    /**
     * Creates the adapter on first use and later swaps in the new playlist, then restores the
     * saved scroll row. Once both a playlist and a service exist, it plays the autoplay track or,
     * if pending, track 0.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460708);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // The autoplay track starts only if the service is stopped, or paused on a different
            // playlist, so a running session is not interrupted. The index is cleared either way
            // so it plays at most once.
            if (autoPlayTrack >= 0) {
                boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!autoPlayPending) {
                return;
            }
            else {
                boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsService)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sends the manager a skeleton playlist carrying the name, modes and owner, plus the resource
     * ids of the four track arrays to fill it from. SAVE_AFTER_EXPANDING makes the manager store
     * the result, and PLAYLIST_EXPANDED delivers it back.
     */
    private void expandPlaylist()
    {
        Intent managerIntent = new Intent("com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio460708_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460708/playlist_146";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlistToExpand = expander.build();
        Audio460708_PlaylistManager.setCurrentPlaylist(playlistToExpand);

        managerIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460708_track_files);
        managerIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460708_track_titles);
        managerIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460708_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460708_track_types);

        managerIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        managerIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        toggleRefreshSpinner();
    }

    /**
     * The text is stored even if the view is missing, so it survives into onSaveInstanceState and
     * the next updateControls.
     */
    private void setTrackTitle(String text)
    {
        trackTitleText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Stops blinking and makes the current time visible again, since the timer may have stopped
     * while the view was invisible.
     */
    private void resetBlink()
    {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Playback of another playlist counts as not playing here, so its play button stays visible.
     * Exactly one of play and pause is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying &= isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * With the service on this playlist, the seek bar is tied to the player. Its max is the
     * duration, the title is filled only when unset or the placeholder, a position or duration of
     * -1 shows "0:00", and a playing track schedules progressUpdater after 1000 ms. Otherwise
     * every control is reset to the idle state.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            // tie the seekbar to the player
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String currentTime;
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                String totalTime;
                int duration = audioService.getDuration();
                totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(totalTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags act. The player seeks only when it is on this playlist, but
                    // the time text follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The local index is set first so the row is selected even if playback cannot start. Without
     * an adapter item or a connected service, nothing is sent.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null) {
            return;
        }

        /*
         * Start the service with this track. Playing from the local playlist
         * includes the playlist index in the intent.
         */
        audioService.setPlaylist(playlist);
        // Handing over the playlist and resetting startPosition and autoplay before the PLAY
        // action makes the service start the given index from the beginning.
        audioService.startPosition = 0; // use playlist
        audioService.setAutoPlay(false);
        Intent startIntent = new Intent(audioService.getPlayAction(),
                null,
                Audio460708.this,
                audioService.getClass());
        startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
        startService(startIntent);
        // Forces the next setTrackTitle to look the title view up again.
        trackTitleView = null;

        // If not bound yet, the same intent is used to bind; onServiceConnected then updates the
        // controls, so the update here is skipped.
        if (!serviceBound) {
            bindRequested = true;
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        updateControls();
    }

    /*
     * The connection to the player service in control of the audio tracks.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Takes the service from the binder's serviceRef and refreshes the controls, starting the
        // blink if this playlist is paused. It then reconciles the playlists, runs any pending
        // autoplay and redraws the indicators.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Show the playing status and the track title in the controls area
            updateControls();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // An empty service list gets this playlist. A service list with the same tracks
            // replaces the local object, so both sides share one instance and its current index
            // and state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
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
                // Autoplay uses the same stop-or-other-paused-playlist rule as refreshAdapter, and
                // both flags are cleared so it runs once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /*
     * The connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Switches the service to the shared "audio_cache.dat" file and merges this activity's own
        // cache file into it before syncing the rows' cache states in the background.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460708_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460708.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            metadataTask = null;
        }
    };

    /**
     * Writes into this activity's own preferences, separate from the getPrefs file holding the
     * modes. Along with the first fully visible row, it stores the playlist's player state name
     * and current index.
     */
    private void saveScrollState()
    {
        if (layoutManager != null) {
            // When no row is fully visible, for example in an empty list, 0 is stored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    // Saving the current player state and track
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or row 0 if none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            // Restore the list position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /*
     * The shuffle mode from preferences; falls back to the playlist's,
     * then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // loadShuffleMode already answers SEQUENTIAL when nothing is stored, so the playlist and
        // service fallbacks apply only if it returns null.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null)
                mode = audioService.getShuffleMode();
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null)
                mode = audioService.getRepeatMode();
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The stored name goes through Enum.valueOf, so it must match a ShuffleMode constant exactly
     * or valueOf throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        return shuffleMode;
    }

    /**
     * Same scheme as loadShuffleMode, defaulting to OFF under REPEAT_MODE.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the local list, reshuffling it when switching on, and to the service's
     * list. The service list is shuffled too only when there is no local list or its order
     * differs. A shared instance reshuffled above is therefore not shuffled twice. The mode is
     * then saved and the toast shown when given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String onMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (onMessage != null && onMessage.length() > 0) {
            showToast(onMessage);
        }
    }

    /**
     * The service gets the mode through its setter and the local list through its field; the mode
     * is then saved and the toast shown when given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String onMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (onMessage != null && onMessage.length() > 0) {
            showToast(onMessage);
        }
    }

    /**
     * One toast is reused, so repeated taps replace its text instead of queueing several toasts.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(Audio460708.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it with the accent color; other modes
     * set the shuffle icon with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle == null) {
            return;
        }

        int color;
        switch (mode) {
            case SEQUENTIAL:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
        }
        indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Repeat-one gets its own icon; ONE_TRACK and ALL_TRACKS are tinted with the accent color and
     * OFF with the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat == null) {
            return;
        }

        int color;
        switch (repeatMode) {
            case ONE_TRACK:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            case ALL_TRACKS:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            default:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
        }
        indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is no older than the given age in
     * milliseconds. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void loadPlaylist(long expiration)
    {
        Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.action.LOAD", null,
                Audio460708.this,
                Audio460708_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        Audio460708.this.startService(loadIntent);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Colors the music controls. A text color of -1 takes the color from the toolbar theme.
     */
    private void applyThemeColors(int textColor)
    {
        // A -1 text color is replaced by the toolbar theme's text color. If the theme attribute is
        // missing, the previous accent is kept.
        if (textColor == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                accentColor = textColor;
            }
        }
        else {
            accentColor = textColor;
        }
        // The secondary color starts as the accent and is derived from the toolbar theme when that
        // attribute resolves.
        secondaryColor = accentColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        ImageView b;
        TextView t;
        // Play, pause, prev, next and both time texts plus the title take the accent; the shuffle
        // and repeat indicators take the secondary color until their update methods tint them
        // again.
        b = (ImageView)findViewById(R.id.play);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView)findViewById(R.id.pause);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView)findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(accentColor);
        }
        t = (TextView)findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(accentColor);
        }
        b = (ImageView)findViewById(R.id.prev);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView)findViewById(R.id.next);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView)findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(accentColor);
        }
    }

    /**
     * Before Android M the write-settings permission comes with the manifest, so the method
     * answers true there.
     */
    private boolean canWriteSettings()
    {
        boolean yes = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            yes = android.provider.Settings.System.canWrite(Audio460708.this);
        }
        return yes;
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this app's package; cancel or any other button clears the pending request.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingRequestType = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClick, onCancel);
    }

    /**
     * The permission is checked again instead of trusting the result code. A remembered request
     * then continues into the storage check, and otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Makes sure the storage permission is granted before setting the track
     * as a ringtone (1), notification sound (2) or alarm sound (3).
     */
    private void setRingtoneWithPermission(int type, int systemTrackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = systemTrackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
           != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains it first, and
            // only OK requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio460708.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, onClick, onCancel);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setRingtoneFromTrack(systemTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(systemTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(systemTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /*
     * Asks SetRingtoneService to set the given playlist item as a ringtone,
     * notification or alarm sound.
     */
    private void setRingtoneFromTrack(int itemIndex, int ringtoneType)
    {

        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio for ringtones. Each failure shows a toast and returns before
        // the service is started.
        if (!isExternalStorageMounted()) {
            String text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem soundTrack = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (soundTrack == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can't be used.
        if (soundTrack.type.isLiveStream()) {
            String text = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType));
            Toast.makeText(this, text,
                    Toast.LENGTH_LONG).show();
            return;
        }

        /*
         * A device without a phone radio can't use a ringtone.
         */
        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, the playlist's folder and the RingtoneManager
        // type; its outcome comes back as a broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", soundTrack);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * True for any non-null URI other than the one recorded after an empty status fetch; while
     * nothing has been recorded, every non-null URI counts as different.
     */
    private boolean isDifferentError(String uri) {
        return (uri != null && !uri.equals(lastBad7Html));
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces the progress dialog with
     * the info dialog. Stream metadata adds the song title below the item title after two line
     * separators. It also builds the status, listeners, peak, maximum and bitrate lines. Artist,
     * album and year are blanked so their sections hide.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(CONTENT_READY_DIALOG);
                    String description = "";
                    if (info != null && info != TrackMetadata.empty()) {
                        String br = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + br + br + info.getSongTitle() : item.title;
                        // A non-zero status reads as online and 0 as offline.
                        description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
                        description += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br;
                        description += getString(R.string.metadata_peak_listeners, info.peakListeners) + br;
                        description += getString(R.string.metadata_max_listeners, info.maxListeners) + br;
                        description += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentError(item.uri);
                }
            });
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        /*
         * Two playlist objects may represent the same list of tracks, so
         * `isSameAs()` is used rather than a reference comparison.
         */
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean isPhone()
    {
        boolean yes = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            yes = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return yes;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or missing storage answers false.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps the three RingtoneManager types to their display labels and throws
     * IllegalArgumentException for any other value.
     */
    private String ringtoneTypeLabel(int type)
    {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /*
     * Brings the cache states of the playlist's items in line with the
     * cached files and the player's state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Set by cacheConnection before execute; the background work reads the activity's playlist
         * and both service references through it.
         */
        Audio460708 activity;
        /**
         * Walks every playlist row that has a cache entry and corrects its recorded state against
         * the file system and the player. It returns whether any state changed, so onPostExecute
         * redraws only then.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean playlistChanged = false;
            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.audioCacheService;
                }
            }
            else {
                // Caching switched off makes every downloaded file count as not cached, so such
                // rows lose their downloaded mark.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                /*
                 * With a player service the playing or paused track is also
                 * marked; without one only the cached files are checked.
                 */
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, a placeholder item stands in
                    // for the current track so no row is treated as current.
                    AudioItem currentTrack = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean self = item.isSameAs(currentTrack);
                        if (activity.audioCacheService.hasCacheItem(uri)) {
                            boolean isCached = false;
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A row marked downloaded whose file name is empty or whose file is
                            // missing is unmarked. A DOWNLOADED state without the mark becomes
                            // downloaded if the file exists, or NONE otherwise.
                            if (cacheItem.downloaded) {
                                // Without a file path the file can't exist
                                if (cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                    isCached = false;
                                }
                                else {
                                    isCached = keepCached
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                }
                                if (!isCached) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    playlistChanged = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Without a file path the file can't exist
                                    if (cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                        isCached = false;
                                    }
                                    else {
                                        isCached = keepCached
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (isCached) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                            CacheItem.CacheState currentState = cacheItem.state;
                            // With auto download on, queued downloadable items that are not live
                            // streams are queued again. A PLAYING or STREAMING mark on any row
                            // other than the current track of this playlist becomes STOPPED.
                            if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                if (!playlistIsCurrent || !self) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }
                        // The current track is marked STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other player state it keeps its cache state.
                        if (playlistIsCurrent && self) {
                            CacheItem.CacheState trackState = CacheItem.CacheState.NONE;
                            if (activity.audioService.isPlaying()) {
                                trackState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                trackState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(uri, trackState);
                            playlistChanged = true;
                        }
                    }
                }
                else {
                    // Without a player service only the downloaded marks are checked against the
                    // files; play states are left alone.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasCacheItem(uri)) {
                            boolean isCached = false;
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                // Without a file path the file can't exist
                                if (cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                    isCached = false;
                                }
                                else {
                                    isCached = keepCached
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                }
                                if (!isCached) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    playlistChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Without a file path the file can't exist
                                if (cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                    isCached = false;
                                }
                                else {
                                    isCached = keepCached
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                }
                                if (isCached) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }

            return playlistChanged;
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object obj)
        {
            boolean playlistChanged = (Boolean)obj;
            if (!isCancelled()) {
                if (playlistChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /*
     * Receives the SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /*
     * Receives the results of Audio460708_PlaylistManager requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles LOADED and EXPANDED alike: keep the current modes, merge with the service, show
         * the list and update the service when it shared the old list. Only LOADED saves and
         * updates the controls, and only EXPANDED hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // list or one with the same tracks as the old local list.
                boolean isSameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode serviceRepeatMode = getRepeatMode();
                Playlist.ShuffleMode serviceShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460708_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = serviceRepeatMode;
                    playlist.shuffleMode = serviceShuffleMode;
                    mergePlaylists(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back at once; an expanded list is not, since
                    // expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the list is rebuilt from resources.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode serviceRepeatMode = getRepeatMode();
                Playlist.ShuffleMode serviceShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460708_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = serviceRepeatMode;
                    playlist.shuffleMode = serviceShuffleMode;
                    mergePlaylists(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshSpinner();
                return;
            }
            // Only an ERROR broadcast is acted on, and only its ERROR_EXPANDING status, which
            // hides the spinner. The status string goes through PlaylistStatus.valueOf, so it must
            // name a constant.
            if (!"com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460708.PlaylistManager.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (msg != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Receives the AudioService broadcasts about the player's state, position,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores broadcasts while the service plays another playlist. Otherwise it maps state
         * changes to button, blink, seek bar and title updates, and redraws the rows after every
         * state change.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // the broadcast is from playing another playlist
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A pause starts the blink and shows play; Playing refreshes all controls and
                    // stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // While preparing, the pause button shows and the seek bar and time reset to
                    // zero before the new track's duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the seek bar is looked up again if onStop cleared it. A real title
                    // is blanked, while the no_track placeholder stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar reference is null.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. A non-empty text is blanked when
                // the player is stopped and a real title is already shown, so a stopped player
                // shows no stale title.
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // The error message replaces the title when one is supplied.
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
     * Makes the current-time view blink while the player is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible. resetBlink stops
        // the timer and restores visibility.
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                int visibility = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /*
     * A runnable used for seek bar updates.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself every 1000 ms only while the player is playing and the seek bar
        // reference exists. A position of -1 shows "0:00".
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /*
     * Constants
     */
    public static final String PLAYLIST_FILENAME = "Audio460708_playlist.json";
    /**
     * Intent extra holding the index of the track to autoplay on a fresh launch.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Dialog 2 is the track info dialog.
     */
    private static final int CONTENT_READY_DIALOG = 3;

    /**
     * Request code used when opening the system write-settings screen and matched in
     * onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /*
     * Hands the given playlist to the service, carrying over the service's
     * current track and player state when both lists hold the same tracks.
     */
    private void mergePlaylists(Playlist list) {
        // When the service's list neither matches the local field nor holds the same tracks, it
        // returns without handing anything over. Both callers set that field to list just before
        // calling.
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(list)) {
                        return;
                    }

                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise the item is searched in list, first as an item and then by
                    // URI, and an index outside list is not applied.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = list.indexOf(item);

                            // Fall back to matching by URI
                            if (currentTrack == -1) {
                                currentTrack = list.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    if (list.isValidIndex(currentTrack)) {
                        list.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied whenever the service has a list, and the list then
                // goes to the service with startPosition reset.
                list.playerState = audioService.getState();
            }

            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }
}
