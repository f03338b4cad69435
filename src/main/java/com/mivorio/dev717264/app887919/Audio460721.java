/*
 * Screen that lists one audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService for downloads. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters, so all service work happens between those two calls. The playlist is either built
 * at once from resource arrays or requested from Audio460721_PlaylistManager, whose LOADED or
 * EXPANDED broadcast later swaps it in and syncs it with the service. Context menu actions
 * download, share, run a two-dialog track info flow, or set a track as a system sound after
 * write-settings and storage permission steps.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's row click and context
 * menu listener, so PlaylistAdapter routes row taps to onItemClick and menu building to
 * onCreateItemContextMenu.
 */
public class Audio460721 extends com.mivorio.dev717264.app887919.MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    //region Constants
    private static final int PERMISSION_TYPE_RINGTONE = 1;
    /**
     * The three PERMISSION_TYPE values serve at once as context menu group ids, as request codes
     * passed to requestPermissions and as the pendingPermissionType marker;
     * onRequestPermissionsResult maps the code it gets back to a RingtoneManager type.
     */
    private static final int PERMISSION_TYPE_NOTIFICATION = 2;
    private static final int PERMISSION_TYPE_ALARM = 3;

    /**
     * Track index to start once a playlist and the service are both available; read only on a
     * fresh start with no saved state, where -1 means none.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack"; // int
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification"; // boolean

    private static final String ANALYTICS_SCREEN_NAME = "Audio";
    //endregion

    //region Fields
    private static boolean firstLaunch = true;

    /**
     * Static, so one AdGate is shared by every instance of this screen; shouldShowAds asks it each
     * time.
     */
    private static AdGate adHelper = new AdGate();

    /**
     * Assigned in onCreate, before onStart registers the receivers with it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created in onStart only while null and nulled again in onStop, so each is
     * registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cache file the cache service switches to on connect; the older per-screen cache file is
     * merged into it and deleted.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    private View trackInfoView;

    /**
     * -1 until onCreate fills it from the app theme id; passed to AppTheme.getAppName for the
     * fallback share text.
     */
    int sourceId = -1;

    /**
     * Set before a permission prompt and reset to -1 once it is answered, refused or cancelled;
     * together they carry the chosen sound action and track across the system settings screen and
     * the runtime permission dialog.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Null until playerConnection connects and again after onDestroy; every use below checks it
     * first.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int layoutColor;
    /**
     * Start values only; applyThemeColors replaces both in onCreate and whenever applyColors runs.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Created each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBinding turns true when a bind is requested and serviceBound when playerConnection
     * connects; onStop clears both, and onStart binds only while both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the matching context menu entries and the actions run when those entries are picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blinker tick so the current time label alternates between shown and hidden
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; used to move dialog changes out of fetch callbacks.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Content of dialog 2, filled by showTrackInfo and written in onSaveInstanceState so the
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
     * Item whose info is being fetched while dialog 3 shows; saved as a parcelable so a recreated
     * screen starts the fetch again.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml; a stream URI equal to it gets empty metadata instead of a new fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio460721_PlaylistManager rather than straight from
     * resource arrays; it enables loading on create and restart, saving on stop and the refresh
     * action.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack is used once, by setupPlaylistAdapter or by playerConnection, whichever first
     * finds both a playlist and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built with the refresh action; while null, a refresh start is
     * remembered in refreshInProgress and replayed by onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * Replaced wholesale by the playlist manager broadcasts, and by playerConnection when the
     * service already holds the same playlist.
     */
    private Playlist playlist;
    private PlaylistLoader trackInfo;

    /**
     * View references looked up lazily; onStop drops seekBar and trackTitleView so they are found
     * again after the next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private String trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    //endregion

    //region Overrides
    /**
     * Applies the layout background color and the theme colors for the music controls
     * @param barsBackgroundColor The bars background color, or -1 to keep the current one.
     * @param barsForegroundColor The bars foreground color, or -1 to take it from the toolbar theme.
     */
    @Override
    protected void applyColors(int barsBackgroundColor, int barsForegroundColor) {
        // -1 keeps the current background; a foreground of -1 is passed on, where applyThemeColors
        // reads it as take-from-theme.
        if (barsBackgroundColor != -1) {
            layoutColor = barsBackgroundColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(layoutColor);
            }
        }
        applyThemeColors(barsForegroundColor);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Leaves the menu empty for a missing playlist or an out-of-range index, so the adapter's
        // index is never used unchecked below.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Get the audio item
        AudioItem audioItem = playlist.getItem(trackIndex);
        // Every entry uses its group id to name the action and its item id to carry the track
        // index, which onContextItemSelected reads back; the track info entry (group 6) is offered
        // only when the item exists.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs hasTelephony, which is true for any phone type other than
        // NONE or when no TelephonyManager is returned.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(PERMISSION_TYPE_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(PERMISSION_TYPE_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(PERMISSION_TYPE_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareContextEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return ANALYTICS_SCREEN_NAME;
    }

    @Override
    public void onItemClick(int trackId) {
        // Negative ids from the adapter are ignored; any other id plays that row.
        if (trackId < 0) {
            return;
        }
        playTrack(trackId);
        logPlaybackEvent();
        this.getString(R.string.Audio460721_activity_title);
    }

    @Override
    protected String getActivityTitle() {
        return this.getString(R.string.Audio460721_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void reloadAds() {
        super.reloadAds();
        AdManager.showContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The result code is not checked, only whether writing is now allowed: if so, the
        // saved action moves on to the storage permission step; if not, the pending action is
        // dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
        }
        // Every request code, including 50, is still passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the current playlist to the service, resets startPosition and starts it at
        // the playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                this.startService(playerIntent);

                logPlaybackEvent();
                this.getString(R.string.Audio460721_activity_title);
            }

        } else if (id == R.id.pause) {
            // Pause and stop only send the action to the service; the buttons change when
            // AudioServiceReceiver later handles a STATE_CHANGED broadcast.
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(playerIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(playerIntent);
            }

        } else if (id == R.id.prev) {
            // When the service is playing this same playlist the step is sent to it; otherwise
            // only the local cursor moves and the list is redrawn to show the new current row,
            // with a toast when there is no playlist.
            if (this.isPlayingThisPlaylist()) {
                Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(playerIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                Intent playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(playerIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes; setShuffleMode applies, persists and
            // announces the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a tap while repeating one track
            // switches to all tracks.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id picks the action and the item id is the track index set when the menu was
        // built; an item id of -1 means no track and goes to the base class.
        int groupId = item.getGroupId();
        int trackId = item.getItemId();

        if (trackId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            // Downloads the track and plays it afterwards: a play intent for this track and a
            // playlist load intent are wrapped in PendingIntents and given to the cache service,
            // directly when bound or through a DOWNLOAD start command. Live streams and
            // non-downloadable items are skipped.
            case 11: // download and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate IdGenerator.next calls give the play and load
                        // PendingIntents their own request codes, which keeps them from matching
                        // each other or an earlier PendingIntent with an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackId);
                        serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460721_PlaylistManager.getActionPrefix());
                        // The title extra is added only when the item has a non-empty title.
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        // The load intent is built by the playlist manager for the same JSON file
                        // this screen loads and saves.
                        Intent intent = Audio460721_PlaylistManager.createLoadIntent(this, "Audio460721_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
                        serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            logPlaybackEvent();
                            this.getString(R.string.Audio460721_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues the download without playing it; when unbound, the same DOWNLOAD command is
            // sent with AUTOPLAY false and no autoplay intent.
            case 12: // queue download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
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

            // Cancelling needs a bound cache service; without one the selection is consumed and
            // nothing happens.
            case 13: // cancel download
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Deletes the cached copy, through the bound service or through a DELETE start
            // command.
            case 19: // delete download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Shares the selected item's text; buildNowPlayingText already wraps it in the
            // listening_to format, and the app-name fallback applies only when that result is
            // empty. Example: title "Song" with artist "Ann" shares listening_to applied to "Song
            // (Ann)".
            case 4: // share
                if (shareContextEnabled) {
                    String current;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackId);
                        if (audioItem != null) {
                            current = buildNowPlayingText(audioItem);
                            if (current.length() == 0) {
                                current = this.getString(R.string.listening_to, AppTheme.getAppName(this, sourceId));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, current);
                            this.startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Pause, stop and rewind act only when the service holds this playlist and the chosen
            // row is its current track; autoplay is turned off and startPosition reset before the
            // action is sent.
            case 16: // pause
                if (audioService != null && this.playlist != null) {
                    boolean isPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaylist && this.playlist.isCurrentIndex(trackId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(playerIntent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && this.playlist != null) {
                    boolean isPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaylist && this.playlist.isCurrentIndex(trackId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(playerIntent);
                    }
                }
                break;

            // Rewind seeks the playing track to 0 when it is the chosen row; in both branches the
            // cached item size is reset to 0 when the cache service is bound, and the list is
            // redrawn only if one of these happened. A non-current row with no cache service gets
            // nothing.
            case 18: // rewind to the start
                if (audioService != null && this.playlist != null) {
                    boolean isPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean refreshNeeded = false;
                    if (isPlaylist && this.playlist.isCurrentIndex(trackId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(this.playlist.getUri(trackId), 0);
                        }
                        refreshNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(this.playlist.getUri(trackId), 0);
                        refreshNeeded = true;
                    }

                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Stores the item and opens progress dialog 3; onPrepareDialog then starts the fetch,
            // and showTrackInfo later replaces it with dialog 2.
            case 6: // track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 14 and 15 both just play the chosen row.
            case 14:
            case 15:
                playTrack(trackId);
                logPlaybackEvent();
                this.getString(R.string.Audio460721_activity_title);
                break;

            // Sound actions go straight to the storage permission step when writing settings is
            // allowed, which is true on any release before Android M, and otherwise ask for
            // write-settings access first; both paths record the pending action and track.
            case PERMISSION_TYPE_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_TYPE_NOTIFICATION, trackId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_TYPE_NOTIFICATION, trackId);
                    }
                }
                break;

            case PERMISSION_TYPE_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_TYPE_ALARM, trackId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_TYPE_ALARM, trackId);
                    }
                }
                break;

            case PERMISSION_TYPE_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_TYPE_RINGTONE, trackId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, trackId);
                    }
                }
                break;

            // Unknown groups go to the base class; every handled group returns true below, even
            // when its guards made it do nothing.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up first so onStart can register receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Audio460721_activity_title);

        // The controls layout is inflated into the stub; if inflation yields no view the stub is
        // hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID no id is forced on the inflated view, so it keeps the id from its
            // own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while its cached reference is null, and a missing view is
        // tolerated.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) this.findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the list and its LinearLayoutManager are set up
        // before any playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fills sourceId only while it still holds -1.
        if (this.sourceId == -1) {
            this.sourceId = AppTheme.getThemeId(this);
        }

        // Local flag that is also true when a track info fetch was pending, so the playlist age
        // below treats that case like an open info dialog.
        boolean showingTrackInfo = false;

        // Restores what onSaveInstanceState wrote, under the same keys; a saved title is pushed to
        // its view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.trackTitle = savedInstanceState.getString("StatusText");
            if (this.trackTitle != null) {
                setTrackTitle(this.trackTitle);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto play extra is read only on a fresh start, so recreating the screen does not
        // replay it.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        this.autoPlayPending = false;
        // If the manager is idle the playlist is obtained now; if it is already loading or
        // expanding, its broadcast will deliver the list and only the flags and progress state are
        // set here.
        if (!Audio460721_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists are loaded from the saved file through the manager. maxAgeMillis is
            // 0 when track info was showing or being fetched and otherwise
            // DateUtils.DAY_IN_MILLIS, 86,400,000 ms; it is sent as MAX_AGE_MILLISECS.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460721_track_types, R.array.Audio460721_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;

                long maxAgeMillis = (this.showingTrackInfo || showingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built right here from the four resource arrays with the
                // stored shuffle and repeat modes, and the adapter is attached at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460721/playlist_158";
                expander = expander.addTracks(this, R.array.Audio460721_track_files, R.array.Audio460721_track_titles, R.array.Audio460721_track_descriptions, R.array.Audio460721_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                setupPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start both flags come from the resources; after recreation the saved
                // values restored above are kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460721_track_types, R.array.Audio460721_track_files);
            }
            // An expansion already running shows the refresh progress, or marks it to start once
            // the menu exists.
            if (Audio460721_PlaylistManager.isExpanding(this)) {
                this.toggleRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the foreground color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Both the OK button and cancelling clear showingTrackInfo, so a later save does not
            // record the dialog as open.
            case 2: // track info
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            case 3: // getting track info
                // Cancelling this progress dialog cancels the running fetch and removes the dialog
                // so the next showDialog(3) builds a fresh one; with no task set it only closes.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar when enabled and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);

        }
        // The refresh item stays only for expandable playlists; a refresh started before the menu
        // existed is shown now that the item is available.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                this.toggleRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        String sharedText;
        boolean handled = false;

        // Returns true for the actions it handles itself; the two shuffle cases leave handled
        // false, so the base class also receives those items.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;

            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they fall through to the base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Refresh saves the scroll position, asks the manager to rebuild the list and starts
            // progress, which the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                logPlaybackEvent();
                this.getString(R.string.Audio460721_activity_title);
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                // While playing, share the now playing text and, when the item allows it, its URL
                sharedText = "";
                // Example: now playing text "Tune" on a remote item with uri u shares
                // listening_to("Tune") + " " + u. An empty text or one equal to no_track leaves
                // only the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, text);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (sharedText.length() > 0) {
                                sharedText += " ";
                            }
                            sharedText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not playing, so share the playlist's current item
                    sharedText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to the app name when neither branch produced text.
                if (sharedText.length() == 0) {
                    sharedText = this.getString(R.string.listening_to, AppTheme.getAppName(this, sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                this.startActivity(intent);

                handled = true;
                break;

            // Stop counts as handled even with no service, so the item never reaches the base
            // class.
            case R.id.stop:
                if (audioService != null) {
                    final Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(playerIntent);
                }
                handled = true;
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll position, the playlist's player state and its current index are written to
        // the activity's private preferences on every pause.
        super.onPause();
        saveListPosition();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled from the trackInfo fields each time it shows. Each optional section
        // has a heading, a line and a text view that are shown or hidden together depending on
        // whether its text is non-empty.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                // Filled only while showingTrackInfo is set and the view has been inflated.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows track_has_no_title instead of a blank.
                        String text = this.trackInfoTitle;
                        if (text != null && text.length() > 0) {
                            textView.setText(text);
                        } else {
                            textView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View titleHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View titleLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (titleHeadingView != null) {
                            titleHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (titleLineView != null) {
                            titleLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleHeadingView != null) {
                            titleHeadingView.setVisibility(View.GONE);
                        }
                        if (titleLineView != null) {
                            titleLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    titleLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (titleHeadingView != null) {
                            titleHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (titleLineView != null) {
                            titleLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleHeadingView != null) {
                            titleHeadingView.setVisibility(View.GONE);
                        }
                        if (titleLineView != null) {
                            titleLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    titleLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (titleHeadingView != null) {
                            titleHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (titleLineView != null) {
                            titleLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleHeadingView != null) {
                            titleHeadingView.setVisibility(View.GONE);
                        }
                        if (titleLineView != null) {
                            titleLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    titleLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (titleHeadingView != null) {
                            titleHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (titleLineView != null) {
                            titleLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleHeadingView != null) {
                            titleHeadingView.setVisibility(View.GONE);
                        }
                        if (titleLineView != null) {
                            titleLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    titleLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description section also restores the saved scroll offset.
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (titleHeadingView != null) {
                            titleHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (titleLineView != null) {
                            titleLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out,
                            // restoring the saved offset, which is 0 for freshly fetched info.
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
                    } else {
                        if (titleHeadingView != null) {
                            titleHeadingView.setVisibility(View.GONE);
                        }
                        if (titleLineView != null) {
                            titleLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: // getting track info
                // Dialog 3 starts the fetch for pendingTrackItem; with no item, the dialog's
                // removal is posted instead.
                final AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams use StreamInfoTask unless the URI equals lastBadHtml, in
                        // which case empty metadata is shown at once.
                        if (this.isNewHtml(audioItem.uri)) {
                            this.pendingTrackItem = audioItem;

                            // Read the metadata of the live stream
                            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            };
                            // Kept in trackInfoTask so cancelling dialog 3 or destroying the
                            // screen can cancel it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            // This is the same page as previously got an error. Don't try again.
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        this.pendingTrackItem = audioItem;

                        // Asset and remote fetches report to the same listener, which passes the
                        // result to showTrackInfo.
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };

                        // Asset items are opened through the asset manager under the playlist
                        // folder. Example: folder "Audio460721/playlist_158" and uri "a.mp3" open
                        // "Audio460721/playlist_158/a.mp3"; an empty folder uses the uri alone.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : "Audio460721/playlist_158";
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor assetFd = this.getAssets().openFd(fileName);
                                task.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Every other item is fetched by its URI.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored shuffle mode and then the repeat mode; an
        // unlisted repeat value selects repeat_mode_off.
        MenuItem shuffleMainMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMainMenuItem != null) {
            SubMenu subMenu = shuffleMainMenuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = subMenu.findItem(menuItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMainMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMainMenuItem != null) {
            SubMenu subMenu = repeatMainMenuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatMenuItem = subMenu.findItem(menuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the PERMISSION_TYPE values requestStoragePermission passed; on
        // a grant the track in pendingTrackIndex is set as the matching sound. A denial or an
        // empty result array does nothing.
        switch (requestCode) {
            case PERMISSION_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared for every request code, including ones handled by the base
        // class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: EXPANDED status expands again, SAVED
        // reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio460721_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long oneDayMillisecs = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(oneDayMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried through a configuration change; onPause clears
        // the flag again.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read in onCreate.
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // no TrackInfoScrollY is written and onCreate restores 0.
        if (this.showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.trackTitle);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together under the same flags, and BIND_AUTO_CREATE creates a
        // service that is not running yet.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;

            Intent playerIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver listens on the local broadcast manager for the actions in its filter, with
        // CATEGORY_DEFAULT added to each filter.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460721.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460721.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460721.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Brings the seek bar, times, title and buttons up to date; without a connected service it
        // shows the idle state.
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio460721_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling makes the sync loop stop at its next item check, and onPostExecute skips the
        // redraw.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The connection is released once requested, established or not. Both flags are reset so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start, and the
        // refresh progress is collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {

    }
    //endregion

    //region audioCacheServiceConnection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the service instance from the binder's serviceRef, switches it to the shared
            // cache file, merges the older file into it, then starts a sync of cache states
            // against the playlist.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache(AUDIO_CACHE_FILENAME);

            final String oldFilename = "Audio460721_cache.dat";
            audioCacheService.mergeAndDelete(oldFilename);
            // A new task is made per connection, with a reference to this activity in its activity
            // field set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460721.this;
            cacheSyncTask.execute();
        }

        // Only the bound flag and trackInfo are cleared; audioCacheService keeps its last
        // reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfo = null;
        }
    };
    //endregion

    //region playlistListener

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED replace the playlist with the manager's current one, NOT_LOADED
            // falls back to expanding, and ERROR stops the refresh progress for an expansion
            // error.
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // holds one that isSamePlaylist matches to the old list.
                boolean playingThisPlaylist = false;
                boolean isPlaylist = false;
                if (audioService != null) {
                    isPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                    playingThisPlaylist = isPlaylist;
                }
                // The modes are read before the swap so the new list carries the stored shuffle
                // and repeat settings rather than its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tmpList = Audio460721_PlaylistManager.getCurrentPlaylist();
                if (tmpList != null) {
                    playlist = tmpList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newList = playlist;
                    if (audioService != null) {
                        if (newList != null) {
                            boolean keepServiceList = false;
                            Playlist serviceList = audioService.getPlaylist();
                            if (serviceList != null) {
                                Playlist.prepare();
                                // When the service's list does not match the new one but is the
                                // same playlist, the new list's current index follows the service:
                                // the service list's own current index, or, if that is -1 or holds
                                // another item, the service's current item looked up by identity
                                // and then by URI. Example: service at index 4 playing X, new list
                                // has X at 2, so index 2 is selected.
                                if (!serviceList.matches(playlist)) {
                                    if (serviceList.isSamePlaylist(newList)) {
                                        // Same playlist as the one being played: sync up the currently playing track position
                                        int selectedIndex = serviceList.getCurrentIndex();
                                        if (selectedIndex == -1 || !AudioItem.areSame(serviceList.getItem(selectedIndex), audioService.getCurrentItem())) {
                                            AudioItem audioItem = audioService.getCurrentItem();
                                            if (audioItem != null) {
                                                selectedIndex = newList.indexOf(audioItem);
                                                if (selectedIndex == -1) {
                                                    selectedIndex = newList.indexOfUri(audioItem.uri);
                                                }
                                            } else {
                                                selectedIndex = -1;
                                            }
                                        }

                                        if (newList.isValidIndex(selectedIndex)) {
                                            newList.setCurrentIndex(selectedIndex);
                                        }
                                    } else {
                                        // The service plays another playlist; leave it alone
                                        keepServiceList = true;
                                    }
                                }
                                // The player state is copied only when the service is going to
                                // receive the new list.
                                if (!keepServiceList) {
                                    newList.playerState = audioService.getState();
                                }
                            }
                            if (!keepServiceList) {
                                audioService.setPlaylist(newList);
                                audioService.startPosition = 0;
                            }
                        }
                    }

                    setupPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is written back through the manager straight away.
                    savePlaylist();

                    // Hands the list over again when the service was on this playlist before the
                    // swap, even if keepServiceList was set above.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A paused playback of this playlist starts the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev717264.app887919.Audio460721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as for LOADED, except the list is not saved here, as expandPlaylist
                // already asked the manager to save after expanding, and refresh progress stops
                // whether or not a list arrived.
                boolean playingThisPlaylist = false;
                boolean isPlaylist = false;
                if (audioService != null) {
                    isPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                    playingThisPlaylist = isPlaylist;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tmpList = Audio460721_PlaylistManager.getCurrentPlaylist();
                if (tmpList != null) {
                    playlist = tmpList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newList = playlist;
                    if (audioService != null) {
                        if (newList != null) {
                            boolean keepServiceList = false;
                            Playlist serviceList = audioService.getPlaylist();
                            if (serviceList != null) {
                                Playlist.prepare();
                                if (!serviceList.matches(playlist)) {
                                    if (serviceList.isSamePlaylist(newList)) {
                                        // Same playlist as the one being played: sync up the currently playing track position
                                        int selectedIndex = serviceList.getCurrentIndex();
                                        if (selectedIndex == -1 || !AudioItem.areSame(serviceList.getItem(selectedIndex), audioService.getCurrentItem())) {
                                            AudioItem audioItem = audioService.getCurrentItem();
                                            if (audioItem != null) {
                                                selectedIndex = newList.indexOf(audioItem);
                                                if (selectedIndex == -1) {
                                                    selectedIndex = newList.indexOfUri(audioItem.uri);
                                                }
                                            } else {
                                                selectedIndex = -1;
                                            }
                                        }

                                        if (newList.isValidIndex(selectedIndex)) {
                                            newList.setCurrentIndex(selectedIndex);
                                        }
                                    } else {
                                        // The service plays another playlist; leave it alone
                                        keepServiceList = true;
                                    }
                                }
                                if (!keepServiceList) {
                                    newList.playerState = audioService.getState();
                                }
                            }
                            if (!keepServiceList) {
                                audioService.setPlaylist(newList);
                                audioService.startPosition = 0;
                            }
                        }
                    }

                    setupPlaylistAdapter();

                    updateRepeatIcon(getRepeatMode());
                    updateShuffleIcon(getShuffleMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();

            } else if (!"com.mivorio.dev717264.app887919.Audio460721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460721.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; a PLAYLIST_SAVED broadcast matches
                // none. The status extra must name a PlaylistStatus, and only ERROR_EXPANDING
                // stops the progress.
                String statusText = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
    //endregion playlistListener

    //region audioServiceListener
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio460721.this.isPlayingThisPlaylist()) {
                // Ignore any messages if we're not playing this playlist
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold an exact PlaybackState name, since valueOf throws for
                // a missing or unknown one.
                String stateText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Stopped resets the seek bar and time to 0, shows Play, stops the blinker and
                    // blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio460721.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetBlinker();

                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the now playing text and the Pause button with the position
                    // at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing refreshes the whole playback UI, which restarts the one-second
                    // progress updates.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;

                    // Paused shows Play and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Every state change redraws the list so its rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is cached, and the time label is
                // formatted with TimeFormatter.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // is shown only when the current title is null or reads no_track; otherwise the
                // title is blanked.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = Audio460721.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Audio460721.this.trackTitle != null && !Audio460721.this.trackTitle.equals(Audio460721.this.getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);

            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here, TRACK_CHANGED being excluded; its message, when
                // present, replaces the title.
                String msg = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    //endregion

    //region audioCacheServiceListener
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    //endregion

    //region setRingtoneListener
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    //endregion

    //region Private methods
    private void applyThemeColors(int themeForegroundColor) {
        // Theme Music Controls
        if (themeForegroundColor == -1) {
            // -1 takes the active color from the toolbar theme's text color; if that theme
            // attribute is unset, the previous activeColor stays.
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = themeForegroundColor;
        }
        // The inactive color starts as the active one and, when the toolbar theme exists, becomes
        // its secondary color derived from the active color; the shuffle and repeat indicators use
        // it while off.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        // Play, pause, prev, next and the title and time texts take the active color; shuffle and
        // repeat take the inactive color until updateShuffleIcon and updateRepeatIcon recolor
        // them.
        ImageView image = (ImageView)this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView)this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        image = (ImageView)this.findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)this.findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)this.findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    private boolean canWriteSettings() {
        // Before Android M no grant is needed; from M on, writing system settings is a special
        // access checked with Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private static String logPlaybackEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    private void resetBlinker() {
        // Stops blinking and leaves the time visible; it does nothing unless both the blinker and
        // the cached time view exist.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name defaults to OFF, so a null result comes only from null preferences;
            // a stored name that is not a RepeatMode constant makes valueOf throw.
            String val = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(val);
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same as loadRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
            String val = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(val);
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins; the playlist, then the service, then SEQUENTIAL are
        // fallbacks used only when loadShuffleMode returns null.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode, ending with OFF.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Builds "title (artist, album, year)" from the parts present and appends the URI for remote
     * items, or uses the URI alone when there is no title, then passes the result to the
     * listening_to format. Example: title "Song", album "Best", year "1999" and no artist give
     * "Song (Best, 1999)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean artistExists = artist != null && artist.length() > 0;
                boolean albumExists = album != null && album.length() > 0;
                boolean yearExists = year != null && year.length() > 0;

                if (artistExists || albumExists || yearExists) {
                    name += " (";
                    if (artistExists) {
                        name += artist;
                        if (albumExists) {
                            name += ", " + album;
                        }
                        if (yearExists) {
                            name += ", " + year;
                        }
                    } else if (albumExists) {
                        name += album;
                        if (yearExists) {
                            name += ", " + year;
                        }
                    } else if (yearExists) {
                        name += year;
                    }
                    name += ")";
                }
                if (audioItem.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.uri;
                }
                text = name;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager service to load the saved playlist file; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460721.PlaylistManager.action.LOAD", null, this, Audio460721_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460721_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Sets a default playlist, built with this screen's name, source, modes and owner but no
     * addTracks call, as the manager's current one, then asks the manager to expand the four
     * resource arrays and save afterwards; progress runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460721.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460721_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460721/playlist_158";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist defaultPlaylist = expander.build();
        Audio460721_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460721_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460721_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460721_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460721_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460721_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        toggleRefreshProgress();
    }

    /**
     * The manager saves its current playlist, so this list is set there before the SAVE command
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460721.PlaylistManager.action.SAVE", null, this, Audio460721_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460721_playlist.json");
        Audio460721_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's player state and
     * current index, committing synchronously; restoreListPosition reads listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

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
     * Scrolls to the stored row, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // One preferences file shared by every instance, holding REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Attaches a new adapter the first time and afterwards only swaps its playlist, then restores
     * the scroll position. With both a playlist and a service, a pending autoPlayTrack plays when
     * the service is stopped or paused on another list, and is cleared either way.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460721);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean selectedTrack = false;
            if (autoPlayTrack >= 0) {
                selectedTrack = true;
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                selectedTrack = true;
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
            }
            if (selectedTrack) {
                autoPlayPending = false;
            }
        }
    }

    /**
     * True only when both a service and a playlist exist and isSamePlaylist matches the service's
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isSameList = false;
        if (audioService != null && playlist != null) {
            isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isSameList;
    }

    /**
     * Moves the playlist cursor, then plays only when the adapter has an item at that index and a
     * service is connected: the service gets this playlist and a PLAY command for the index.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackNumber);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackNumber);
            this.startService(playerIntent);

            // Clearing trackTitleView lets refreshPlaybackUi take the service's now playing text
            // as the title once the track is prepared.
            trackTitleView = null;
            // If the player is not bound yet, the same intent also binds it; otherwise the UI
            // refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Records the pending action, then asks for WRITE_EXTERNAL_STORAGE, showing a rationale dialog
     * first when the system says to, with permissionType as the request code; if already granted,
     * the sound is set now and the pending action cleared.
     */
    private void requestStoragePermission(int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingPermissionType, which holds the permissionType
                                // recorded above unless another request has replaced it since.
                                ActivityCompat.requestPermissions(Audio460721.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, or any other button, drops the pending action.
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // Maps the PERMISSION_TYPE value to its RingtoneManager type; any other value sets
            // nothing.
            int type;
            switch (permissionType) {
                case PERMISSION_TYPE_ALARM:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackIndex, type);
                    break;
                case PERMISSION_TYPE_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackIndex, type);
                    break;
                case PERMISSION_TYPE_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(trackIndex, type);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks for confirmation, then opens the system write-settings screen for this package with
     * request code 50, where onActivityResult picks up; declining or cancelling clears the pending
     * action.
     */
    private void requestWriteSettingsPermission(int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * True unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        boolean hasPhone = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            Integer phoneType = manager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = true;
            }
        } else {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for ringtones, the device has telephony; each failure shows a toast.
     * On success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        boolean storageMounted = Audio460721.isStorageMounted();
        if (!storageMounted) {
            String typeName = getSoundTypeName(ringtoneType);
            String text = this.getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Audio460721.this, text, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String typeName = getSoundTypeName(ringtoneType);
                    String text = this.getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(Audio460721.this, text, Toast.LENGTH_LONG).show();

                } else {
                    boolean canSet = true;
                    if (!hasTelephony()) {
                        // If there's no telephone we can't set the ringtone
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            canSet = false;
                            Toast.makeText(Audio460721.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (canSet) {
                        Intent intent = new Intent(Audio460721.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(Audio460721.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio460721.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts progress: it expands the refresh item's action view, or sets refreshInProgress so
     * onCreateOptionsMenu starts it once the item exists.
     */
    private void toggleRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh action view when present and clears the pending flag either way.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Shows Pause only when playing and the service holds this playlist, Play otherwise; when both
     * buttons exist exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) Audio460721.this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) Audio460721.this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the service from the binder's serviceRef, marks the binding done and refreshes
            // the UI; a paused playback of this playlist starts the blinker.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                boolean isPlaylist = isPlayingThisPlaylist();
                if (isPlaylist) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // An empty service gets this screen's playlist; a service already holding the same
            // playlist gives this screen its instance, so screen, adapter and service share one
            // object.
            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();
                if (newList == null || newList.size() == 0) {
                    // The service has no tracks, so give it our playlist
                    audioService.setPlaylist(Audio460721.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(newList)) {
                        playlist = newList;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newList);
                        }
                    }
                }

                // The auto play request from the intent is then honoured once, under the same rule
                // as in setupPlaylistAdapter.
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
            // Icons are refreshed with the modes now available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * OFF uses the plain icon in the inactive color, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon; both active modes end with the active color from the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive color; SHUFFLE keeps the current
     * drawable and only switches to the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;
            }
            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The title is stored even without a view, so it is still saved and restored across
     * recreation.
     */
    private void setTrackTitle(String title) {
        this.trackTitle = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) Audio460721.this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, persists it as
     * REPEAT_MODE and toasts msg when given; menu callers pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; back or
        // an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist, and the service's list too unless
     * hasSameOrder reports it already matches ours; SEQUENTIAL only sets the mode. The mode is
     * persisted as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = false;
                if (playlist != null) {
                    sameList = serviceList.hasSameOrder(playlist);
                }
                if (!sameList) {
                    // Shuffle the service's list too when it differs from ours
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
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
     * Time views are looked up once and cached; missing views are ignored.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) Audio460721.this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) Audio460721.this.findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Reuses one Toast object and only changes its text; null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int rsrc = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                rsrc = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rsrc = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                rsrc = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return this.getString(rsrc);
    }

    /**
     * False for a null URI and for the URI last recorded as bad.
     */
    private boolean isNewHtml(String htmlSpec) {
        return htmlSpec != null && !htmlSpec.equals(this.lastBadHtml);
    }

    /**
     * Called from the fetch listener: clears the task state, then on the handler's thread removes
     * dialog 3, fills the info fields and shows dialog 2. Null metadata, or the
     * TrackMetadata.empty() instance compared by reference, gives only the item title and blank
     * stream stats.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune". The stream block has five lines: online or
                        // offline from status != 0, current and unique listeners, peak, maximum
                        // and bitrate.
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = audioItem.title;
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + metadata.getSongTitle();
                        }

                        String serverStatus = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = serverStatus + newline + currentListeners + newline + peakListeners
                                + newline + maxListeners + newline + bitRate;
                    }

                    // Artist, album and year are blanked so their sections hide; the description
                    // comes from the item and its scroll restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }
    //endregion

    //region timerAction
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows the time view when blinkVisible is true and hides it otherwise, then
        // flips the flag; with no cached time view it does nothing.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and current time once, then reposts itself after 1000 ms while the
     * service is playing, so it stops by itself after pause or stop; a position of -1 shows 0:00,
     * and it needs a cached seek bar.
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
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up on every call. With a service playing this playlist it enables
     * seeking, sets the max to the duration, shows position and total time and starts the updater
     * when playing; otherwise it disables the bar, zeros the times, shows no_track and redraws the
     * list.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) Audio460721.this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced by the service's now playing text only when no view is
                    // cached or the title is null or reads no_track.
                    if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the playback UI based on the current position
                    int position = audioService.getCurrentPosition();

                    String formattedPosition;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedPosition = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        formattedPosition = "0:00";
                    }
                    setCurrentTime(formattedPosition);

                    position = audioService.getDuration();
                    if (position != -1) {
                        formattedPosition = TimeFormatter.format(position);
                    } else {
                        formattedPosition = "0:00";
                    }
                    setTotalTime(formattedPosition);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh; only user drags seek, and only while
                // this playlist is playing, though the time label follows the drag either way.
                SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                };
                seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    //region cacheSync
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reconciles the cache service's records with the files on disk and with the player's
         * state for every track of the playlist, off the UI thread; the owning activity must be
         * set before execute.
         */
        Audio460721 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, fileExists stays false below, so any record flagged
                // downloaded loses the flag. Example: cache off and a record with downloaded true
                // gives setItemDownloaded(url, false) and changed true.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadOnManual = CacheSettings.isAutoDownloadEnabled();

                boolean isPlaylist = false;
                AudioItem lastSelectedItem = null;
                AudioItem audioItem;
                if (activity.audioService != null) {
                    // When the service plays another list, isPlaylist is false and
                    // lastSelectedItem is AudioItem.empty(); the player state updates below also
                    // require isPlaylist.
                    isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    lastSelectedItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean selectedItem = audioItem.isSameAs(lastSelectedItem);
                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                CacheItem.CacheState status = cacheItem.state;
                                // A record flagged downloaded whose file is missing loses the
                                // flag; a record in state DOWNLOADED but not flagged gets the flag
                                // when its file exists and is reset to NONE when it does not, and
                                // counts as a change either way.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                            if (file != null && file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                            if (file != null && file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read again from the same CacheItem. With auto
                                // download on, a QUEUED item is queued again; a PLAYING or
                                // STREAMING state on any row that is not the service's current
                                // item of this playlist becomes STOPPED.
                                status = cacheItem.state;
                                if (downloadOnManual && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !selectedItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item then gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused; any other state leaves it
                            // unchanged.
                            if (isPlaylist && selectedItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a player service only the file checks run and no player states are
                    // touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                CacheItem.CacheState status = cacheItem.state;
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                            if (file != null && file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                            if (file != null && file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when a record changed and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    //endregion
}
