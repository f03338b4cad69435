/*
 * Shows a playlist of audio tracks, sends play, pause, stop, seek and skip commands to a bound
 * AudioService, and mirrors the service's local broadcasts on the seek bar, time labels, title and
 * play/pause buttons. The playlist is built directly from resource arrays, or loaded, expanded and
 * saved by the Audio460685_PlaylistManager service, which reports back through
 * PlaylistManagerReceiver. onStart binds the playback and cache services and registers three local
 * receivers; onStop saves the playlist, unbinds and unregisters, so these calls must stay paired.
 * Shuffle and repeat modes are kept in shared preferences and copied onto both the shown and the
 * service playlists. Context menu actions set a track as a ringtone, notification or alarm sound
 * through a chain of permission requests, share it, show its metadata in a dialog, or drive the
 * cache service.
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
import android.os.Parcelable;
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
 * Acts as the click listener for the music control buttons and as both listeners the
 * PlaylistAdapter calls for row taps and row context menus, so row handling and button handling
 * share one playlist and one service reference.
 */
public class Audio460685
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    // The background color for the music controls
    private int backgroundColor;

    /**
     * -1 means the theme has not been looked up yet; onCreate fills it once, and it is then passed
     * to AppTheme.getAppName for the fallback share text.
     */
    int themeIndex = -1;

    // The color of the playback controls and texts
    private int primaryColor = 0xdfffffff;

    // The color of the shuffle and repeat indicators when off
    private int accentColor = 0xdfffffff;

    // The index for the track that was selected when requesting set as ringtone/notification/alarm permission
    private int pendingTrackIndex = -1;

    // The type of set-as selected
    private int pendingPermissionType = -1;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null while unregistered; onStart registers only when the field is
     * null and onStop unregisters and nulls it, so a receiver is never registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // The broadcast manager
    private LocalBroadcastManager broadcastManager;

    // The audio service
    private AudioService audioService;

    // The audio cache service
    private AudioCacheService audioCacheService;

    // The text currently shown as the track title
    private String currentStatusText;

    // UI widgets
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Indicator for service being bound
    private boolean serviceBound = false;

    // Indicator for a pending bind to the service
    private boolean serviceBinding = false;

    // Indicator for cache service being bound
    private boolean cacheServiceBound = false;

    // The loaded playlist
    private Playlist playlist;

    /**
     * Set to null when the cache service disconnects; no other assignment happens in this class.
     */
    private PlaylistLoader playlistLoader;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Reused toast for short messages
    private Toast toast = null;

    // Indicates if the playlist is currently expandable
    private boolean playlistExpandable;

    // Indicates that the activity is being retained across an orientation change
    private boolean retainingInstance;

    // Indicates that the currently loaded playlist is changing and needs to autoplay once ready
    private boolean autoPlayPending;

    // The track to start playing after the service connects
    private int autoPlayTrackIndex = -1;

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the managed dialogs: DIALOG_TRACK_INFO shows fetched metadata,
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog starts the fetch.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Track info dialog variables
    private View trackInfoView;
    /**
     * Saved from the dialog's scroll view in onSaveInstanceState and reapplied in onPrepareDialog,
     * so a rotated info dialog keeps its scroll position; showTrackInfo resets it to 0 for fresh
     * results.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line stream status text built by showTrackInfo; it is shown in the dialog's
     * shoutcast field and hidden when empty.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null between the context menu choice and
     * showTrackInfo. It is saved as a parcelable, so after recreation the re-shown progress dialog
     * restarts the fetch for the same item.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the info dialog is meant to be visible; OK and cancel clear it, and
     * onPrepareDialog only fills the fields while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URI by isUnseenHtml; it is persisted across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    // The list view and layout manager
    protected RecyclerView recyclerView;
    /**
     * Used by saveListScroll to read the first fully visible row and by restoreListScroll to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Context menu options
    private boolean showRingtoneOption = true;
    /**
     * These flags gate which entries the row context menu offers and which selections
     * onContextItemSelected acts on; the ringtone entry additionally requires telephony.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    // Options menu items
    private boolean needRefreshAction;
    /**
     * refreshPending decides whether the refresh menu item is kept, and needRefreshAction records
     * that progress should start once that item exists; both survive recreation through the saved
     * state.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * When true the share item is forced into the action bar with an icon; when false it is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    // Blinks the current time while playback is paused
    private final Handler handler = new Handler();
    /**
     * Flipped on every blinker tick; starting from false, the first tick hides the current time
     * and the next shows it again.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Drives the blinking of the current-time label while playback is paused; it is started on a
     * Paused state, stopped by showCurrentTime, and stopped in onDestroy so no tick runs against a
     * destroyed activity.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so ticks before the first
            // lookup do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // The last known rotation of the display
    private int lastDisplayRotation = -1;

    /**
     * Static, so one gate decides ad display for every instance of this activity, including
     * instances recreated after rotation.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    private static boolean firstLaunch = true;

    // The asynchronous synchronizer of the cache with current playlist and playback status
    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean shouldShowAds()
    {
        // Ads are shown only when the shared gate allows them for this activity.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.Audio460685_activity_title);
    }

    @Override
    public String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void applyColors(int backgroundColor, int textColor)
    {
        // -1 is the "no color" value: the stored background and the music controls container are
        // changed only when a real color is passed.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }
        // The text color is always forwarded; applyThemeColors treats -1 as a request to take the
        // color from the toolbar theme.
        applyThemeColors(textColor);
    }

    /**
     * Empty and without a super call, so any handling the base class attaches to leaving through
     * the Home button is skipped for this activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row already detached,
        // are ignored instead of reaching playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getString(R.string.Audio460685_activity_title);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id)
    {
        // The id is the track's index in the playlist; without a playlist or with an index out of
        // range no entries are added at all.
        if (playlist == null || !playlist.isValidIndex(id)) {
            return;
        }
        AudioItem item = playlist.getItem(id);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each entry uses its group id as the action code and its item id as the track index;
            // onContextItemSelected reads both back, so group numbers here must match the switch
            // cases there.
            menu.add(6, id, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone can only be set on a phone
        if (showRingtoneOption && hasTelephony()) {
            // Group 1 is added only on devices with a phone radio, matching the check
            // setAsRingtone repeats before setting a ringtone.
            menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, id, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // If the selected index is not specified, defer to the parent method
        int id = item.getItemId();
        // An item id of -1 carries no track index, so the item is assumed to come from another
        // menu and the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Handle the menu item based on the action
        switch (item.getGroupId()) {
            // Groups 1 to 3 share one flow: with system-settings write access already granted the
            // storage permission step runs next, otherwise a dialog first sends the user to the
            // settings screen and onActivityResult resumes the chain.
            case 1:             // Set as ringtone
                if (showRingtoneOption) {
                    // canWriteSettings is true on every version below Android M, so older devices
                    // skip the settings step.
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:             // Set as notification sound
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:             // Set as alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4:             // Share
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // buildTrackLabel wraps its text in the listening_to string, e.g. a
                            // track titled "Song" by "Band" becomes that string applied to "Song
                            // (Band)".
                            String subject = buildTrackLabel(audioItem);
                            // The app-name fallback applies only when the built label comes back
                            // empty.
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppTheme.getAppName(Audio460685.this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(Audio460685.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio460685.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Perform the action if we have an intent
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:             // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The item is stored before showDialog because onPrepareDialog for the
                            // progress dialog reads pendingTrackInfoItem to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
            case 11:            // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Live streams and items that are not downloadable are skipped without any
                        // message.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Use a unique ID to gather results for this download only
                            int cacheId = IdGenerator.next();

                            // Create the parameters for the current playlist
                            Playlist currentPlaylist = playlist;
                            // A fresh id from IdGenerator serves as the request code of the play
                            // PendingIntent, so each download gets its own PendingIntent instead
                            // of reusing one made for an earlier download with a matching intent.
                            String title = audioItem.title;

                            // Create the intent to start playback after load completes
                            Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, Audio460685.this, AudioService.class);
                            // The play intent carries the track index, player type 0, the playlist
                            // id and, when present, the title, so the service can start the right
                            // track after the download without this activity being alive.
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The prefix is read from the playlist manager so the service can
                            // address the manager's intents.
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460685_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                            }

                            // Use this intent in another intent to reload the playlist
                            Intent manager = Audio460685_PlaylistManager.createLoadIntent(Audio460685.this, "Audio460685_playlist.json");
                            // A second PendingIntent, with its own id, wraps the manager's load
                            // intent for "Audio460685_playlist.json" so the playlist can be
                            // reloaded from the saved file before playback.
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio460685.this, IdGenerator.next(), manager, 0));

                            // Create the pending intent
                            PendingIntent pendingIntent = PendingIntent.getService(Audio460685.this, cacheId, playIntent, 0);
                            // Without a PendingIntent the download is not started; the toast
                            // explains and the case ends early.
                            if (pendingIntent == null) {
                                Toast.makeText(Audio460685.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }

                            // Begin downloading and start playback after the download is completed
                            if (audioCacheService != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // the same request goes through a DOWNLOAD intent with AUTOPLAY
                                // true and the pending play intent attached.
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // The application context is used for the fallback intent, so the
                                // request is not tied to this activity instance.
                                Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, Audio460685.this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            buildEventName();
                            getString(R.string.Audio460685_activity_title);
                        }
                    }
                }
                break;
            case 12:            // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Queued without autoplay; the unbound fallback below sends
                                // AUTOPLAY false and no play intent.
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            case 13:            // Stop download
                // Cancelling needs the bound cache service; without it, or without a playlist,
                // nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both start playback of the selected track.
            case 15:            // Play
                playTrack(id);
                buildEventName();
                getString(R.string.Audio460685_activity_title);
                break;
            case 16:            // Pause
                if (audioService != null) {
                    // Pause and stop act only when the service holds this same playlist and the
                    // chosen row is its current track; any other row is ignored.
                    boolean isPlayingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (isPlayingPlaylist && playlist.isCurrentIndex(id)) {
                        // The start position and autoplay flag are reset before the command is
                        // sent.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio460685.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:            // Stop
                if (audioService != null) {
                    boolean isPlayingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (isPlayingPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio460685.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:            // Reset the track's position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isPlayingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    // For the track the service is playing, playback also seeks to 0; for any
                    // other track only the cache entry size is reset, and only when the cache
                    // service is bound.
                    if (isPlayingPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                            changed = true;
                        }
                    }
                    // The list is redrawn only when something was reset, so rows show the cleared
                    // state.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:            // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletes through the bound cache service when available, otherwise
                            // through a DELETE intent carrying the track URI.
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed, even when a guard inside the case
        // stopped the action.
        return true;
    }

    @Override
    public void reloadAds()
    {
        super.reloadAds();

        // Display a banner ad on the activity layout after loading the content view
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        // Get broadcast manager for this context
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Establish action bar title
        setActivityTitle(R.string.Audio460685_activity_title);

        // Inflate the music controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated once into music_controls; when the stub is not found, for example
        // because it was already replaced, this step is skipped and the lookups below work on
        // whatever layout is present.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own root instead of taking a
            // new one.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Apply listeners to the playback buttons
        if (playButton == null) {
            // Play and pause are cached in fields because updatePlayPauseButtons toggles their
            // visibility on every state change; the other buttons only need their listener.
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

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // List view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size tells the RecyclerView that item changes do not resize it, so adapter
        // updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Establish theme for later use - prevents repeated invocations
        if (themeIndex == -1) {
            // Looking the theme up once here spares repeated lookups when share texts are built.
            themeIndex = AppTheme.getThemeId(Audio460685.this);
        }

        boolean hasGettingTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState; state is null on a
        // fresh start and every field keeps its default.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackInfoItem = state.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                hasGettingTrackInfo = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            currentStatusText = state.getString("StatusText");
            // The restored text is pushed to the title view at once so the recreated screen shows
            // the same status before the service reconnects.
            if (currentStatusText != null) {
                setTrackTitle(currentStatusText);
            }
            // Both refresh flags are restored so a refresh that was running before recreation
            // shows progress again once the menu exists.
            needRefreshAction = state.getBoolean("StartProgressWhenActionReady");
            refreshPending = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // Check for passed argument(s)
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start; after recreation the index stays
        // -1, so rotating the screen does not restart playback.
        if (intent != null && state == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here; refreshPlaylistView and the service connection clear it again after acting
        // on it.
        autoPlayPending = false;

        // Establish the playlist unless the playlist manager is already loading or expanding it
        if (!Audio460685_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist is expandable is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(Audio460685.this, R.array.Audio460685_track_types, R.array.Audio460685_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // Only use the time limit if we are not being recreated
                long maxAge = (!showingTrackInfo && !hasGettingTrackInfo) ? 86400000L : 0L;
                // The maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day; it drops
                // to 0 when recreated with the info dialog open or its fetch pending.
                loadPlaylist(maxAge);
            } else {
                // Populate the list from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The non-expandable path builds the playlist synchronously from the resource
                // arrays, so it is available before any service connects.
                expander.name = "Audio460685/playlist_123";
                Playlist.PlaylistExpander filled = expander.addTracks(Audio460685.this, R.array.Audio460685_track_files, R.array.Audio460685_track_titles, R.array.Audio460685_track_descriptions, R.array.Audio460685_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                // refreshPlaylistView must follow the build, as it installs or updates the adapter
                // and handles a pending autoplay.
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the restored values
            // are kept.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(Audio460685.this, R.array.Audio460685_track_types, R.array.Audio460685_track_files);
                refreshPending = playlistExpandable;
            }
            // If currently expanding indicate progress on the refresh menu item
            if (Audio460685_PlaylistManager.isExpanding(this)) {
                // Progress on the refresh item starts now, or is deferred through
                // needRefreshAction when the menu does not exist yet.
                startRefreshing();
            }
        }

        // Set the music volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display a banner ad on the activity layout after loading the content view
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Establish the last known display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded so later code can compare it with the current rotation.
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and then reused until removeDialog discards
        // them; onPrepareDialog runs before every show.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag on OK or cancel keeps a recreated activity
                                // from showing the dialog again.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds a new dialog and starts a fresh task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional field hides its heading, separator line and text together when its
                // value is empty, so the layout never shows a heading without content.
                if (showingTrackInfo && trackInfoView != null) {

                    // Show the title
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Show or hide the artist field
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the album field
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the year field
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the shoutcast field
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the description field
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until after layout; scrolling before
                                // the content is measured would be clamped to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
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
            case DIALOG_GETTING_TRACK_INFO:
                // Preparing the progress dialog starts the fetch, so each showDialog for this id
                // launches a new task for the pending item.
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // For a stream whose URI equals lastBadHtml no task is started and the dialog
                    // gets empty metadata.
                    if (item.type.isLiveStream()) {
                        // A live stream only gets its information once per unseen address
                        if (isUnseenHtml(item.uri)) {
                            // The fetch path keeps the item pending until showTrackInfo runs from
                            // the task's listener.
                            pendingTrackInfoItem = item;
                            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // Empty metadata makes showTrackInfo show only the track's own title
                            // and description.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // Bundled assets are read through a file descriptor by AssetInfoTask; any
                        // other item goes to RemoteInfoTask by URI.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder, e.g. folder
                                // "Audio460685/playlist_123" and uri "a.mp3" give
                                // "Audio460685/playlist_123/a.mp3"; an empty or null folder leaves
                                // the uri unchanged.
                                String folder = playlist != null ? playlist.folder : "Audio460685/playlist_123";
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // Throws if the asset cannot be opened
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the pending state is cleared and empty metadata is
                                // shown, so the progress dialog does not stay up.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // Posting lets the dialog change run after onPrepareDialog has
                                    // returned.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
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
                } else {
                    if (handler != null) {
                        // With nothing pending, for example when recreated after results arrived,
                        // the empty progress dialog is removed by a posted call once preparation
                        // finishes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set the visibility of the share option
        if (showShareAction) {
            // The share item is forced into the action bar with its icon only while
            // showShareAction is true.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a progress request recorded before
        // the menu existed starts now.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (needRefreshAction) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Inflation and these adjustments happen before the base class adds its own items.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resourceId = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    resourceId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(resourceId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Check the current repeat mode
                int resourceId = R.id.repeat_mode_off;
                // OFF keeps the default repeat_mode_off item; ONE_TRACK and ALL_TRACKS pick their
                // own items.
                switch (getRepeatMode()) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(resourceId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Run on every menu opening, so the radio items reflect modes changed by the control
        // buttons meanwhile.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;
        switch (item.getItemId())
        {
            case R.id.refresh: {
                // The scroll position is stored first so restoreListScroll returns to the same row
                // once the expanded playlist arrives.
                saveListScroll();
                // Expansion reloads from resources and shows progress on the refresh item until
                // PLAYLIST_EXPANDED or an expansion error arrives.
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio460685_activity_title);
                isHandled = true;
                break; }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio460685.this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(Audio460685.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case R.id.share: {
                String message = "";
                // The share text comes from the service when it has a prepared track, e.g.
                // listening_to applied to the now-playing text with a remote item's URI appended
                // after a space.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Only remote items add their URI, since a local asset path means nothing
                    // outside the app.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service the playlist's current item is used, provided one
                    // is selected.
                    AudioItem item1 = playlist.getCurrentItem();
                    message = buildTrackLabel(item1);
                }
                // When neither source yields text, the app name fills the listening_to string.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppTheme.getAppName(Audio460685.this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                isHandled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                // The shuffle items leave isHandled false, so the base class also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu are applied only while a playlist is loaded.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
        }

        // Items this activity did not handle go to the base class.
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // The pending item is written only when set; on restore a missing entry reads back as
        // null.
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the
        // previously stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // The keys mirror those read in onCreate; changing one side alone loses that state on
        // recreation.
        state.putBoolean("StartProgressWhenActionReady", needRefreshAction);
        state.putBoolean("NeedRefreshAction", refreshPending);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", currentStatusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Start and bind to the service
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding guards against binding again between bindService and onServiceConnected;
        // it is cleared only in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent with player type 0 is used to create and bind the playback service.
            Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, and the service stays alive while
            // bound.
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            // The cache service is bound alongside under the same guard and is unbound together
            // with it in onStop.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create an intent to listen for broadcasts from the service
        IntentFilter filter;
        // Receivers are registered on every start and removed on every stop, so broadcasts reach
        // the UI only while the activity is visible.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // updatePlaybackUi at the end shows the "no track" state until the service connects
            // and updates the screen.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create a receiver for the ringtone service
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create a receiver for the playlist manager service
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Initialize the UI
        updatePlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist before exiting
        if (playlistExpandable && !Audio460685_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved on stop only for expandable playlists, and not while the
            // manager is already saving or expanding.
            savePlaylist();
        }

        // Stop and discard the cache synchronizer task
        if (cacheSyncTask != null) {
            // The sync task is cancelled so it stops touching the cache service after this
            // activity stops.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the playback service
        if (serviceBound || serviceBinding) {
            // Both connections are unbound together because they were bound together under the
            // same flags.
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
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

        // Dispose of the UI widgets
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is collapsed; after a restart, onCreateOptionsMenu decides again
        // whether to show it.
        stopRefreshing();
    }

    @Override
    public void onDestroy()
    {
        // Stop any pending track info task
        if (trackInfoTask != null) {
            // A fetch still running is cancelled so its listener does not try to show dialogs on a
            // destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped so the progress updater and listeners stop using it.
        audioService = null;

        if (titleBlinker != null) {
            // Stopping the blinker ends its scheduled ticks.
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position, player state and current index are written synchronously on every
        // pause.
        saveListScroll();
        // Reset here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change retains the instance.
        retainingInstance = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called only when the activity is recreated for a configuration change.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Check the state of the file
            PlaylistStatus status = Audio460685_PlaylistManager.readStatus(this);
            // An EXPANDED status triggers a new expansion, SAVED reloads the file if it is older
            // than 24 hours, and any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Check for changes to the playlist every 24 hours
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from the settings screen opened by requestWriteSettingsPermission;
        // the grant is checked directly and resultCode is not used.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With the settings grant, the chain continues to the storage permission step with
                // the remembered type and track.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestWriteStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // Without the grant the remembered request is dropped.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the menu group 1, 2 or 3, mapped to the RingtoneManager constants
        // TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4; e.g. the alarm entry uses group
        // 3, request code 3, then setAsRingtone(index, 4).
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted or denied.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View view)
    {
        Intent serviceIntent;
        if (view == null) {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:
                // Play hands the shown playlist to the service and starts at its current index, or
                // at 0 when no playlist is loaded.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, Audio460685.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    buildEventName();
                    getString(R.string.Audio460685_activity_title);
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, Audio460685.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, Audio460685.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.prev:
                // When the service is playing this playlist, skipping is delegated to it;
                // otherwise only the shown playlist's current index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio460685.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Move back in the playlist to keep the display current
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio460685.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, Audio460685.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Advance in the playlist to keep the display current
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio460685.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // The button toggles between SEQUENTIAL and SHUFFLE and reports the new mode in a
                // short toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Each tap advances repeat OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (getRepeatMode()) {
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
                break;
        }
    }

    /**
     * Runs when the playback service connects: it stores the service, updates the controls,
     * reconciles the shown and service playlists, then handles pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The service comes from the binder's serviceRef; the null checks below cover a
            // reference that yields null.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // If playback is already paused on this playlist, the time starts blinking at once.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both hold the same playlist, the shown list adopts the service's
                    // instance so both share one current index and state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the shown playlist
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit autoplay track plays only if the service is stopped, or paused on
                // another playlist, so ongoing playback is never interrupted.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // A pending autoplay without a specific track starts at index 0.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            // On each connect the cache switches to "audio_cache.dat" first, then
            // "Audio460685_cache.dat" is merged and deleted, in that order.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460685_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The loader reference is dropped when the cache service goes away.
            playlistLoader = null;
        }
    };

    /**
     * Polls the service once per second while playing: each run updates the seek bar and time
     * label and reschedules itself only if still playing, so the loop ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means no position is known; the bar is reset and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Compares each playlist item's cache entry with the cache setting, files on disk and the
     * service's playback state on a background thread, then redraws the list if anything changed.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean hasService = activity.audioService != null;
                boolean isPlayingPlaylist = false;
                AudioItem currentItem = null;
                if (hasService) {
                    isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, so no playlist item matches it.
                    currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                }
                int playlistSize = activity.playlist.size();
                // isCancelled is checked on each item, so cancelling in onStop stops the loop
                // between items.
                for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        boolean isCurrentItem = hasService && audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.hasCacheItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A downloaded entry loses that flag when caching is off or its file
                            // is missing.
                            if (cacheItem.downloaded) {
                                // Remove from cache unless caching is on and the file exists
                                boolean removeIt = !cache;
                                // The file check needs a non-empty fileName whose cache path
                                // exists on disk.
                                if (!removeIt) {
                                    removeIt = !(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                }
                                if (removeIt) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Add to cache if caching is on and the file exists
                                boolean addIt = cache;
                                // An entry marked DOWNLOADED but not flagged becomes downloaded
                                // when caching is on and its file exists, and is reset to NONE
                                // otherwise; either way the list needs a redraw.
                                if (addIt) {
                                    addIt = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                }
                                if (addIt) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            if (hasService) {
                                CacheItem.CacheState audioState = cacheItem.state;
                                // With auto-download on, QUEUED entries of downloadable, non-live
                                // items are queued again; entries marked PLAYING or STREAMING that
                                // are not the current track of this playlist become STOPPED.
                                if (autoDownload && audioState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((audioState == CacheItem.CacheState.PLAYING || audioState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused; other states leave it untouched.
                        if (isPlayingPlaylist && isCurrentItem) {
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
            }
            // The flag is boxed to Boolean, and onPostExecute casts it back.
            return changed;
        }

        @Override
        protected void onPostExecute(Object o)
        {
            Boolean changed = (Boolean)o;
            // Cancelled runs and a missing list view skip the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * The activity whose playlist, services and list this task reads.
         */
        Audio460685 activity;
    }

    /**
     * Applies results from the playlist manager: loaded or expanded playlists replace the shown
     * one, a missing file triggers expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isPlaying;
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service if it is playing this playlist or has no playlist
                isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The current user modes are captured before the swap, so the loaded playlist
                // takes them instead of its saved modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460685_PlaylistManager.getCurrentPlaylist();

                // Check if loading was successful
                if (loadedPlaylist != null) {
                    // The manager's static current playlist becomes the shown one; a null result
                    // leaves everything unchanged.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back through the manager with the modes just
                    // applied.
                    savePlaylist();
                    if (isPlaying) {
                        // isPlaying was computed against the previous playlist, so the service
                        // gets the new list only if it had none or held that one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, the list is rebuilt from resources
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the playlist to the service if it is playing this playlist or has no playlist
                isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio460685_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress stops whether or not the expanded playlist was obtained.
                stopRefreshing();
            } else if ("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the STATUS text names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Gives the service the new playlist, carrying its current track over when the service
         * held a playlist with the same id; a different id returns before setPlaylist.
         */
        private void applyLoadedPlaylist(Playlist newList)
        {
            if (audioService == null || newList == null) {
                return;
            }
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    // Only carry the playback position over to a playlist with the same id
                    if (!current.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // When the service's own index does not point at its current item, the index
                    // is looked up in the new list, first by item then by URI.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current track by reference, then by URI
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // E.g. a current item absent by reference but present with the same
                            // uri at position 3 yields index 3.
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Apply index
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the hand-over.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }

    }

    /**
     * Translates playback service broadcasts into updates of the controls, title and list rows.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react to notifications for the playlist shown here
            boolean isCurrent = isPlayingCurrentPlaylist();
            // Broadcasts are ignored while the service plays another playlist, so that playback
            // does not alter this screen.
            if (!isCurrent) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop nulls it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // Clear the status text unless it already shows that there is no track
                        if (currentStatusText != null && !currentStatusText.equals(getString(R.string.no_track))) {
                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    default:
                        break;
                }

                // Update the playlist adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so per-track indicators follow the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra resets the bar and label to 0.
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTime(text);
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped the title is blanked
                // unless it already shows no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (currentStatusText != null && !currentStatusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Returns "audio_event": "Audio" + "_event" lowercased.
     */
    private static String buildEventName()
    {
        return ("Audio" + "_event").toLowerCase();
    }

    private void updatePlaybackUi()
    {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or while it plays another playlist, the controls show the idle
            // state: bar disabled, times 0:00 and the no_track title.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Before preparation there is no duration, so the bar only resets to 0.
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is replaced from the service only when none is shown yet or it
                    // still reads no_track, keeping error or status texts.
                    if (trackTitleView == null || currentStatusText == null || currentStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    max = audioService.getDuration();
                    String text = max != -1 ? TimeFormatter.format(max) : "0:00";
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; the updater keeps itself going
                        // while playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls from the updater
                        // and receivers report fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTime(text);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist()
    {
        // The playlist is handed to the manager through its static current playlist before the
        // SAVE intent starts, so the service sees it when it runs.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.action.SAVE", null, Audio460685.this, Audio460685_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460685_playlist.json");
        Audio460685_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stop blinking and show the current time text view.
     */
    private void showCurrentTime()
    {
        // Both the blinker and the view must exist; otherwise the label keeps its current
        // visibility.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start refreshing
     */
    private void startRefreshing()
    {
        // When the refresh item does not exist yet, the request is recorded and
        // onCreateOptionsMenu starts the progress once it finds the item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needRefreshAction = false;
        } else {
            needRefreshAction = true;
        }
    }

    /**
     * Stop refreshing
     */
    private void stopRefreshing()
    {
        // needRefreshAction is cleared even without a menu item, so a later menu creation does not
        // start progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        needRefreshAction = false;
    }

    /**
     * Save the current vertical scroll extent of the track list.
     */
    private void saveListScroll()
    {
        int start = 0;
        if (layoutManager != null) {
            // The first fully visible row is stored, e.g. row 12 when rows 11 to 20 are on screen
            // and row 11 is partly hidden.
            start = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no item is fully visible, 0 is stored. commit writes
            // synchronously, so the values are on disk before onPause returns.
            if (start == RecyclerView.NO_POSITION) {
                start = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", start);
                    // Save the player state and current track's index in the playlist as well
                    if (playlist != null) {
                        // Player state and current index are stored only while a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scroll the track list to the previously saved state.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Without a stored value the list scrolls to row 0.
            int song = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(song);
            }
        }
    }

    /**
     * Refresh the {@link PlaylistAdapter} with the current playlist.
     */
    private void refreshPlaylistView()
    {
        // Without a list view nothing is shown or played.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as its context and both listeners;
            // later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(Audio460685.this,
                    Audio460685.this, Audio460685.this,
                    playlist, R.layout.audio_list_row_audio460685));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list scroll position
        restoreListScroll();

        // Handle pending playback
        if (playlist != null && audioService != null) {
            // Autoplay needs both a playlist and a service; otherwise the pending flags remain for
            // the service connection to handle.
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                // Check if playback is in progress
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts only when the service is stopped, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            // The pending flag is cleared once the service and playlist are both present, whether
            // or not playback started.
            autoPlayPending = false;
        }
    }

    /**
     * Selects the track in the playlist, then asks the service to play it, binding first if
     * needed.
     */
    private void playTrack(int position)
    {
        AudioItem audioItem = null;
        RecyclerView.Adapter adapter;

        if (playlist != null) {
            // The playlist index is set even when playback cannot start, so the list highlights
            // the chosen row.
            playlist.setCurrentIndex(position);
        }
        adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter at the same position; without an adapter nothing
            // plays.
            audioItem = (AudioItem)((PlaylistAdapter)adapter).getItem(position);
        }
        // Start playback of the item
        if (audioItem != null && audioService != null) {
            // The service gets the shown playlist before the PLAY intent, so TRACK_INDEX refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio460685.this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If unbound, the play intent itself is used to bind; otherwise the controls are
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // The text is remembered even when the view is missing, so onSaveInstanceState can save
        // it.
        currentStatusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Update the play and pause buttons based on the specified state.
     *
     * @param isPlaying An indicator of the current play state.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only while playing this playlist; play shows in every other case, so exactly
        // one of them is visible.
        boolean shouldShowPause = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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

    private SharedPreferences getPrefs()
    {
        // Holds the persisted shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Build the text shared for a track, e.g. "title (artist, album, year) uri".
     */
    private String buildTrackLabel(AudioItem item)
    {
        // Builds "title (artist, album, year)" from the non-empty parts, e.g. title "Song", artist
        // "Band", album "Live" gives "Song (Band, Live)"; with only a year it gives "Song (year)".
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // Without artist and album only the year goes inside the brackets.
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items append their URI after a space; e.g. "Song" becomes "Song "
                // followed by the uri.
                label = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        // An item without title or URI still yields the listening_to string applied to "".
        return getString(R.string.listening_to, label);
    }

    /**
     * Show a short toast, reusing the same toast for consecutive messages.
     */
    private void showToast(String message)
    {
        // One toast is reused, so quick taps replace the shown text instead of queueing new
        // toasts.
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // cancel by back or outside tap goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Update the indicator that displays the shuffle mode.
     *
     * @param shuffleMode The current shuffle mode being displayed.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SEQUENTIAL and any other mode show the shuffle icon in the accent color; SHUFFLE
            // keeps the current icon and tints it with the primary color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Update the indicator that displays the repeat mode.
     *
     * @param repeatMode The current repeat mode being displayed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio460685.this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Set and persist the new shuffle mode.
     *
     * @param shuffleMode The new {@linkplain Playlist.ShuffleMode shuffle mode}.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The requested mode is stored in preferences unchanged.
        Playlist.ShuffleMode effectiveShuffleMode = shuffleMode;
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reshuffles; SEQUENTIAL just records the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // Reshuffle the service playlist too unless it shares the tracks of the shown playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so the mode is stored before the method returns.
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", effectiveShuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Retrieve the current shuffle mode.
     * <p>
     * If a shuffle mode has not been saved, then the shuffle mode for the playlist is used if a playlist is loaded,
     * else the one of the audio service.
     * </p>
     * <p>
     * Otherwise, the {@link Playlist.ShuffleMode#SEQUENTIAL} shuffle mode is used.
     * </p>
     *
     * @return The saved shuffle mode or the default mode as described above.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // loadShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist and service
        // fallbacks run only when getPrefs yields null.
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

    private Playlist.ShuffleMode loadShuffleMode()
    {
        String shuffleMode = null;
        Playlist.ShuffleMode result = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            // valueOf throws if the stored name matches no ShuffleMode constant.
            shuffleMode = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        return result;
    }

    /**
     * Set and persist the new repeat mode.
     *
     * @param repeatMode The new {@linkplain Playlist.RepeatMode repeat mode}.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode goes to the service, the shown playlist, the indicator and preferences, in that
        // order.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Retrieve the current repeat mode.
     * <p>
     * If a repeat mode has not been saved, then the repeat mode for the playlist is used if a playlist is loaded,
     * else the one of the audio service. Otherwise, the {@link Playlist.RepeatMode#OFF} repeat mode is used.
     * </p>
     *
     * @return The saved repeat mode or the default mode as described above.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // As with shuffle, loadRepeatMode defaults to OFF, so the fallbacks run only when getPrefs
        // yields null.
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

    private Playlist.RepeatMode loadRepeatMode()
    {
        String repeatMode = null;
        Playlist.RepeatMode result = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            // valueOf throws if the stored name matches no RepeatMode constant.
            repeatMode = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }

        return result;
    }

    private void requestWriteSettingsPermission(final int type, final int pos)
    {   // Request the WRITE_SETTINGS permission
        // The request is remembered so onActivityResult can continue with the same type and track.
        pendingPermissionType = type;
        pendingTrackIndex = pos;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app directly.
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        // Request code 50 is matched in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Dialog went away
                        pendingPermissionType = -1;
                        // A negative answer drops the remembered request.
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // The dialog was cancelled
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    private void requestWriteStoragePermission(final int type, final int pos)
    {   // Request the WRITE_EXTERNAL_STORAGE permission
        // Remember the desired action for later
        pendingPermissionType = type;
        pendingTrackIndex = pos;

        // Check to see if we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Show an explanation if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // This dialog appears only when the system asks for a rationale; OK then raises
                // the real permission request.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            // The request code equals the set-as type 1 to 3 matched in
                            // onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the set-as type
                                ActivityCompat.requestPermissions(Audio460685.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio460685.this.pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Dialog went away
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // The dialog was cancelled
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // The request code is the set-as type
                ActivityCompat.requestPermissions(Audio460685.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
            }
        } else {
            // We have the permission so set the sound now
            switch (type) {
                // With the permission already held the sound is set at once, mapping
                // 1→TYPE_RINGTONE 1, 2→TYPE_NOTIFICATION 2, 3→TYPE_ALARM 4.
                case 1:
                    setAsRingtone(pos, 1);
                    break;
                case 2:
                    setAsRingtone(pos, 2);
                    break;
                case 3:
                    setAsRingtone(pos, 4);
                    break;
                default:
                    break;
            }
            // The pending request is cleared after this immediate path.
            pendingPermissionType = -1;    // None
            pendingTrackIndex = -1;        // None
        }
    }

    /**
     * Ask the {@link SetRingtoneService} to set a track of the playlist as a system sound.
     *
     * @param pos The index of the track in the playlist
     * @param type The type of sound to set - one of the RingtoneManager types
     */
    private void setAsRingtone(int pos, int type)
    {
        // Can we write to external storage now?
        if (!isExternalStorageMounted()) {
            // Setting a sound requires mounted external storage; otherwise only a toast naming the
            // sound type appears.
            Toast.makeText(Audio460685.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Invalid indexes and missing playlists end with an error toast instead of a service call.
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
            if (audioItem != null) {
                // Live streams are rejected, since a stream has no file to copy.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(Audio460685.this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    // A ringtone (type 1) needs a phone radio; notification and alarm sounds do
                    // not.
                    Toast.makeText(Audio460685.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // The item, its playlist folder and the RingtoneManager type are passed to
                    // SetRingtoneService, whose results arrive through SetRingtoneReceiver.
                    Intent serviceIntent = new Intent(Audio460685.this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", (Parcelable)audioItem);
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(Audio460685.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio460685.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Below Android M writing settings needs no separate grant, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Check whether this device is a phone.
     *
     * @return True if running on a phone or if no telephony manager is available.
     */
    private boolean hasTelephony()
    {
        // Starts as true, so a device that returns no telephony manager is treated as a phone.
        boolean hasTelephony = true;

        // Get a telephony manager
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Only PHONE_TYPE_NONE counts as having no phone radio.
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * Build a human-readable name for a ringtone type.
     *
     * @param ringtoneType One of the {@link RingtoneManager} types.
     * @return A name that describes the ringtone type.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int nameRes;
        // Maps the three RingtoneManager types to string resources; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:        // Phone ringtone
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:    // Notification sound
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:        // Alarm sound
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameRes);
    }

    /**
     * Check whether the external storage is mounted.
     *
     * @return True if the external storage is mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts; read-only and other states return false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expand the playlist from resources by launching the playlist manager service.
     */
    private void expandPlaylist()
    {   // The service will expand the playlist and save it
        // The application context is used so the expansion is not tied to this activity instance.
        Intent playlistServiceIntent = new Intent("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.action.EXPAND", null, Audio460685.this.getApplicationContext(), Audio460685_PlaylistManager.class);

        // Hand the playlist settings to the playlist manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio460685.this);
        expander.name = "Audio460685/playlist_123";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio460685.this.getClass().getName();
        // The empty playlist built with the current modes is handed over as the manager's current
        // playlist before the EXPAND intent starts.
        Audio460685_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass the arrays describing the source of the audio tracks
        playlistServiceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460685_track_files);
        // The resource array ids let the manager read track files, titles, descriptions and types
        // itself.
        playlistServiceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460685_track_titles);
        playlistServiceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460685_track_descriptions);
        playlistServiceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460685_track_types);
        playlistServiceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460685_playlist.json");
        // Explicitly save the playlist after expansion
        playlistServiceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Use the intent to start the playlist service
        Audio460685.this.startService(playlistServiceIntent);

        // Show progress on the refresh menu item
        startRefreshing();
    }

    private void loadPlaylist(long maxAge)
    {
        // maxAge is passed in milliseconds; onCreate and onRestart pass 86400000 for one day, and
        // onCreate passes 0 when recreated with track info pending.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.action.LOAD", null, Audio460685.this, Audio460685_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460685_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        Audio460685.this.startService(intent);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service holds a playlist with the same id as the shown one.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Stores the fetched info in the trackInfo fields and swaps the progress dialog for the info
     * dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Clear the running task
        trackInfoTask = null;
        // The task and pending item are cleared first, so a recreation after this point does not
        // restart the fetch.
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Posting through the handler, created with the activity, runs the dialog work on the
            // activity's thread whatever thread the listener was called from.
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Remove the progress dialog
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        String metaText = "";
                        // Only the identical empty() object counts as no metadata; then just the
                        // track title is shown.
                        if (metadata == null || metadata == TrackMetadata.empty()) {
                            // There is no metadata to display
                            trackInfoTitle = item.title;
                        } else {
                            String lineSep = System.getProperty("line.separator");
                            // A non-empty song title appears under the track title after two line
                            // separators.
                            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + lineSep + lineSep + metadata.getSongTitle() : item.title;
                            // Status 0 reads as offline; every other value reads as online.
                            metaText += getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSep;
                            metaText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep;
                            metaText += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep;
                            metaText += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep;
                            metaText += getString(R.string.metadata_bitrate, metadata.bitrate);
                        }
                        // Artist, album and year are cleared, so onPrepareDialog hides those
                        // fields for stream info.
                        trackInfoShoutcast = metaText;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // This will cause onPrepareDialog to be called
                        trackInfoScrollY = 0;
                        // showingTrackInfo must be set before showDialog, since onPrepareDialog
                        // fills the fields only while it is true.
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        isUnseenHtml(item.uri);
                    }
                });
        }
    }

    private boolean isUnseenHtml(String uri)
    {
        // True for any non-null URI that differs from lastBadHtml.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * The accentColor parameter is the text color to use; -1 means take it from the toolbar theme.
     */
    private void applyThemeColors(int accentColor)
    {
        // Use the toolbar theme's text color unless a color is given
        if (accentColor == -1) {
            // A theme attribute id of 0 means no toolbar theme is set, so the primary color keeps
            // its previous value.
            int primary = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (primary != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primary));
                this.primaryColor = accentColor;
            }
        } else {
            this.primaryColor = accentColor;
        }
        // The accent starts equal to the primary color and is replaced by the theme's secondary
        // color when a toolbar theme exists.
        this.accentColor = this.primaryColor;
        // The toolbar theme attribute is read a second time here, for the secondary color.
        int secondaryColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (secondaryColor != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, secondaryColor), this.primaryColor);
        }

        // Apply color to various items
        ImageView imageView = (ImageView)findViewById(R.id.play);
        // Play, pause, previous, next and the time and title texts take the primary color; the
        // shuffle and repeat indicators take the accent color.
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

}
