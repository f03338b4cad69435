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
 * Implements View.OnClickListener for the music control buttons, and the adapter's listener
 * interfaces so PlaylistAdapter rows report taps to onItemClick and context menu creation to
 * onCreateItemContextMenu; refreshList passes this activity into the adapter constructor.
 */
public class Audio460765 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{

    /**
     * Theme resource id, -1 until onCreate asks AppTheme for it; the share actions pass it to
     * AppTheme.getAppName to build the fallback listening_to text when no track text exists.
     */
    int themeId = -1;

    // Broadcast receiver that receives updates from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread for broadcasts sent through the LocalBroadcastManager registered
         * in onStart. Every action is dropped unless isPlayingPlaylist() holds, so updates from
         * the service while it plays some other playlist leave this screen's controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;      // Not playing my playlist
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so the sender must put a constant's exact name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                    {
                        // onStop clears seekBar, so it may need to be looked up again here; if the
                        // layout has no seek bar the lookup stays null and only the labels,
                        // buttons and title change.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        // Passing false shows the play button and hides pause; stopBlinking then
                        // makes the current time visible again after any paused-state blinking.
                        updatePlayButtons(false);
                        stopBlinking();
                        // Blank the title unless it already shows "no track"
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Preparing:
                    {
                        if (audioService != null) {
                            // Preparing shows the service's now-playing text straight away and
                            // passes true, so the pause button is already visible while the track
                            // is being prepared and the seek bar and time restart from zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        boolean preparing = true;
                        updatePlayButtons(preparing);
                        // Reset the seekbar and time
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    case Playing:
                    {
                        // updateControls re-reads the duration and position from the service and
                        // schedules seekBarUpdater, which from then on moves the seek bar once a
                        // second while the service reports playing.
                        updateControls();
                        boolean playing = true;
                        updatePlayButtons(playing);
                        stopBlinking();
                    }
                    break;

                    case Paused:
                    {
                        boolean playing = false;
                        updatePlayButtons(playing);
                        // Paused is the only handled state that starts the blink timer; Stopped,
                        // Preparing and Playing all call stopBlinking, so the current time flashes
                        // just while playback is paused.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;

                    default:
                    break;
                }

                // After any state change the whole list is redrawn so row indicators follow the
                // new state; this relies on recyclerView having been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar maximum, which
                    // updateControls sets from audioService.getDuration(); a missing extra reads
                    // as 0, and TimeFormatter turns the value into the label text.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
               }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text is replaced by
                // an empty title when the service is stopped and the title is not already
                // no_track, matching the blank title the Stopped state leaves behind.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                    // Blank title when stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; without a message the title is
                // left unchanged.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the replies of Audio460765_PlaylistManager to the requests sent by loadPlaylist,
     * expandPlaylist and saveCurrentPlaylist. The playlist itself is not carried in the intent: it
     * is read from the manager's static current playlist after the broadcast arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the internal playlist then refresh display
                boolean playNow = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Save the repeat and shuffle modes from the current playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new playlist replaces the field only when the manager produced one; with
                // null the old playlist and display stay as they were.
                Playlist newPlaylist = Audio460765_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Update the current playlist
                    playlist = newPlaylist;
                    // The loaded playlist's own modes are overwritten with the ones read before
                    // the swap, so the saved preference, or failing that the old playlist's modes,
                    // carry across a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist runs while the field already points at the new
                    // playlist, so the service is moved to it first; refreshList then rebinds the
                    // adapter and may start a pending auto-play.
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back at once through the manager's SAVE
                    // action, which reads it from the same static holder that saveCurrentPlaylist
                    // sets.
                    saveCurrentPlaylist();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // updateControls resets the seek bar, time labels and title, either from the
                    // service or to the no-track state when this playlist is not the one playing.
                    updateControls();

                    // If the audio service is loaded and paused, blink the position indicator
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not saved yet, start expanding it now
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that no save is started, since
                // expandPlaylist already asked the manager to save after expanding, and the
                // controls are not refreshed; the spinner is stopped whether or not a playlist
                // arrived.
                boolean playNow = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Save the repeat and shuffle modes from the current playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio460765_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Update the current playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Turn off waiting for the expand
                stopRefreshAnimation();
            } else if ("com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus constant name, and valueOf throws on
                // any other non-null text. Only ERROR_EXPANDING has an effect here, stopping the
                // busy indicator that expandPlaylist started.
                String statusString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Turn off the busy indicator
                            stopRefreshAnimation();
                            break;

                        default:
                        break;
                    }
                }
            }
        }
    }

    // Ads
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity consults the same gate when deciding whether to
     * show ads.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the shared gate allows them for this activity.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void applyColors(int bgColor, int textColor) {
        // -1 means no background colour was supplied, so the current background is kept; the text
        // colour is passed on in every case, and applyThemeColors treats -1 there as a request to
        // derive it from the toolbar theme.
        if (bgColor != -1) {
            backgroundColor = bgColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Last background colour applied to the music controls bar by applyColors; 0 until a colour
     * other than -1 arrives.
     */
    private int backgroundColor;

    @Override
    public final String[] getActivityClasses() {
        // Class names come from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460765_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // The base reload runs first, then a banner is loaded into this layout's contentAdLayout
        // container.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Ids for the legacy managed dialogs: the progress dialog is up while onPrepareDialog's fetch
     * runs, and showTrackInfo removes it and opens the track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources need the playlist manager to expand them; it decides whether
     * onCreate loads a saved playlist, whether onRestart re-expands or reloads, and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; saved in the instance state so the menu looks
     * the same after a restart.
     */
    private boolean refreshNeeded;
    /**
     * Set when a refresh animation was requested before the menu item existed; onCreateOptionsMenu
     * starts the animation once the item is found.
     */
    private boolean progressPending;
    private Playlist playlist;        // The current playlist
    private PlaylistLoader playlistLoader;
    /**
     * When true, refreshList plays track 0 if the service is stopped or paused on another
     * playlist, and onServiceConnected plays track 0 directly; both clear it afterwards, and
     * onCreate sets it false.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel clear
     * it. It is saved in the instance state and, together with a pending trackInfoItem, makes
     * onCreate request the saved playlist with a maximum age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * Text fields of the track info dialog: showTrackInfo fills them, onPrepareDialog copies them
     * into trackInfoView, and they survive restarts through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view; captured in onSaveInstanceState and reapplied by
     * a posted scrollTo when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up. It is saved as
     * a parcelable so a restart knows a fetch was running.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch in progress for trackInfoItem; cancelled and dropped when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of the track info dialog, kept from onCreateDialog for onPrepareDialog to fill
     * and for onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Refresh action item, used as a busy indicator by expanding its action view; null until the
     * menu is created and whenever refresh is not needed.
     */
    private MenuItem refreshItem;

    /**
     * Shows the busy indicator by expanding the refresh item's action view. If the options menu
     * has not been built yet, the request is remembered in progressPending and replayed from
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // Start once the menu item exists
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if the item exists and clears progressPending in either case, so a
     * menu built later does not start a stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Views looked up lazily by id; seekBar and titleView are cleared in onStop and titleView also
     * in playTrack, so the next access finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set before bindService so
     * a second onStart does not bind again while the first connection is pending. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * AudioService instance taken from the binder's serviceRef; null before the first connection
     * and after onDestroy, so callers test it before use.
     */
    private AudioService audioService;
    /**
     * Cache service from the second binding; CacheSyncTask and the cache context actions use it,
     * and several actions start AudioCacheService by intent when it is null.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;
    /**
     * Local broadcasts stay inside this process; the manager is created in onCreate and used by
     * onStart and onStop to register and unregister the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Mirror of the title text, kept so receivers can compare it with the no_track string; saved
     * as StatusText and restored in onCreate.
     */
    private String currentTitle;
    /**
     * The value isNewHtml compares against; restored from and saved to the instance state. Being
     * volatile, a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    // Syncs the cache items with the playlist and the track played by the audio service.
    // If a cache item is either playing or streaming but is not the track played by the audio
    // service, the cache item is set back to stopped.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; the creator must set it before execute, as cacheConnection does.
         * doInBackground runs off the main thread and reads this activity's playlist and service
         * fields through it.
         */
        Audio460765 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true whenever any cache entry is changed, and is returned boxed so
            // onPostExecute knows whether the list needs redrawing.
            boolean shouldUpdateUI = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile and
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled every fileExists check below is false, so downloaded
                // entries lose their flag and DOWNLOADED entries drop back to NONE.
                boolean cachingAllowed = CacheSettings.isCacheEnabled();
                boolean cacheOnPlay = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used for
                    // comparison; isPlayingTrack is only consulted together with
                    // playingCurrentPlaylist, so that case resolves from the playlist flag alone.
                    AudioItem playingTrack = playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop tests isCancelled on each pass, so cancel(true) from onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String audioUrl = playlistItem.uri;
                            boolean isPlayingTrack = playlistItem.isSameAs(playingTrack);
                            if (activity.audioCacheService.hasCacheItem(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                                // A downloaded entry whose file name is empty or whose file is
                                // gone, or any downloaded entry while caching is disabled, loses
                                // its downloaded flag.
                                if (cacheItem.downloaded) {
                                    // Check that the local file still exists
                                    boolean fileExists = cachingAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(audioUrl, false);
                                        shouldUpdateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Now verify the downloaded file still exists
                                    boolean fileExists = cachingAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    // An entry in the DOWNLOADED state without the flag is
                                    // reconciled: the flag is set when the file is present,
                                    // otherwise the state drops back to NONE; either way the list
                                    // is redrawn.
                                    if (fileExists) {
                                        activity.audioCacheService.setItemDownloaded(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    shouldUpdateUI = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With download-on-play enabled, a QUEUED entry is queued again,
                                // but only for downloadable tracks that are not live streams.
                                if (cacheOnPlay && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    if (!playingCurrentPlaylist || !isPlayingTrack) {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                        shouldUpdateUI = true;
                                    }
                                }
                            }

                            // The row of the track the service is on takes its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused; in
                            // other service states the row is left unchanged. This runs even for
                            // tracks without a cache entry.
                            if (playingCurrentPlaylist && isPlayingTrack) {
                                // Set the cache state according to the audio service playback state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    shouldUpdateUI = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    shouldUpdateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the file-existence checks run; playing
                    // states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String audioUrl = playlistItem.uri;
                            if (activity.audioCacheService.hasCacheItem(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                                if (cacheItem.downloaded) {
                                    // Check that the local file still exists
                                    boolean fileExists = cachingAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(audioUrl, false);
                                        shouldUpdateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Now verify the downloaded file still exists
                                    boolean fileExists = cachingAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemDownloaded(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    shouldUpdateUI = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService == null) {
                }
            }

            return shouldUpdateUI;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only if the task was not cancelled and reported a change.
            boolean hasCompleted = !isCancelled();
            if (hasCompleted) {
                boolean shouldUpdateUI = (Boolean) result;
                if (shouldUpdateUI) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Most recent sync task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Preferences file shared by every instance of this activity, holding REPEAT_MODE and
     * PLAYLIST_MODE. It differs from getPreferences, which restoreListPosition and
     * saveListPosition use for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Because loadRepeatMode supplies OFF for a missing key, the saved preference wins whenever
     * getPrefs returns a file; the playlist, then the service, then OFF are fallbacks only for a
     * null preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Same rule as getRepeatMode: the stored PLAYLIST_MODE, defaulting to SEQUENTIAL, wins
     * whenever preferences exist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
     * The playlist travels through the manager's static setCurrentPlaylist rather than the intent;
     * the intent only carries the action and the target file name. Completion is reported as
     * PLAYLIST_SAVED.
     */
    private void saveCurrentPlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.action.SAVE", null, this, Audio460765_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", Audio460765_PLAYLIST_FILENAME);
        Audio460765_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private static final String Audio460765_PLAYLIST_FILENAME = "Audio460765_playlist.json";

    /**
     * Asks the manager to read the saved playlist file. onCreate passes 86400000 ms, which is 24
     * hours, or 0 when track info is being restored; onRestart passes 24 hours. The reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter making the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.action.LOAD", null, this, Audio460765_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", Audio460765_PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Returns null only when getPrefs returns null; a missing key yields OFF, and valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * True only when a service is bound, this screen has a playlist, and the service's playlist is
     * the same one by isSamePlaylist; AudioServiceReceiver drops every broadcast unless it holds.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Moves the playlist the audio service is playing over to the newly loaded playlist
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist, the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The receivers assign the field before calling this, so the comparison is against
                // the new playlist. When they differ and the service plays a different playlist
                // altogether, the method returns and leaves the service alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Try to find current track in new playlist
                    int trackPosition = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise the current item is searched in the new playlist,
                    // first as an item and then by URI. Example: index 3 now holding another track
                    // leads to indexOf, and an item not found that way but with the same URI is
                    // found by indexOfUri.
                    if (trackPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackPosition = newPlaylist.indexOf(currentItem);
                            if (trackPosition == -1) {
                                trackPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackPosition = -1;
                        }
                    }
                    // A position of -1 or out of range leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(trackPosition)) {
                        newPlaylist.setCurrentIndex(trackPosition);
                    }
                }
                // Set state in playlist to current state in service
                newPlaylist.playerState = audioService.getState();
            }
            // When the service had a playlist, its playback state has been copied into the new
            // one; either way the service switches to the new playlist object with its start
            // position reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the inactive colour and SHUFFLE keeps the current
     * drawable in the active colour; the default branch applies the inactive colour and returns,
     * so the shared setColorFilter call after the switch is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int newColor;
            switch (shuffleMode) {
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = inactiveColor;
                    break;

                case SHUFFLE:
                    newColor = activeColor;
                    break;
            }
            shuffleIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tints for enabled and disabled controls. Both start with the same value; applyThemeColors,
     * called at the end of onCreate, recomputes them from the theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Applies the mode to the displayed playlist and, if present, to the service's playlist, then
     * updates the icon, persists PLAYLIST_MODE and optionally toasts. The service's playlist is
     * shuffled only when the new mode is SHUFFLE and its order differs from the displayed one or
     * nothing is displayed, so when both already have the same order only the displayed playlist
     * is shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Update the playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // If playing
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            // Update the audio service
            audioServicePlaylist.shuffleMode = shuffleMode;
            boolean shouldShuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist));
            if (shouldShuffle) {
                audioServicePlaylist.shuffle();
            }
        }

        // Update the indicator icon
        updateShuffleIcon(shuffleMode);

        // Save shuffle with other prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before getShuffleMode reads
                // it again.
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the repeat drawable in the inactive colour, ALL_TRACKS the same drawable in the
     * active colour, ONE_TRACK the repeat-one drawable in the active colour. The SRC_IN filter
     * after the switch is the one left in place, replacing the primary-colour filter that
     * ALL_TRACKS sets first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatColor;
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = activeColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = activeColor;
                    break;
            }
            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated before the displayed playlist, then the icon, the REPEAT_MODE
     * preference and the optional toast; an empty or null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // If playing, update the audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Update the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicator icon
        updateRepeatIcon(repeatMode);

        // Save repeat with other prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Remembers the sound type and track, then asks for confirmation; OK opens the system screen
     * for granting write-settings access to this package with permissionRequestCode, and
     * onActivityResult resumes the request. Cancel or cancelling the dialog clears the pending
     * values.
     */
    private void requestWriteSettingsPermission(int sound, int trackIndex) {
        pendingType = sound;
        pendingTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Second step of setting a system sound. Without the storage permission the request is made
     * directly or after an explanation dialog, using pendingType (1, 2 or 3, the MENU_SET_AS_*
     * group ids) as request code so onRequestPermissionsResult knows which sound to set. With the
     * permission already granted the sound is set at once and the pending values cleared.
     */
    private void checkStoragePermission(int type, int track) {
        pendingType = type;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio460765.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType);
                // The request code is the sound type, handled in onRequestPermissionsResult
            }
        } else {
            // type is one of the MENU_SET_AS_* ids: 1 maps to ringtone, 2 to notification and 3 to
            // alarm; any other value sets nothing.
            switch (type) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: {
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingType = -1;
            pendingTrack = -1;
        }

    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
                           DialogInterface.OnClickListener confirmListener,
                           DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sound type and track waiting for a permission result; -1 in both means nothing is pending.
     * They live only in memory, so an activity recreated during the permission flow starts with
     * -1.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone-capable device; each failure shows a toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * reports back with the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            AudioItem trackItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Cannot set a ringtone on a no phone device
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", trackItem);
                    ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; setAsSound receives only the
     * three handled types from its callers, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int soundTypeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(soundTypeId);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String title = "Audio";
        return title.toLowerCase() + "_event";
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls the list
     * there; refreshList calls it after each adapter update.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Also stores the playlist's player state and current index when a playlist exists; commit
     * writes synchronously, and onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible and is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible when both exist: pause only if the caller says
     * playing and the service plays this playlist. Example: the service playing another playlist
     * with isPlaying true still shows the play button here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playingCurrentPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the control bar in line with the service. When the service plays this playlist the
     * seek bar is enabled, sized to the duration once prepared, the title filled if missing, the
     * time labels set and a one-second update scheduled while playing. Otherwise everything is
     * reset to the no-track state and the list is redrawn.
     */
    private void updateControls() {
        // Looked up on each call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service text only when it is unknown or shows
                    // no_track, so an error text or blank title set by the receiver is kept.
                    if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    // -1 from the service means no position is known and is shown as 0:00 with the
                    // seek bar at 0; the same rule applies to the duration below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // seekBarUpdater reposts itself every 1000 ms while the service keeps
                        // playing and stops rescheduling once it does not.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. User drags seek only while this
                // playlist is still the one playing, while the current-time label follows the drag
                // whenever a service object exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Nothing of this playlist is playing
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            // The no_track title is the marker the receivers and updateControls compare against
            // when deciding whether to replace the title.
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Relies on recyclerView from onCreate.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The view is looked up once and cached; when the layout lacks it the text is dropped without
     * error. setCurrentTime follows the same pattern.
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * currentTitle is updated even when no title view exists, so the receivers' comparisons and
     * the saved StatusText stay in step with what was requested.
     */
    private void setTrackTitle(String title) {
        currentTitle = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * -1 asks for the text colour of the toolbar theme; if that theme attribute is missing,
     * activeColor keeps its previous value. inactiveColor starts equal to activeColor and becomes
     * the theme's secondary colour derived from it when the toolbar theme exists. Buttons and time
     * and title texts get the active colour, the shuffle and repeat indicators the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    // Builds the "listening to" text: title, then album, artist and year in parentheses, then the URL if shareable
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details in parentheses are added only if at least one of album, artist and year
                // is non-empty, joined by ", " in that order. Example: title "Song", album "Disc",
                // artist "Band" gives "Song (Disc, Band)"; with only the artist it gives "Song
                // (Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items append the URI after a space; local items use the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the URI becomes the text, and an item with neither leaves the
                // text empty before formatting.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The assembled text is inserted into the listening_to format string resource.
        return getString(R.string.listening_to, text);
    }

    /**
     * One Toast object is reused, so a new message replaces the text of the current toast instead
     * of queuing another.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Makes pos the current index, takes the row's item from the adapter and, with a service
     * object present, hands over the playlist with start position 0 and auto-play off, then starts
     * the service's play action with TRACK_INDEX. If the service is not bound yet it binds with
     * the same intent and returns, leaving onServiceConnected to update the controls. Nothing is
     * started when the adapter has no item or there is no service object.
     */
    private void playTrack(int pos) {
        // Update the current track position in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem playTrack = (adapter != null) ? (AudioItem)adapter.getItem(pos) : null;
        if (playTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", pos);
            startService(playIntent);
            // Forces setTrackTitle to look up the title view again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Connection to AudioService. On connect it stores the service, refreshes controls, resumes
     * blinking if paused on this playlist, then settles which playlist object both sides use and
     * runs any launch auto-play, before updating the shuffle and repeat icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the ServiceBinder's serviceRef; the code after this tests
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that is the same as this one,
                // this screen adopts the service's object, so both share current index and order;
                // a different non-empty playlist is left running. An empty or missing service
                // playlist is replaced by this one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist when it is the same one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack comes from the launch intent. Example: launched with AutoPlayTrack
                // 2 while the service is stopped, playTrack(2) runs; either way the value is reset
                // to -1 so it fires once. A pending auto-play without a track index plays track 0.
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
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. The cache file is switched and merged first, and only then
     * is CacheSyncTask started with this activity set, so the sync reads the merged cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Merge this activity cache file into the global cache file.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete(Audio460765_CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460765.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    private static final String Audio460765_CACHE_FILENAME = "Audio460765_cache.dat";

    // The blinkTimer periodically turns the current time on then off
    // but runs on the main thread.
     private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
         // Each tick flips the current-time view between visible and invisible; blinkVisible holds
         // the state for the next tick, and stopBlinking stops the timer and leaves the view
         // visible.
         public void run() {
             if (timeCurrentView != null) {
                 timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                 blinkVisible = !blinkVisible;
             }
         }
     });

    // Updates the seekbar and current time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        // It reschedules itself only while the service reports playing, so a pause or stop ends
        // the cycle; a position of -1 sets the label to 0:00.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio460765.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    private boolean blinkVisible = false;

    /**
     * Does nothing until the time view has been looked up, since timeCurrentView is filled lazily
     * by setCurrentTime.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enable the share entries: the context menu item and, in onCreateOptionsMenu, the share
     * action icon; with the icon disabled the share item is removed.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * Created during construction on the main thread, so posted runnables run on the main looper;
     * the track info code uses it to change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist, then restores
     * the scroll position. With a service object it also performs launch auto-play: a requested
     * track, or track 0 when pendingAutoPlay is set, plays only if the service is stopped or
     * paused on another playlist. Without a service these requests wait for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460765));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Reset the auto play state
                autoPlayTrack = -1;
            } else {
                // With no track and nothing pending it returns early, leaving pendingAutoPlay as
                // it was.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Starts a full expansion of the track resources. A playlist built with only the name, modes
     * and owner class goes into the manager's static holder, and the intent passes the resource
     * ids of the file, title, description and type arrays plus the save file name, asking for a
     * save afterwards. The busy indicator started here is stopped on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460765_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460765/playlist_191";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460765_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460765_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460765_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460765_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460765_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", Audio460765_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * True for any non-null text that differs from lastBadHtml, including when no last value is
     * recorded; null input returns false.
     */
    private boolean isNewHtml(String newHtml) {
        if (newHtml != null) {
            String lastHtml = lastBadHtml;
            if (lastHtml == null || !lastHtml.equals(newHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each menu entry uses the action as group id and the row position as item id, which
     * onContextItemSelected decodes back. Track info is offered only for a non-null item, and the
     * ringtone entry also needs a phone-capable device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem contextMenuItem = playlist.getItem(position);
                if (contextMenuItem != null) {
                    menu.setHeaderTitle(contextMenuItem.title);
                    menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasPhone()) {
                    menu.add(MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(MENU_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(MENU_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other tap plays
     * that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio460765_activity_title);
    }

    // menus
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Group ids of the context menu. The set-as-sound ids 1, 2 and 3 also serve as permission
     * request codes in onRequestPermissionsResult; group ids 14 and 15 both play the selected row.
     */
    private static final int MENU_SET_AS_RINGTONE = 1;
    private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_ADD_TO_CACHE = 11;
    private static final int MENU_ADD_TO_QUEUE = 12;
    private static final int MENU_REMOVE_FROM_CACHE = 13;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_ERASE_CACHE_FILE = 18;
    private static final int MENU_DELETE_CACHE_ITEM = 19;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * Request code of the write-settings screen, distinct from the 1 to 3 codes used for the
     * storage permission.
     */
    static final int permissionRequestCode = 50;

    /**
     * Builds the screen, restores the saved state, reads the launch auto-play request and then
     * chooses how the playlist is obtained: from the playlist manager when tracks need expansion,
     * synchronously from resources otherwise, or by waiting for a manager already busy for this
     * activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460765_activity_title);

        // The music controls arrive through a ViewStub; setting the inflated id to NO_ID makes the
        // inflated layout keep its own root id. The stub is hidden if inflation yields nothing.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is null-checked, so layouts without some buttons still work; all six share
        // this activity as click listener.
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
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler, as this and other methods dereference it directly.
        // Fixed size tells the RecyclerView that item changes do not resize it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        // True when track info was showing or being fetched before the restart
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved trackInfoItem means a fetch was running, which counts as restoring track
            // info as well.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            // The saved title is shown at once, before any service update arrives.
            currentTitle = savedInstanceState.getString("StatusText");

            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }


        Intent launchIntent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreating the activity does not replay
        // the track; -1 means none.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is not already loading or expanding for this activity, the playlist is
        // requested here; otherwise this activity waits for the manager's broadcast, which
        // PlaylistManagerReceiver handles once onStart registers it.
        if (!Audio460765_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if there are any playlistExpandable items
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460765_track_types, R.array.Audio460765_track_files);
            if (playlistExpandable) {
                // Set flag that tells visibility of the refresh action
                refreshNeeded = true;
                // Reload the saved playlist after a day, or right away when restoring track info
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are turned into a playlist directly from the four
                // string-array resources with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460765/playlist_191";
                expander = expander.addTracks(this, R.array.Audio460765_track_files, R.array.Audio460765_track_titles, R.array.Audio460765_track_descriptions, R.array.Audio460765_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // The PlaylistManager is handling an intent for this activity
            if (savedInstanceState == null) {
                // Flags are recomputed only on a fresh start; after a restart the values restored
                // from the bundle stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460765_track_types, R.array.Audio460765_track_files);
                refreshNeeded = playlistExpandable;
            }
            // See if PlaylistManager is expanding the tracks
            if (Audio460765_PlaylistManager.isExpanding(this)) {
                // The spinner resumes if the manager is still expanding; progressPending covers
                // the case that the menu does not exist yet.
                startRefreshAnimation();
            }
        }

        // Set the volume control to change the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into contentAdLayout.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time, stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 derives the control colours from the toolbar theme; this runs after the music
        // controls are inflated, so the views it tints exist.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    private int autoPlayTrack = -1;

    /**
     * The share item is forced into the action bar with its icon when enabled, else removed. The
     * refresh item is kept only when refreshNeeded and then captured in refreshItem, and a pending
     * spinner starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running track info fetch, drops the pending item and the service reference, and
     * stops the blink timer before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Returns true for handled items; repeat items need a playlist, the shuffle items report false
     * after changing the mode so the base class also sees them, and unknown ids go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, then re-expands the tracks with the
                // busy indicator.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460765_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String share = "";
                // With a prepared service the text is its now-playing text in the listening_to
                // format, unless empty or no_track, plus the URI for a remote item; e.g. text
                // "Song" and a remote item give the formatted "Song" followed by a space and the
                // URI. Otherwise the playlist's current item is described by getNowPlayingText,
                // and with no text the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (share.length() > 0) {
                            share = share + " ";
                        }
                        share = share + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = share.length() == 0
                        ? getString(R.string.listening_to, AppTheme.getAppName(this, themeId)) : share;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends the service's stop action if a service object exists; the item counts as
            // handled either way.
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

    /**
     * Checks the radio items matching getShuffleMode and getRepeatMode; the shuffleModeMenu
     * variable is reused for the repeat submenu, and any repeat mode not listed falls to OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the radio button matching the shuffle mode
        MenuItem menuItem;
        SubMenu shuffleModeMenu;
        MenuItem shuffleModeRadioButton;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            shuffleModeMenu = menuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                shuffleModeRadioButton = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeRadioButton != null) {
                    shuffleModeRadioButton.setChecked(true);
                }
            }
        }

        // Check the radio button matching the repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            shuffleModeMenu = menuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int radioButtonId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        radioButtonId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        radioButtonId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        radioButtonId = R.id.repeat_mode_single;
                        break;
                }
                shuffleModeRadioButton = shuffleModeMenu.findItem(radioButtonId);
                if (shuffleModeRadioButton != null) {
                    shuffleModeRadioButton.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here are the ones onCreate reads. GettingTrackInfo is stored only while a
     * fetch item exists, and the scroll offset only while the track info dialog is showing and its
     * view exists; otherwise that key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", currentTitle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only for expandable playlists: refreshes ads, re-expands when the manager's last status was
     * EXPANDED, and requests the saved playlist with a 24-hour maximum age when it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio460765_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Expand the list again
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds AudioService and AudioCacheService once, guarded by the audio binding flags, registers
     * the three local receivers unless already registered, and then syncs the control bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache binding shares the audio flags, so it is made and undone together with the
            // audio binding in onStop.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.mivorio.dev717264.app887919.Audio460765.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        // Update the music controls
        updateControls();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and player state each time the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the sync task, unbinds both services if a binding was made or pending, unregisters the
     * receivers, forgets cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460765_PlaylistManager.isSavingOrExpanding(this)) {
            saveCurrentPlaylist();
        }

        // Cancel the Cache Sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play starts at the playlist's current index, 0 without a playlist; previous and next go to
     * the service while it plays this playlist, otherwise they only move the playlist's own index
     * and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to
     * ONE_TRACK to ALL_TRACKS to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getString(R.string.Audio460765_activity_title);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                // Not playing this playlist
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                // Not playing this playlist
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
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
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
            }
        }
    }

    /**
     * The item id carries the row position set in onCreateItemContextMenu and the group id the
     * action; an id of -1 and unknown groups go to the base class, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position
        int selectedItem = item.getItemId();
        if (selectedItem == -1) {
            return super.onContextItemSelected(item);
        }

        int position = selectedItem;
        switch (item.getGroupId()) {
            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_SET_AS_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Write-settings access is checked first; without it the request is deferred
                    // through the system settings screen, with it the storage permission step
                    // follows. Both paths carry the position in pendingTrack.
                    if (canWriteSettings()) {
                        checkStoragePermission(MENU_SET_AS_RINGTONE, position);
                    } else {
                        // Permission needs to be granted at runtime
                        requestWriteSettingsPermission(MENU_SET_AS_RINGTONE, position);
                    }
                }
                break;
            case MENU_SET_AS_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(MENU_SET_AS_NOTIFICATION_SOUND, position);
                    } else {
                        // Permission needs to be granted at runtime
                        requestWriteSettingsPermission(MENU_SET_AS_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case MENU_SET_AS_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(MENU_SET_AS_ALARM_SOUND, position);
                    } else {
                        // Permission needs to be granted at runtime
                        requestWriteSettingsPermission(MENU_SET_AS_ALARM_SOUND, position);
                    }
                }
                break;
            // Shares the row's text built by getNowPlayingText, with the app name fallback, as
            // plain text; a missing playlist or item shows an error toast instead.
            case MENU_SHARE: {
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String share = getNowPlayingText(item2);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            }
                break;
            // Queues a download that plays the track when finished. The play intent carries the
            // index, playlist id, manager prefix, title and a PendingIntent that loads the saved
            // playlist; distinct request codes from IdGenerator keep these PendingIntents apart
            // from earlier ones, since PendingIntent matching ignores extras. A bound cache
            // service downloads directly, otherwise AudioCacheService is started with a DOWNLOAD
            // intent.
            case MENU_ADD_TO_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Intent that plays the track once it has been downloaded
                        int autoPlayId = IdGenerator.next();
                        Playlist autoPlay = this.playlist;
                        String autoPlayTitle = audioItem.title;
                        Intent autoPlayServiceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                        autoPlayServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (autoPlay != null) {
                            autoPlayServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", autoPlay.id);
                        }
                        autoPlayServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460765_PlaylistManager.getPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            autoPlayServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", autoPlayTitle);
                        }
                        Intent loadIntent = Audio460765_PlaylistManager.createLoadIntent(this, Audio460765_PLAYLIST_FILENAME);
                        autoPlayServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayId, autoPlayServiceIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                // Get the audio cache service to start and queue the track asynchronously
                                Intent autoPlayCacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                autoPlayCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                autoPlayCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                autoPlayCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(autoPlayCacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio460765_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
            // Same download request without auto-play: queued on the bound service or sent as a
            // DOWNLOAD intent with AUTOPLAY false; live streams and non-downloadable items are
            // skipped.
            case MENU_ADD_TO_QUEUE: {
                if (playlist != null) {
                    AudioItem itemFromPlaylist = playlist.getItem(position);
                    if (itemFromPlaylist != null && itemFromPlaylist.isDownloadable() && !itemFromPlaylist.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent queueCacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", itemFromPlaylist.uri);
                            queueCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(queueCacheIntent);
                        } else {
                            audioCacheService.queueDownload(itemFromPlaylist.uri);
                        }
                    }
                }
            } break;
            // Cancels the download of the row's URI; needs a bound cache service.
            case MENU_REMOVE_FROM_CACHE: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem itemFromPlaylist = playlist.getItem(position);
                    if (itemFromPlaylist != null) {
                        audioCacheService.cancelDownload(itemFromPlaylist.uri);
                    }
                }
            } break;
            // Both play the selected track
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getString(R.string.Audio460765_activity_title);
            } break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; the start position is reset and auto-play turned off before the
            // action is sent.
            case MENU_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } break;
            case MENU_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } break;
            // If the row is the track being played, playback first seeks back to 0; in both
            // branches the cache entry's size is set to 0 when a cache service is bound, and the
            // list is redrawn after any change.
            case MENU_ERASE_CACHE_FILE: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Restart the current track from the beginning
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            // Deletes the cache entry of the row's URI through the bound service, or with a DELETE
            // intent when none is bound.
            case MENU_DELETE_CACHE_ITEM: {
                if (playlist != null) {
                    AudioItem itemFromPlaylist = playlist.getItem(position);
                    if (itemFromPlaylist != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(itemFromPlaylist.uri);
                        } else {
                            Intent deleteCacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", itemFromPlaylist.uri);
                            startService(deleteCacheIntent);
                        }
                    }
                }
            } break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * DIALOG_TRACK_INFO inflates its view on each creation and keeps it in trackInfoView; OK or
     * cancel clear showingTrackInfo. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog
     * whose cancel stops the fetch and removes the dialog, so the next showDialog builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int dlgId) {
        Dialog dialog;
        switch (dlgId) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dlgId);
                break;
        }
        return dialog;
    }

    /**
     * Reached after the write-settings screen: if access is now granted and a request is pending,
     * the storage permission step runs; without access the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == permissionRequestCode) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    checkStoragePermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * requestCode is the MENU_SET_AS_* id passed by checkStoragePermission; an empty result array
     * means the request was cancelled. On grant the pending track is set as that sound, and the
     * pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_AS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case MENU_SET_AS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case MENU_SET_AS_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Fills the track info dialog each time it is shown, and for the progress dialog starts the
     * fetch. Each of artist, album, year, stream status and description shows its heading, divider
     * and text only when non-empty and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Fill in the track info
        if (dialogId == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                String value;
                View heading;
                View line;
                TextView text2;

                value = trackInfoArtist;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (value != null && value.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text2 != null) {
                        text2.setText(value);
                        text2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text2 != null) text2.setVisibility(View.GONE);
                }

                value = trackInfoAlbum;

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (value != null && value.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text2 != null) {
                        text2.setText(value);
                        text2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text2 != null) text2.setVisibility(View.GONE);
                }

                value = trackInfoYear;

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (value != null && value.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text2 != null) {
                        text2.setText(value);
                        text2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text2 != null) text2.setVisibility(View.GONE);
                }

                value = trackInfoShoutcast;

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (value != null && value.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text2 != null) {
                        text2.setText(value);
                        text2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text2 != null) text2.setVisibility(View.GONE);
                }

                value = trackInfoDescription;

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (value != null && value.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text2 != null) {
                        text2.setText(value);
                        text2.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position when the dialog opens
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; only the description branch restores the offset.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text2 != null) text2.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch by item kind: live streams use StreamInfoTask when isNewHtml
            // accepts the URI and otherwise show empty metadata at once; assets use AssetInfoTask
            // on the file descriptor; other items use RemoteInfoTask. Each task reports through
            // the listener to showTrackInfo. Without an item the progress dialog is removed.
            final AudioItem info = trackInfoItem;
            if (info != null) {
                TrackInfoTask.Listener taskFinished;
                if (info.type.isLiveStream()) {
                    if (isNewHtml(info.uri)) {
                        trackInfoItem = info;
                        taskFinished = new TrackInfoTask.Listener() {
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(info, metadata);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(taskFinished);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { info.uri });
                    } else {
                        showTrackInfo(info, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = info;
                    taskFinished = new TrackInfoTask.Listener() {
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(info, metadata);
                        }
                    };
                    if (info.isAsset()) {
                        // Local asset
                        AssetInfoTask assetInfoTask = new AssetInfoTask(taskFinished);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = info.uri;
                            String folder = playlist != null ? playlist.folder : "Audio460765/playlist_191";
                            // The asset path is the folder, a slash and the item's URI, or the URI
                            // alone when the folder is null or empty; e.g. folder "F" and "a.mp3"
                            // give "F/a.mp3". Without a playlist the fixed playlist folder name is
                            // used.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(info, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskFinished);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{info.uri});
                    }
                }
            } else if (handler != null) {
                // The removal is posted to the handler, so it runs after onPrepareDialog has
                // returned.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    // Receives the metadata loaded for a track
    abstract class TrackInfoCallback {
        final AudioItem item;
        TrackInfoCallback(AudioItem item) { this.item = item; }
        abstract void onLoaded(TrackMetadata metadata);
    }

    /**
     * Clears the fetch state at once, then on the main looper removes the progress dialog, fills
     * the dialog fields and shows DIALOG_TRACK_INFO. Artist, album and year are set to empty, so
     * onPrepareDialog hides those rows.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Null metadata, or the object returned by TrackMetadata.empty() compared by
                    // reference, gives title-only info with no stream status.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newLine = System.getProperty("line.separator");
                        // With a non-empty song title the text becomes the item title, two line
                        // separators, then the song title.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0)
                                ? item.title + newLine + newLine + metadata.getSongTitle()
                                : item.title;
                        // A non-zero status reads as online and zero as offline, followed by lines
                        // for current and unique listeners, peak, maximum and bitrate, each filled
                        // from the metadata.
                        trackInfoShoutcast =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                                        + newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                                        + newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                                        + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll starts at the top for freshly loaded info.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

}
